/*
 * Computes a message digest over a canonical text form of chosen XML subtrees while passing every
 * SAX event on to an optional next handler. The subclass's startDigest picks each subtree root;
 * from there to its end tag, tags, sorted namespace declarations, sorted attributes and escaped
 * text go through a UTF-8 writer into a DigestOutputStream over out. elementLevel tracks depth,
 * and authLevel holds the root's depth or -1 outside; endDigest runs when the root ends. The first
 * element's namespace chooses the algorithm, and all bytes reach the digest once endDocument
 * closes the writer.
 */
package de.garvovio.ebics.schema;

import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.io.NullOutputStream;
import de.garvovio.util.HexTool;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public abstract class SignatureContentHandler implements ContentHandler {
  /**
   * Receives each event before this handler processes it; null means events stop here.
   */
  private ContentHandler nextHandler = null;
  protected OutputStreamWriter w = null;
  protected MessageDigest digest = null;
  /** Receives the canonical text besides the digest */
  private OutputStream out = new NullOutputStream();
  /**
   * Depth of the next element to start; the document element starts at 0.
   */
  private int elementLevel;
  /**
   * Depth of the element that started digesting, or -1 outside a digested subtree.
   */
  private int authLevel = -1;
  /**
   * For each prefix, a stack of the URIs in scope with the innermost last; startPrefixMapping
   * pushes and endPrefixMapping pops.
   */
  private final Map<String, LinkedList<String>> prefixMappings = new HashMap<String, LinkedList<String>>();
  /**
   * Declarations to write on the next digested start tag, cleared once written.
   */
  private final List<NamespaceDecl> pendingMappings = new ArrayList<NamespaceDecl>();

  protected SignatureContentHandler() {
  }

  public void setNextHandler(ContentHandler ch) {
    nextHandler = ch;
  }

  public void setDocumentLocator(Locator locator) {
    if (nextHandler != null)
      nextHandler.setDocumentLocator(locator);
  }

  public void startDocument() throws SAXException {
    if (nextHandler != null)
      nextHandler.startDocument();
  }

  public void endDocument() throws SAXException {
    if (nextHandler != null)
      nextHandler.endDocument();
    try {
      if (w != null)
        w.close();
    } catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (nextHandler != null)
      nextHandler.startPrefixMapping(prefix, uri);

    LinkedList<String> presentMappings = prefixMappings.get(prefix);
    String lastURI = null;
    // With no URI in scope yet, the default prefix counts as bound to the empty URI, so xmlns=""
    // with no outer default is not written; any other prefix has no earlier URI and is always
    // recorded.
    if ((presentMappings == null) || (presentMappings.isEmpty())) {
      /* If this is the global prefix, we assume that there is always this default: */
      if (prefix.length() == 0)
        lastURI = "";
      if (presentMappings == null) {
        presentMappings = new LinkedList<String>();
        prefixMappings.put(prefix, presentMappings);
      }
    } else {
      lastURI = presentMappings.getLast();
    }
    // Inside a digested subtree only declarations that change the in-scope URI are written.
    // Mappings seen before the subtree starts are only stacked, and the digest root collects them
    // from the stack.
    if ((!uri.equals(lastURI)) && (authLevel >= 0)) {
      pendingMappings.add(new NamespaceDecl(prefix, uri));
    }
    presentMappings.add(uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    if (nextHandler != null)
      nextHandler.endPrefixMapping(prefix);
    // Pops the URI pushed by the matching startPrefixMapping; since mappings nest, removeLast
    // restores the outer binding.
    prefixMappings.get(prefix).removeLast();
  }

  /**
   * Reused buffer for sorting the attributes of one start tag.
   */
  private final List<MyAttribute> myAtts = new ArrayList<MyAttribute>();

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    if (nextHandler != null) {
      nextHandler.startElement(namespaceURI, localName, qName, atts);
    }
    // The algorithm is fixed by the first element: SHA-1 for the H002 protocol namespace, SHA-256
    // for any other, kept for the whole document.
    if (digest == null) {
      try {
        if (namespaceURI.equals(ProtocolVersion.H002.getNamespace())) {
          digest = MessageDigest.getInstance("SHA-1");
        } else {
          digest = MessageDigest.getInstance("SHA-256");
        }
      } catch (GeneralSecurityException gse) {
        throw new RuntimeException("Weired security setup", gse);
      }
    }
    // startDigest is asked only outside a digested subtree, so a nested match does not restart
    // digesting.
    if ((authLevel < 0) && startDigest(namespaceURI, localName, qName, atts)) {
      // Created once; a later matching subtree writes through the same writer, so its bytes reach
      // the same MessageDigest.
      if (w == null) {
        try {
          final DigestOutputStream dos = new DigestOutputStream(out, digest);
          w = new OutputStreamWriter(dos, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          throw new RuntimeException("Should never happen", e);
        }
      }
      // Set before elementLevel is increased, so endElement finds the root when the level falls
      // back to this value. Example: a root at depth 2 sets authLevel to 2; its end tag brings
      // elementLevel from 3 to 2 and ends digesting.
      authLevel = elementLevel;
      // The root declares every mapping in scope, both from ancestors and from the root itself,
      // because startPrefixMapping has already stacked them all. Prefixes whose stack is empty are
      // out of scope and skipped.
      for (Map.Entry<String, LinkedList<String>> entry : prefixMappings.entrySet()) {
        LinkedList<String> mappings = entry.getValue();
        if (mappings.isEmpty())
          continue;
        String prefix = entry.getKey();
        String uri = mappings.getLast();
        // A default prefix bound to the empty URI means no default namespace, so no declaration is
        // written for it.
        if ((prefix.length() == 0) && (uri.length() == 0))
          continue;
        pendingMappings.add(new NamespaceDecl(prefix, uri));
      }
    }
    elementLevel++;
    if (authLevel < 0)
      return;

    try {
      w.write('<');
      w.write(qName);
      if (!pendingMappings.isEmpty()) {
        // Sorted by prefix, default namespace first, so the text does not depend on the order the
        // parser reported them in.
        Collections.sort(pendingMappings);
        for (NamespaceDecl decl : pendingMappings) {
          w.write(' ');
          w.write("xmlns");
          if (decl.prefix.length() > 0) {
            w.write(':');
            w.write(decl.prefix);
          }
          w.write("=\"");
          w.write(decl.uri);
          w.write('"');
        }
        pendingMappings.clear();
      }
      if (atts.getLength() > 0) {
        myAtts.clear();
        for (int i = 0; i < atts.getLength(); i++) {
          myAtts.add(new MyAttribute(atts.getQName(i), atts.getLocalName(i), atts.getURI(i), atts.getValue(i)));
        }
        // Ordered by namespace URI and then local name; unqualified attributes have an empty URI
        // and come first.
        Collections.sort(myAtts);
        for (int i = 0; i < myAtts.size(); i++) {
          MyAttribute myAtt = myAtts.get(i);
          w.write(' ');
          w.write(myAtt.qName);
          w.write("=\"");
          writeAttribute(myAtt.value);
          w.write('"');
        }
      }
      w.write('>');
    } catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    if (nextHandler != null)
      nextHandler.endElement(namespaceURI, localName, qName);
    // The root's own end tag is written before digesting stops below.
    if (authLevel >= 0) {
      try {
        w.write("</");
        w.write(qName);
        w.write('>');
      } catch (IOException ioe) {
        throw new SAXException(ioe);
      }
    }
    elementLevel--;
    if (elementLevel == authLevel) {
      authLevel = -1;
      // The hook runs while the writer may still hold buffered bytes, which reach the digest only
      // on a flush or on close in endDocument.
      endDigest();
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    if (nextHandler != null)
      nextHandler.characters(ch, start, length);
    if (authLevel < 0)
      return;
    try {
      // length becomes the end index, and start marks the first unwritten character. Carriage
      // returns are dropped, so "a\r\nb" is digested as "a\nb"; &, < and > are escaped.
      length += start;
      for (int i = start; i < length; i++) {
        char c = ch[i];
        if (c == '\r') {
          if (i > start)
            w.write(ch, start, i - start);
          start = i + 1;
        } else if (c == '&') {
          if (i > start)
            w.write(ch, start, i - start);
          w.write("&amp;");
          start = i + 1;
        } else if (c == '<') {
          if (i > start)
            w.write(ch, start, i - start);
          w.write("&lt;");
          start = i + 1;
        } else if (c == '>') {
          if (i > start)
            w.write(ch, start, i - start);
          w.write("&gt;");
          start = i + 1;
        }
      }
      if (length > start)
        w.write(ch, start, length - start);
    } catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  private void writeAttribute(String s) throws IOException {
    int start = 0;
    // Unlike text, attribute values keep carriage return, newline and tab as character references
    // and escape the quote, while > stays literal.
    for (int i = start, length = s.length(); i < length; i++) {
      char c = s.charAt(i);
      if (c == '\r') {
        if (i > start)
          w.write(s, start, i - start);
        w.write("&#xD;");
        start = i + 1;
      } else if (c == '&') {
        if (i > start)
          w.write(s, start, i - start);
        w.write("&amp;");
        start = i + 1;
      } else if (c == '<') {
        if (i > start)
          w.write(s, start, i - start);
        w.write("&lt;");
        start = i + 1;
      } else if (c == '\"') {
        if (i > start)
          w.write(s, start, i - start);
        w.write("&quot;");
        start = i + 1;
      } else if (c == '\n') {
        if (i > start)
          w.write(s, start, i - start);
        w.write("&#xA;");
        start = i + 1;
      } else if (c == '\t') {
        if (i > start)
          w.write(s, start, i - start);
        w.write("&#x9;");
        start = i + 1;
      }
    }
    if (s.length() > start)
      w.write(s, start, s.length() - start);
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    // The next handler gets the event as whitespace; nextHandler is cleared meanwhile, so
    // characters adds the text to the digest without forwarding it a second time.
    ContentHandler oldNextHandler = nextHandler;
    if (nextHandler != null) {
      nextHandler.ignorableWhitespace(ch, start, length);
      nextHandler = null;
    }
    characters(ch, start, length);
    nextHandler = oldNextHandler;
  }

  public void processingInstruction(String target, String data) throws SAXException {
    throw new SAXException("I am not prepared to be called");
  }

  public void skippedEntity(String name) throws SAXException {
    throw new SAXException("I am not prepared to be called");
  }

  /**
   * Decides whether the element now starting is the root of a subtree to digest; it is called only
   * outside such a subtree.
   */
  protected abstract boolean startDigest(String namespaceURI, String localName, String qName, Attributes atts);

  /**
   * Hook called after the root of a digested subtree has been closed.
   */
  protected void endDigest() {
  }

  /**
   * Returns the running digest, or null before the first element; calling digest() on it finishes
   * and resets it.
   */
  public MessageDigest digest() {
    return digest;
  }

  /**
   * Attribute copy kept for sorting; only qName and value are written.
   */
  private static class MyAttribute implements Comparable<MyAttribute> {
    final String qName;
    final String localName;
    final String URI;
    final String value;

    private MyAttribute(String qName, String localName, String URI, String value) {
      this.qName = qName;
      this.localName = localName;
      this.URI = URI;
      this.value = value;
    }

    public int compareTo(MyAttribute other) {
      int i = URI.compareTo(other.URI);
      if (i != 0)
        return i;
      return localName.compareTo(other.localName);
    }
  }

  /**
   * Command line: args[0] is the XML file, args[1] equal to "signature" selects
   * SignedInfoSignatureContentHandler over EbicsSignatureContentHandler, and an optional args[2]
   * names a file that receives the canonical text. The digest is printed to standard error through
   * HexTool.toHex.
   */
  public static void main(String[] args) throws Exception {
    FileInputStream fis = new FileInputStream(args[0]);

    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);

    SAXParser parser = factory.newSAXParser();

    EbicsHandler.VALIDATE = true;
    factory.setValidating(true);
    InputSource source = new InputSource(fis);
    EbicsHandler handler = new EbicsHandler(AnyElement.PARSER);
    SignatureContentHandler signatureHandler;
    if ((args.length >= 2) && (args[1].equals("signature")))
      signatureHandler = new SignedInfoSignatureContentHandler();
    else
      signatureHandler = new EbicsSignatureContentHandler();
    if (args.length >= 3)
      signatureHandler.out = new FileOutputStream(args[2]);
    handler.setSignatureHandler(signatureHandler);
    try {
      parser.parse(source, handler);
    } finally {
      fis.close();
    }
    System.err.println("Digest is " + HexTool.toHex(signatureHandler.digest().digest()));
  }
}
