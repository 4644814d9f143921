package de.garvovio.ebics.schema;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that drives a tree of ElementParser objects. Each start tag asks the current parser
 * for a child parser, and each end tag hands the finished EbicsElement back to the parent. Every
 * event is also mirrored to the optional signature handler.
 */
public class EbicsHandler extends DefaultHandler {
  /**
   * Read once, when a handler is constructed, so changing it later only affects handlers created
   * afterwards.
   */
  public static boolean VALIDATE = false;
  private static final String CLASSNAME = EbicsHandler.class.getName();
  private static final Logger LOGGER = Logger.getLogger(CLASSNAME);
  /**
   * Parents of currentParser, innermost last; the stack is empty while the root element itself is
   * current.
   */
  private final LinkedList<ElementParser> stack = new LinkedList<ElementParser>();
  private ElementParser currentParser;

  /** Contains all the allowed attributes of the element currently being parsed. It is recycled during parsing for performance reasons. */
  EbicsAttributes myAttributes = new EbicsAttributes();
  private EbicsElement ebics;
  private final ElementParser rootParser;

  /**
   * A handler to which all the elements content is sent via the {@link ContentHandler} interface. This is used in case of
   * digital signatures that only work on the original XML from which the chunk values are extracted.
   */
  private ContentHandler signatureHandler = null;
  private boolean validate = VALIDATE;
  private EbicsElementListener listener;
  private Locator locator;
  
  public EbicsHandler(ElementParser rootParser) {
    this.rootParser = rootParser;
  }

  public boolean isValidate() {
    return validate;
  }

  public void setValidate(boolean validate) {
    this.validate = validate;
  }
  
  public void setSignatureHandler(ContentHandler signatureHandler) {
    this.signatureHandler = signatureHandler;
  }
  
