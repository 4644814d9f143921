/*
 * Converts an RSA public key to and from the XMLDSig key-value element. The key constructor strips
 * sign bytes from the modulus and the exponent and stores them as Base64 elements. getPublicKey
 * reads them back as positive integers and builds a key through the JCA factory. Parsing fills the
 * two fields in order and checks up to index 1.
 */
package de.garvovio.ebics.schema.signature;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import org.xml.sax.SAXException;

/**
 * XMLDSig RSAKeyValue: Modulus (0) and Exponent (1) as unsigned big-endian bytes.
 */
public class RSAKeyValue extends EbicsElement {
  private static final long serialVersionUID = 1L;

  private Base64Element modulus;

  private Base64Element exponent;

  public RSAKeyValue() {
  }

  public RSAKeyValue(RSAPublicKey key) {
    // toBytes keeps only the big-endian magnitude, matching the unsigned reading in getPublicKey.
    modulus = new Base64Element(toBytes(key.getModulus()));
    exponent = new Base64Element(toBytes(key.getPublicExponent()));
  }

  /**
   * A new key from modulus and exponent each time.
   */
  public RSAPublicKey getPublicKey() {
    try {
      // Signum 1 reads each byte array as a positive magnitude, so a high first byte such as 0xFF
      // is not taken as negative.
      RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulus.getValue()),
          new BigInteger(1, exponent.getValue()));
      return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
    } catch (GeneralSecurityException gse) {
      // The checked exception is wrapped, so callers see an unchecked RuntimeException with the
      // cause kept.
      throw new RuntimeException(gse);
    }
  }

  /**
   * ds:CryptoBinary has no sign byte, so the leading zero of BigInteger.toByteArray() is dropped.
   */
  private static byte[] toBytes(BigInteger i) {
    byte[] b = i.toByteArray();
    // Example: 255 gives {0x00, 0xFF}, which is returned as {0xFF}. Zero gives {0x00}, which is
    // kept because its length is 1. Only the first byte is dropped, since toByteArray adds at most
    // one sign byte.
    return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
  }

  @Override
  protected void printValue(EbicsPrintStream ps) {
    modulus.printOut("Modulus", ps);
    exponent.printOut("Exponent", ps);
  }

  @Override
  protected EbicsElement createChild(ElementParser parser, String uri, String localName,
      String name) throws SAXException {
    if (parser.isParentUri(uri)) {
      if (localName.equals("Modulus") && parser.allowChild(0)) {
        return modulus = new Base64Element();
      }
      if (localName.equals("Exponent") && parser.allowChild(1)) {
        return exponent = new Base64Element();
      }
    }
    return null;
  }

  @Override
  protected void endElement(ElementParser parser) throws SAXException {
    parser.checkLastMandatory(1);
  }
}
