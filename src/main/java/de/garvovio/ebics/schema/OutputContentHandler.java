/*
 * Serializes SAX events back into XML text on a UTF-8 writer over the given stream. Each start tag
 * is built in a buffer and written only when the next event arrives, so an element with nothing in
 * between comes out self-closing. Prefix mappings reported before an element become xmlns
 * attributes on its start tag. Text and attribute values are escaped, and when outputDefaults is
 * off, attributes that an Attributes2 marks as not specified are dropped. endDocument closes the
 * writer and with it the stream.
 */
package de.garvovio.ebics.schema;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.Attributes2;

public class OutputContentHandler implements ContentHandler {
  private final OutputStreamWriter w;
  /**
   * Holds the unfinished start tag, still without its closing bracket; it is empty when no tag is
   * pending.
   */
  private final StringBuilder openElement = new StringBuilder();
  /**
   * Declarations collected since the last start tag; they belong to the next element.
   */
  private final List<NamespaceDecl> namespaces = new ArrayList<NamespaceDecl>();
  /**
   * When true every attribute is written; when false, defaulted attributes are omitted, but only
   * if the parser supplies Attributes2.
   */
  private boolean outputDefaults = true;

  public OutputContentHandler(OutputStream os) throws IOException {
    w = new OutputStreamWriter(os, "UTF-8");
  }

  public void setDocumentLocator(Locator locator) {
  }

  public void startDocument() throws SAXException {
    try {
      w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    } catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  public void endDocument() throws SAXException {
    try {
      w.close();
    } catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    namespaces.add(new NamespaceDecl(prefix, uri));
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    // the declaration was written with its element's start tag; its scope ends with that element
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    // The parent's pending start tag is finished first, since this element is its content.
    closeTag();
    openElement.append('<');
    openElement.append(qName);
    if (!namespaces.isEmpty()) {
      for (NamespaceDecl decl : namespaces) {
        openElement.append(' ');
        openElement.append("xmlns");
        if (decl.prefix.length() > 0) {
          openElement.append(':');
          openElement.append(decl.prefix);
        }
        openElement.append("=\"");
        openElement.append(decl.uri);
        openElement.append('"');
      }
      // Cleared so these declarations are not repeated on later start tags.
      namespaces.clear();
    }
    
    for (int i = 0; i < atts.getLength(); i++) {
      // Attributes without Attributes2 information are always written, since whether they were
      // specified cannot be checked.
      if (outputDefaults ||
          (!(atts instanceof Attributes2)) ||
          (((Attributes2) atts).isSpecified(i))) {
        openElement.append(' ');
        openElement.append(atts.getQName(i));
        openElement.append("=\"");
        String value = atts.getValue(i);
        // The following implementation is evil wasteful
        value = myReplace(value, '&', "&amp;");
        value = myReplace(value, '<', "&lt;");
        value = myReplace(value, '>', "&gt;");
        value = myReplace(value, '"', "&quot;");
        openElement.append(value);
        openElement.append('"');
      }
    }
  }

  private void closeTag() throws SAXException {
    if (openElement.length() > 0) {
      try {
        openElement.append('>');
        w.write(openElement.toString());
        openElement.setLength(0);
      } catch (IOException ioe) {
        throw new SAXException(ioe);
      }
    }
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    try {
      // A start tag that is still pending means nothing was written inside, so the element is
      // closed as <a x="1"/> rather than with a separate end tag.
      if (openElement.length() > 0) {
        openElement.append("/>");
        w.write(openElement.toString());
        openElement.setLength(0);
      } else {
        w.write("</");
        w.write(qName);
        w.write('>');
      }
    } catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      // This runs even for a zero-length chunk, which still turns the pending start tag into a
      // full one.
      closeTag();
      int nextChunk = start;
      int pos = start;
      int end = start + length;
      for (; pos < end; pos++) {
        char c = ch[pos];
        // Runs of ordinary characters are written in one call, and only these three are replaced.
        // Example: "a<b" writes "a", then "&lt;", then "b" after the loop.
        if ((c == '<') || (c == '>') || (c == '&')) {
          if (pos > nextChunk) {
            w.write(ch, nextChunk, pos - nextChunk);
          }
          if (c == '<') {
            w.write("&lt;");
          } else if (c == '>') {
            w.write("&gt;");
          } else {
            w.write("&amp;");
          }
          nextChunk = (pos + 1);
        }
      }
      if (pos > nextChunk) {
        w.write(ch, nextChunk, pos - nextChunk);
      }
    } catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    // Any such event from the parser aborts parsing with this exception.
    throw new SAXException("I am not prepared to be called");
  }

  public void processingInstruction(String target, String data) throws SAXException {
    throw new SAXException("I am not prepared to be called");
  }

  public void skippedEntity(String name) throws SAXException {
    throw new SAXException("I am not prepared to be called");
  }

  public boolean isOutputDefaults() {
    return outputDefaults;
  }

  public void setOutputDefaults(boolean outputDefaults) {
    this.outputDefaults = outputDefaults;
  }

  /**
   * Builds a new string for each occurrence found. The search resumes after the inserted text, so
   * "a&b" becomes "a&amp;b" and the next search starts at index 6, where the '&' inside "&amp;" is
   * no longer matched.
   */
  private static String myReplace(String s, char toReplace, String replacement) {
    int i = 0;
    while ((i = s.indexOf(toReplace, i)) >= 0) {
      s = s.substring(0, i) + replacement + s.substring(i+1);
      i += replacement.length();
    }
    return s;
  }
}