  public void setListener(EbicsElementListener listener) {
    this.listener = listener;
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text outside the root element has no parser, but it is still forwarded to the signature
    // handler.
    if (currentParser != null)
      currentParser.characters(ch, start, length);
    if (signatureHandler != null)
      signatureHandler.characters(ch, start, length);
  }
    
  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    if (signatureHandler != null)
      signatureHandler.ignorableWhitespace(ch, start, length);
  }

  @Override
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
    LOGGER.finer(publicId+","+systemId);
    //e.g. publicId=null,systemId=http://www.ebics.org/H003/ebics_request.xsd
    // Look for the schema as a local resource
    String dir = "";
    // indexOf > 0 requires the marker to come after the start of the id. Example:
    // ".../H003/ebics_request.xsd" is looked up as
    // "/de/garvovio/ebics/schema/h003/ebics_request.xsd". Without a known marker, the file
    // name is looked up directly under the schema package. Only the S001 check ignores case.
    if (systemId.indexOf("/H000/") > 0)
      dir = "/h000";
    else if (systemId.indexOf("/H003/") > 0)
      dir = "/h003";
    else if (systemId.indexOf("/H004/") > 0)
      dir = "/h004";
    else if (systemId.toUpperCase().indexOf("/S001/") > 0)
      dir = "/s001";

    String s = "/de/garvovio/ebics/schema"+dir+systemId.substring(systemId.lastIndexOf('/'));
    InputStream is = getClass().getResourceAsStream(s);
    if (is == null)
      return null; // = perform default action
    InputSource toReturn = new InputSource(is);
    toReturn.setSystemId(systemId);
    toReturn.setPublicId(publicId);
    return toReturn;
  }
  
  @Override
  public void startDocument() throws SAXException {
    // Resets the parse state so one handler can parse several documents in turn.
    stack.clear();
    currentParser = null;
    if (signatureHandler != null) {
      signatureHandler.startDocument();
    }
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (LOGGER.isLoggable(Level.FINEST))
      LOGGER.finest("startPrefixMapping "+(prefix.length()>0?"xmlns:"+prefix:"xmlns")+"=\""+uri+'"');
    if (signatureHandler != null) {
      signatureHandler.startPrefixMapping(prefix, uri);
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    if (LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.finest("startElement(uri=\""+uri+"\",localName=\""+localName+"\",qName=\""+qName+"\")");
      for (int i=0; i< attributes.getLength(); i++)
        LOGGER.finest("Attribute(qName="+attributes.getQName(i)+",localName="+attributes.getLocalName(i)+",URI="+attributes.getURI(i)+")="+
             "("+attributes.getType(i)+") "+attributes.getValue(i));
    }
    if (currentParser == null) {
      // root element
      currentParser = rootParser.createChild(uri, localName, qName);
      if (currentParser == null) {
        throw new SAXException("Unexpected root element '"+uri+" "+localName+"'");
      }
      currentParser.parentUri = uri;
      currentParser.setLocator(locator);
    } else {
      // keep descending as long as the new parser is a subsequence parser
      do {
        ElementParser newParser = currentParser.createChild(uri, localName, qName);
        // for subsequence parsers try to close them if no new child could be created
        while (newParser == null && currentParser.isSubsequenceParser()) {
          // Closing a subsequence parser acts like an end tag: its element goes to the parent and
          // the listener, and then the parent is offered the same child.
          EbicsElement element = currentParser.endElement();
          currentParser = stack.removeLast(); 
          currentParser.endChild(element);
          if (listener != null)
            listener.endElement(element);
          newParser = currentParser.createChild(uri, localName, qName);
        }
        // Reached only when neither the current parser nor any enclosing subsequence parser
        // accepts the element.
        if (newParser == null)
          throw new SAXException("Unexpected child element '"+qName+"' of parser '"+currentParser.getName()+"'");
        newParser.setLocator(locator);
        newParser.parentUri = uri; 
        // The creating parser becomes the parent on the stack. If the child is itself a
        // subsequence parser, the loop offers it the same element again, so one start tag can open
        // several nested parsers.
        stack.add(currentParser);
        currentParser = newParser;
        // A subsequence parser has no start tag of its own; the listener hears of it here, as it
        // hears of its end when it is closed.
        if (listener != null && currentParser.isSubsequenceParser() && currentParser instanceof EbicsElement.Parser)
          listener.startElement(uri, localName, ((EbicsElement.Parser)currentParser).toReturn);
      } while (currentParser.isSubsequenceParser());
    }
    // The listener is told only about parsers that build an EbicsElement.
    if (listener != null && currentParser instanceof EbicsElement.Parser)
      listener.startElement(uri, localName, ((EbicsElement.Parser)currentParser).toReturn);
    // set the attributes, checking that there are no unused attributes
    myAttributes.setAttributes(uri, attributes);
    // The parser must read every attribute; any attribute it leaves unread rejects the document.
    currentParser.setAttributes(myAttributes);
    String s = myAttributes.unusedAttributes(); 
    if (s != null)
      throw new SAXException(currentParser.getName()+" did not evaluate the following attributes: " + s);
    if (signatureHandler != null) {
      signatureHandler.startElement(uri, localName, qName, myAttributes.attributes);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Subsequence parsers have no end tag of their own, so they are closed here before the parser
    // of the ending element.
    while (currentParser.isSubsequenceParser()) {
      EbicsElement element = currentParser.endElement();
      currentParser = stack.removeLast(); 
      currentParser.endChild(element);
      if (listener != null)
        listener.endElement(element);
    }
    if (!stack.isEmpty()) {
      // child element
      EbicsElement element = currentParser.endElement();
      currentParser = stack.removeLast(); 
      currentParser.endChild(element);
      if (listener != null)
        listener.endElement(element);
    } else {
      // The stack is empty, so the root element ends here. Its element is kept for getRoot, and
      // currentParser is null again for the next document.
      ebics = currentParser.endElement();
      if (listener != null)
        listener.endElement(ebics);
      currentParser = null;
      // Gives the root parser its closing checks; its return value is not used.
      rootParser.endElement();
    }
    if (signatureHandler != null) {
      signatureHandler.endElement(uri, localName, qName);
    }
  }
  
  @Override
  public void endDocument() throws SAXException {
    if (signatureHandler != null) {
      signatureHandler.endDocument();
    }
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    if (signatureHandler != null) {
      signatureHandler.endPrefixMapping(prefix);
    }
  }

  /**
   * Null until a root element has ended.
   */
  public EbicsElement getRoot() {
    return ebics;
  }

  @Override
  public void error(SAXParseException e) throws SAXException {
    LOGGER.fine("SAXParseException at "+e.getSystemId()+":"+e.getLineNumber()+":"+
        e.getColumnNumber()+": "+e);
    throw e;
  }

  @Override
  public void warning(SAXParseException e) throws SAXException {
    error(e);
  }

  /**
   * Namespace awareness is required because the parsers match children on uri and localName.
   */
  public EbicsElement parse(InputStream is) throws SAXException, IOException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setValidating(validate);
    factory.setNamespaceAware(true);
    SAXParser parser;
    try {
      // do not resolve external entities of the parsed document
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser = factory.newSAXParser();
      // Both features are set so a validating parser checks against XML schemas rather than only
      // DTDs.
      if (factory.isValidating()) {
        XMLReader xmlReader = parser.getXMLReader();
        xmlReader.setFeature("http://xml.org/sax/features/validation", true);
        xmlReader.setFeature("http://apache.org/xml/features/validation/schema", true);
      }
    } catch (Exception e) {
      // Any configuration failure, including an unsupported feature, surfaces as an unchecked
      // exception.
      throw new RuntimeException("No parser available", e);
    }

    InputSource source = new InputSource(is);
    // Parse the input
    parser.parse(source, this);
    return this.getRoot();
  }

  /**
   * One-off parse using the default VALIDATE setting, with no listener and no signature handler.
   */
  public static EbicsElement parse(InputStream is, ElementParser elementParser) throws SAXException, IOException {
    EbicsHandler handler = new EbicsHandler(elementParser);
    return handler.parse(is);
  }

}
