/*
 * Holds an X509Data element as a list of Choice entries, each wrapping one of five child kinds:
 * issuer/serial, SKI, subject name, certificate or CRL. The list constructor fills it from encoded
 * certificates. Parsing appends a new Choice for every matching child, and Choice.createChild
 * stores the concrete element through setElement. Printing writes each entry's content directly,
 * with no element of its own per Choice.
 */
package de.garvovio.ebics.schema.signature;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.ChoiceElement;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class X509Data extends EbicsElement {
  private static final long serialVersionUID = 1L;

  private List<Choice> choices = new ArrayList<Choice>(1);
  
  public X509Data() {
  }

  public X509Data(List<X509Certificate> certs) {
    try {
      for (X509Certificate x509 : certs) {
        // getEncoded yields the DER form. Its checked CertificateEncodingException is a
        // GeneralSecurityException and is rethrown unchecked below, so one bad certificate aborts
        // the whole construction.
        byte[] encoded = x509.getEncoded();
        Choice choice = Choice.fromX509Certificate(new Base64Element(encoded));
        choices.add(choice);
      }
    } catch (GeneralSecurityException gse) {
      throw new RuntimeException(gse);
    }
  }
  
  public List<Choice> getChoices() {
    return choices;
  }
  
  @Override
  protected EbicsElement createChild(ElementParser parser, String uri, String localName,
      String name) throws SAXException {
    // Every match appends a fresh Choice, so several X509 children give several list entries in
    // the order they are read.
    if (Choice.matches(parser, uri, localName) 
        && parser.allowOrIsChild(0)) {
        Choice toReturn = new Choice();
        choices.add(toReturn);
        return toReturn;
    }
    return null;
  }

  @Override
  protected void endElement(ElementParser parser) throws SAXException {
    parser.checkLastMandatory(0);
  }

  @Override
  protected void printValue(EbicsPrintStream ps) {
    for (Choice c : choices) {
      // This calls printValue rather than printOut, so the Choice writes no tag of its own and
      // only its chosen content is emitted.
      c.printValue(ps);
    }
  }

  public static class Choice extends ChoiceElement {
    private static final long serialVersionUID = 1L;

    /**
     * Called by X509Data.createChild while parsing; the content is stored later through
     * setElement.
     */
    private Choice() {
    }

    protected Choice(String elementName, EbicsElement element) {
      super(elementName, element);
    }

    public static Choice fromX509Certificate(Base64Element x509Certificate) {
      return new Choice("X509Certificate", x509Certificate);
    }

    public Base64Element getX509Certificate() {
      return get(Base64Element.class, "X509Certificate");
    }

    @Override
    protected EbicsElement createChild(ElementParser parser, String uri, String localName,
        String name) throws SAXException {
      // X509SKI, X509Certificate and X509CRL are all held as Base64Element bytes, and
      // X509SubjectName as plain text.
      if (parser.isParentUri(uri) && parser.allowChild(0)) {
        if (localName.equals("X509IssuerSerial")) {
          return setElement(localName, new X509IssuerSerial());
        }
        if (localName.equals("X509SKI")) {
          return setElement(localName, new Base64Element());
        }
        if (localName.equals("X509SubjectName")) {
          return setElement(localName, new SimpleStringElement());
        }
        if (localName.equals("X509Certificate")) {
          return setElement(localName, new Base64Element());
        }
        if (localName.equals("X509CRL")) { // cert revocation list
          return setElement(localName, new Base64Element());
        }
      }
      return null;
    }

    @Override
    protected void endElement(ElementParser parser) throws SAXException {
      parser.checkLastMandatory(0);
    }
    
    /**
     * This name list must match the one in createChild. A name missing there gets a Choice whose
     * createChild returns null for it, and a name missing here never gets a Choice created.
     */
    public static boolean matches(ElementParser parser, String uri, String localName) {
      return parser.isParentUri(uri) && (localName.equals("X509IssuerSerial") 
              || localName.equals("X509SKI") 
              || localName.equals("X509SubjectName")
              || localName.equals("X509Certificate")
              || localName.equals("X509CRL"));
    }
  }
}
