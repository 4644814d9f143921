/*
 * Models the six-digit EBICS return code element and turns codes reported by a server into typed
 * exceptions. Each named constant registers itself through the two-argument constructor, with its
 * symbolic name in SYMBOLIC_NAMES and in INSTANCES. getSymbolicName, getInstances and the fallback
 * text in getText read from those maps. Equality and hashing use only the digit string, so a
 * parsed element matches its constant.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.response.AuthenticationFailedException;
import de.garvovio.ebics.schema.response.BankPubKeyUpdateRequiredException;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.response.InternalErrorException;
import de.garvovio.ebics.schema.response.InvalidOrderTypeException;
import de.garvovio.ebics.schema.response.InvalidRequestContentException;
import de.garvovio.ebics.schema.response.InvalidRequestException;
import de.garvovio.ebics.schema.response.InvalidUserOrStateException;
import de.garvovio.ebics.schema.response.MessageReplayException;
import de.garvovio.ebics.schema.response.PartnerIDMismatchException;
import de.garvovio.ebics.schema.response.SegmentNumberExceededException;
import de.garvovio.ebics.schema.response.TransactionAbortedException;
import de.garvovio.ebics.schema.response.UnknownHostIdException;
import de.garvovio.ebics.schema.response.UnknownTransactionIdException;
import de.garvovio.ebics.schema.response.UnsupportedOrderTypeException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.xml.sax.SAXException;

public class ReturnCode extends SimpleStringElement {

  private static final long serialVersionUID = 1;

  /**
   * Must be declared before the constants, whose constructors write into this map and INSTANCES
   * during class initialisation. If the maps were still null at that point, initialisation would
   * throw NullPointerException.
   */
  private static final Map<String, String> SYMBOLIC_NAMES = new HashMap<String, String>();

  /**
   * Keyed by the code digits. It holds only instances built with a symbolic name.
   */
  private static final Map<String, ReturnCode> INSTANCES = new HashMap<String, ReturnCode>();

  public static final ReturnCode EBICS_OK =
    new ReturnCode("000000", "EBICS_OK");

  public final static ReturnCode EBICS_DOWNLOAD_POSTPROCESS_DONE =
    new ReturnCode("011000", "EBICS_DOWNLOAD_POSTPROCESS_DONE");

  public final static ReturnCode EBICS_DOWNLOAD_POSTPROCESS_SKIPPED =
    new ReturnCode("011001", "EBICS_DOWNLOAD_POSTPROCESS_SKIPPED");

  public final static ReturnCode EBICS_TX_SEGMENT_NUMBER_UNDERRUN =
    new ReturnCode("011101", "EBICS_TX_SEGMENT_NUMBER_UNDERRUN");

  public final static ReturnCode EBICS_ORDER_PARAMS_IGNORED =
    new ReturnCode("031001", "EBICS_ORDER_PARAMS_IGNORED");

  public final static ReturnCode EBICS_AUTHENTICATION_FAILED =
    new ReturnCode("061001", "EBICS_AUTHENTICATION_FAILED");

  public final static ReturnCode EBICS_INVALID_REQUEST =
    new ReturnCode("061002", "EBICS_INVALID_REQUEST");

  public final static ReturnCode EBICS_INTERNAL_ERROR =
    new ReturnCode("061099", "EBICS_INTERNAL_ERROR");

  public final static ReturnCode EBICS_TX_RECOVERY_SYNC =
    new ReturnCode("061101", "EBICS_TX_RECOVERY_SYNC");

  public final static ReturnCode EBICS_INVALID_USER_OR_USER_STATE =
    new ReturnCode("091002", "EBICS_INVALID_USER_OR_USER_STATE");

  public final static ReturnCode EBICS_USER_UNKNOWN =
    new ReturnCode("091003", "EBICS_USER_UNKNOWN");

  public final static ReturnCode EBICS_INVALID_USER_STATE =
    new ReturnCode("091004", "EBICS_INVALID_USER_STATE");

  public final static ReturnCode EBICS_INVALID_ORDER_TYPE =
    new ReturnCode("091005", "EBICS_INVALID_ORDER_TYPE");

  public final static ReturnCode EBICS_UNSUPPORTED_ORDER_TYPE =
    new ReturnCode("091006", "EBICS_UNSUPPORTED_ORDER_TYPE");

  public final static ReturnCode EBICS_DISTRIBUTED_SIGNATURE_AUTHORISATION_FAILED =
    new ReturnCode("091007", "EBICS_DISTRIBUTED_SIGNATURE_AUTHORISATION_FAILED");

  public final static ReturnCode EBICS_BANK_PUBKEY_UPDATE_REQUIRED =
    new ReturnCode("091008", "EBICS_BANK_PUBKEY_UPDATE_REQUIRED");

  public final static ReturnCode EBICS_SEGMENT_SIZE_EXCEEDED =
    new ReturnCode("091009", "EBICS_SEGMENT_SIZE_EXCEEDED");

  public final static ReturnCode EBICS_INVALID_XML =
    new ReturnCode("091010", "EBICS_INVALID_XML");

  public final static ReturnCode EBICS_UNKNOWN_HOSTID =
    new ReturnCode("091011", "EBICS_UNKNOWN_HOSTID");

  public final static ReturnCode EBICS_TX_UNKNOWN_TXID =
    new ReturnCode("091101", "EBICS_TX_UNKNOWN_TXID");

  public final static ReturnCode EBICS_TX_ABORT =
    new ReturnCode("091102", "EBICS_TX_ABORT");

  public final static ReturnCode EBICS_TX_MESSAGE_REPLAY =
    new ReturnCode("091103", "EBICS_TX_MESSAGE_REPLAY");

  public final static ReturnCode EBICS_TX_SEGMENT_NUMBER_EXCEEDED =
    new ReturnCode("091104", "EBICS_TX_SEGMENT_NUMBER_EXCEEDED");

  public final static ReturnCode EBICS_INVALID_ORDER_PARAMS =
    new ReturnCode("091112", "EBICS_INVALID_ORDER_PARAMS");

  public final static ReturnCode EBICS_INVALID_REQUEST_CONTENT =
    new ReturnCode("091113", "EBICS_INVALID_REQUEST_CONTENT");

  public final static ReturnCode EBICS_MAX_ORDER_DATA_SIZE_EXCEEDED =
    new ReturnCode("091117", "EBICS_MAX_ORDER_DATA_SIZE_EXCEEDED");

  public final static ReturnCode EBICS_MAX_SEGMENTS_EXCEEDED =
    new ReturnCode("091118", "EBICS_MAX_SEGMENTS_EXCEEDED");

  public final static ReturnCode EBICS_MAX_TRANSACTIONS_EXCEEDED =
    new ReturnCode("091119", "EBICS_MAX_TRANSACTIONS_EXCEEDED");

  public final static ReturnCode EBICS_PARTNER_ID_MISMATCH =
    new ReturnCode("091120", "EBICS_PARTNER_ID_MISMATCH");

  public final static ReturnCode EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE =
    new ReturnCode("091121", "EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE");

  public ReturnCode() {
  }

  /**
   * Registers in neither map, so getSymbolicName returns null for such an instance unless a
   * constant with the same digits exists.
   */
  ReturnCode(String value) {
    super(value);
  }

  /**
   * Codes starting 00, 01 or 03 return silently, e.g. 000000 or 031001. Each code listed below
   * gets its own exception type, and any other, e.g. 091009, a plain EbicsException wrapping this
   * code. text must not be null because its value is copied onto the exception before it is
   * thrown.
   */
  public void throwException(ReportText text) throws EbicsException {
    if(value.startsWith("00") ||
       value.startsWith("01") ||
       value.startsWith("03")) return;
    // 061101 starts with 06, so the prefix test above misses it; this separate check keeps it from
    // throwing.
    if(equals(EBICS_TX_RECOVERY_SYNC)) return;
    EbicsException toThrow;
    if(equals(EBICS_AUTHENTICATION_FAILED))
      toThrow = new AuthenticationFailedException();
    else if(equals(EBICS_BANK_PUBKEY_UPDATE_REQUIRED))
      toThrow = new BankPubKeyUpdateRequiredException();
    else if(equals(EBICS_INTERNAL_ERROR))
      toThrow = new InternalErrorException("");
    else if(equals(EBICS_INVALID_USER_OR_USER_STATE))
      toThrow = new InvalidUserOrStateException();
    else if(equals(EBICS_INVALID_REQUEST))
      toThrow = new InvalidRequestException();
    else if(equals(EBICS_INVALID_REQUEST_CONTENT))
      toThrow = new InvalidRequestContentException();
    else if(equals(EBICS_TX_MESSAGE_REPLAY))
      toThrow = new MessageReplayException();
    else if(equals(EBICS_TX_UNKNOWN_TXID))
      toThrow = new UnknownTransactionIdException();
    else if(equals(EBICS_TX_SEGMENT_NUMBER_EXCEEDED))
      toThrow = new SegmentNumberExceededException();
    else if(equals(EBICS_TX_ABORT))
      toThrow = new TransactionAbortedException();
    else if(equals(EBICS_INVALID_ORDER_TYPE))
      toThrow = new InvalidOrderTypeException();
    else if(equals(EBICS_UNSUPPORTED_ORDER_TYPE))
      toThrow = new UnsupportedOrderTypeException();
    else if(equals(EBICS_PARTNER_ID_MISMATCH))
      toThrow = new PartnerIDMismatchException();
    else if(equals(EBICS_UNKNOWN_HOSTID))
      toThrow = new UnknownHostIdException();
    else
      toThrow = new EbicsException(this);
    toThrow.setReportText(text.getValue());
    throw toThrow;
  }

  /**
   * Reusing digits with the same key is tolerated, and the newer instance replaces the older one
   * in INSTANCES. The same digits under a different key throw RuntimeException, which during
   * static initialisation makes the class fail to load.
   */
  ReturnCode(String value, String key) {
    super(value);
    String previousKey = SYMBOLIC_NAMES.put(value, key);
    if(previousKey != null && !previousKey.equals(key)) {
      throw new RuntimeException("Different key='" + key + "' added for value='" + value + "'");
    }
    INSTANCES.put(value, this);
  }

  public String getSymbolicName() {
    return SYMBOLIC_NAMES.get(value);
  }

  /**
   * Compares only the digit strings, so a ReturnCode parsed from XML equals the matching constant,
   * which the equals checks in throwException rely on.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof ReturnCode)) {
      return false;
    }
    return ((ReturnCode) obj).value.equals(value);
  }

  public int hashCode() {
    return value.hashCode();
  }

  /**
   * i stays 0 unless the length is exactly 6, so "12345" fails. For "12a456" the loop stops at i =
   * 2 and the check also fails.
   */
  protected void endElement(ElementParser parser) throws SAXException {
    value = ((SimpleStringElement.Parser) parser).getCondensed();
    int i = 0;
    if (value.length() == 6)
      while (i < 6 && Character.isDigit(value.charAt(i)))
        i++;
    if (i != 6)
      throw new SAXException("ReturnCode must be 6 digits");
  }

  public String getText() {
    return getText(Locale.getDefault());
  }

  /**
   * Looks the code digits up as a key in the resource bundle named after ReportText. A missing key
   * yields e.g. "[EBICS_OK] 000000", or "[null] " plus the digits when no symbolic name is
   * registered.
   */
  public String getText(Locale l) {
    ResourceBundle bundle = ResourceBundle.getBundle(ReportText.class.getName(), l);
    try {
      return bundle.getString(getValue());
    } catch(MissingResourceException mr) {
      return "[" + getSymbolicName() + "] " + getValue();
    }
  }

  /**
   * Returns the map's values view of the registered constants, in no defined order.
   */
  public static Collection<ReturnCode> getInstances() {
    return INSTANCES.values();
  }

}
