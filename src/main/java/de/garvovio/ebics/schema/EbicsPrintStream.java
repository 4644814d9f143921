package de.garvovio.ebics.schema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * print EBICS objects, using initially a {@link OutputContentHandler} to write to an {@link OutputStream}.
 * The implementation is basically for pretty printing, but may be overwritten
 */
public class EbicsPrintStream {
  private static final int INDENT_AMOUNT = 2;
  /**
   * This is an inner class used to pass SAXExceptions in non-checked RuntimeExceptions.
   * Lets SAXExceptions pass through the EbicsElement print methods, which do not declare them;
   * printOut(EbicsRootElement) unwraps it into an IOException.
   */
  private static class SAXRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    SAXRuntimeException(Throwable t) {
      super(t);
    }
  }

  /** This is an inner class to save the state for the element being printed */
  private static class State {
    private String qName;
    private String prefix;
    private String uri;
    private String localName;
  }
  
  /**
   * Current indentation in spaces; it grows by INDENT_AMOUNT for each open element.
   */
  int indent = 0;
  /**
   * True once a line break has been written since the last start tag. It decides whether a new
   * element needs a line break first and whether an end tag is indented.
   */
  boolean printlnSeen;
  /** The element whose start tag is still pending; <code>null</code> once the start tag was written */
  private State currentElement;
  /** Contains the attributes for the current element being printed. For performance reasons it is recycled to avoid instantiation */
  private final Attributes2Impl attributes = new Attributes2Impl();
  private final ContentHandler contentHandler;
  /** Maps the namespace prefix(String) to an namespaceUri(String) */
  private Map<String, String> namespaces = new HashMap<String, String>();
  /** Maps the namespaceUri(String) to a prefix String */
  private Map<String, String> prefixes = new HashMap<String, String>();
  private ArrayList<State> stack = new ArrayList<State>(10);
  /** If "true" all calls to {@link #print(char[])} do not actually print out the characters, but add it to the
   * {@link #attributeBuffer}.
   * This is used when printing a value to an attribute
   */
  private boolean writeToBuffer = false;
  /** The {@link #writeToBuffer} buffer to hold attribute values ready to write via {@link #addAttribute(String, String)}  */
  private StringBuilder attributeBuffer = new StringBuilder();
  /** used to hold the next auto-generated prefix name (just one char a to z). To be applied the namespace must be added
   *  to {@link #namespaces} and {@link #prefixes} maps.
   * '`' is the character before 'a', so the first generated prefix is "" and later ones are "a",
   * "b" and so on.
   */
  private char nextPrefix = '`';
  private boolean pretty = true;
  
  /** Creates a new {@link EbicsPrintStream} printing out to an output stream.
   * 
   * @param os
   * @throws IOException
   */
  public EbicsPrintStream(OutputStream os) throws IOException {
    this(new OutputContentHandler(os));
  }
  
  /** Creates a new {@link EbicsPrintStream} using a {@link ContentHandler}, such as {@link OutputContentHandler} to create
   * the output. 
   * @param contentHandler the {@link ContentHandler} to create output
   */
  public EbicsPrintStream(ContentHandler contentHandler) {
    this.contentHandler = contentHandler;
  }
  
  public boolean isPretty() {
    return pretty;
  }

  public void setPretty(boolean pretty) {
    this.pretty = pretty;
  }

  /**
   * helper for quickly creating an element with content only
   * @param element
   * @param value
   */
  public void printStringElement(String element, String value) {
    openElement(element);
    // Needed because print never closes a pending start tag; without it the text would reach the
    // handler before the start tag.
    closeTag();
    print(value);
    closeElement();
  }

  public void openElement(String element) {
    // A new child means the parent's start tag is complete, so it is written out before the child.
    if (currentElement != null) {
      closeTag();
    }
    if (!printlnSeen)
      println();
    int i = element.indexOf(':');
    currentElement = new State();
    if (i > 0) {
      // already has prefix, take it and use full name
      currentElement.prefix = element.substring(0, i);
      currentElement.localName = element.substring(i+1);
      currentElement.uri = getNamespaceURI(currentElement.prefix);
      currentElement.qName = element;
    } else if (stack.size() > 0) {
      // use parent namespace with no prefix
      State lastElement = stack.get(stack.size()-1);
      // Example: under "ds:Signature", "SignedInfo" becomes "ds:SignedInfo" in the same namespace.
      currentElement.prefix = lastElement.prefix;
      currentElement.uri = lastElement.uri;
      currentElement.localName = element;
      if (currentElement.prefix.length() > 0) 
         currentElement.qName = currentElement.prefix+':'+element;
      else
         currentElement.qName = element;
    } else {
      // no parent namespace
      currentElement.prefix = "";
      // An unprefixed root uses the namespace declared for "" if there is one, otherwise no
      // namespace.
      currentElement.uri = getNamespaceURI("");
      currentElement.qName = currentElement.localName = element;
    }
    stack.add(currentElement);
    printlnSeen = false;
    // Indentation goes out now, while the start tag itself is deferred until closeTag, so that
    // attributes can still be added.
    printIndent();
    indent += INDENT_AMOUNT;
  }

  public void addAttribute(String qName, String value) {
    addAttribute(qName, value, true);
  }

  /**
   * This is a simple helper to add an attribute to the current element.
   * The method must be called after the current element was created via
   * {@link #openElement(String)} and before its body content via {@link #print(char[])}.
   *
   * @param qName
   * @param element
   */
  public void addAttribute(String qName, EbicsElement element) {
    if (element == null)
      return;
    // While the element prints its value, print output is captured in attributeBuffer. The buffer
    // is emptied afterwards so the next attribute starts clean.
    writeToBuffer = true;
    element.printValue(this);
    writeToBuffer = false;
    addAttribute(qName, attributeBuffer.toString(), true);
    attributeBuffer.setLength(0);
  }
  
  /**
   * This is a simple helper to add an attribute to the current element.
   * The method must be called after the current element was created via
   * {@link #openElement(String)} and before its body content via {@link #print(char[])}.
   *
   * @param qName
   * @param element
   * @param defaultValue the value to use if element is null
   */
  public void addAttribute(String qName, EbicsElement element, String defaultValue) {
    if (element != null)
      addAttribute(qName, element);
    else
      addAttribute(qName, defaultValue, false);
  }
  
  /**
   * This is a simple helper to add an attribute to the current element.
   * The method must be called after the current element was created via
   * {@link #openElement(String)} and before its body content via 
   * {@link #print(char[])}, {@link #println()} or when the elements ending tag is
   * written via {@link #closeElement()}.
   *
   * @param qName
   * @param value
   * @param specified
   */
  public void addAttribute(String qName, String value, boolean specified) {
    // Attributes can only be attached while the start tag is still pending.
    if (currentElement == null)
      throw new IllegalStateException("Element tag already closed");
    if (value == null)
      return;
    String localName, namespaceURI;
    int i = qName.indexOf(':');
    if (i > 0) {
      localName = qName.substring(i + 1);
      namespaceURI = getNamespaceURI(qName.substring(0, i));
    } else {
      // Unprefixed attributes are in no namespace, not in the element's default namespace.
      namespaceURI = "";
      localName = qName;
    }
    attributes.addAttribute(namespaceURI, localName, qName, "CDATA", value);
    // specified=false marks the value as a default rather than one given explicitly, via the
    // Attributes2 flag.
    if (!specified)
      attributes.setSpecified(attributes.getIndex(namespaceURI, localName), false);
  }

  /**
   * Writes the pending start tag with the collected attributes, and does nothing if none is
   * pending.
   */
  public void closeTag() {
    if (currentElement != null) {
      try {
        contentHandler.startElement(currentElement.uri, currentElement.localName, currentElement.qName, attributes);
        // Cleared because the same attributes object is reused for every element.
        attributes.clear();
        currentElement = null;
      } catch (SAXException se) {
        throw new SAXRuntimeException(se);
      }
    }
  }

  public void closeElement() {
    // Decremented first so that the end tag lines up with its start tag.
    indent-=INDENT_AMOUNT;
    if (currentElement == null) {
      // start tag already written, element has content
      if (printlnSeen)
         printIndent();
    } else {
      // start tag still pending, element has no content
      closeTag();
    }
    State lastElement = stack.remove(stack.size()-1);
    try {
      contentHandler.endElement(lastElement.uri, lastElement.localName, lastElement.qName);
    } catch (SAXException se) {
      throw new SAXRuntimeException(se);
    }
    // indent is back to 0 only after the root closes, so no line break follows the document
    // element.
    if (indent>0)
      println();
  }
  
  public void printIndent() {
    if (pretty)
      for (int i = indent; --i >= 0;)
        print(' ');
  }

  public void println() {
    if (pretty)
      print('\n');
    printlnSeen = true;
  }
  
  /**
   * Shared buffer for print(char). The handler has to consume the characters inside characters(),
   * because the next call overwrites the array.
   */
  private final char[] ONE_CHAR = new char[1];
  public void print(char c) {
    ONE_CHAR[0] = c;
    print(ONE_CHAR);
  }

  public void print(String s) {
    print(s.toCharArray());
  }
  
  /**
   * Writes the given chars to the output, without escaping.
   * This is mainly useful to write out whitespace. Elements may choose to print them additional whitespace
   * and thereby format their output.
   *
   * @param chars
   */
  public void print(char[] chars) {
    // Output is captured instead of written while an attribute value is being built.
    if (writeToBuffer) {
      attributeBuffer.append(chars);
    } else {  
      try {
        contentHandler.characters(chars, 0, chars.length);
      } catch (SAXException se) {
        throw new SAXRuntimeException(se);
      }
    }
  }

  /**
   * this is the entry method to print out whole EBICS files to the stream, calling {@link EbicsElement#printOut(String, EbicsPrintStream)} with the name of the root element.
   * 
   * @param rootElement
   * @throws IOException 
   */
  public void printOut(EbicsRootElement rootElement) throws IOException {
    try {
      contentHandler.startDocument();
      rootElement.addNamespaceDecls(this);
      rootElement.printOut(rootElement.name(), this);
      contentHandler.endDocument();
    } catch (SAXRuntimeException sre) {
      // t is the SAXException wrapped by a print method. An IOException it carries is rethrown
      // unchanged; anything else is wrapped.
      Throwable t = sre.getCause();
      if (t.getCause() instanceof IOException)
        throw (IOException)t.getCause();
      IOException toThrow = new IOException("Unexpected SAXException");
      toThrow.initCause(t);
      throw toThrow;
    } catch (SAXException se) {
      IOException toThrow = new IOException("Unexpected SAXException");
      toThrow.initCause(se);
      throw toThrow;
    }
  }
  
  
  /** Prints a single element to the current open stream. If the namespace is specified and not null
   * then either an existing prefix will be used or a new one is created on the fly (the empty prefix first, then "a", "b", etc.).
   * When the element is printed out the prefix is removed from the map if it could not be found in a {@link #namespaces} lookup.
   * 
   * @see #addNamespaceDecl(String, String)
   * @param uri the namespace URI the elementName is in or null if the element is NOT namespace aware
   * @param elementName
   * @param element
   */
  public void printElement(String uri, String elementName, EbicsElement element) {
    if (element == null)
      return;
    // Becomes non-null only when a namespace is declared just for this element and its
    // descendants.
    String newPrefix = null;
    if (uri != null) {
      String prefix = prefixes.get(uri);
      if (prefix == null) {
        // add new namespace to local variables
        newPrefix = nextPrefix == '`'? "" : Character.toString(nextPrefix);
        // Example: the first unknown uri gets "", and a nested second one gets "a". After both
        // return, nextPrefix is back at '`', so letters are reused like a stack.
        nextPrefix++;
        prefix = newPrefix;
        addNamespaceDecl(newPrefix, uri);
      }
      if (prefix.length() != 0) {
        elementName = prefix + ':' + elementName;
      }
    }
    element.printOut(elementName, this);
    if (newPrefix != null) {
      // quickly clean up, removing the namespace from the local variables
      namespaces.remove(newPrefix);
      prefixes.remove(uri);
      nextPrefix--;
    }
  }

  /** Prints multiple elements to the current open stream, invoking
   * {@link EbicsElement#printOut(String, EbicsPrintStream)} for every element. The uri is not used.
   * 
   * @param uri
   * @param elementName
   * @param elements
   */
  public void printElements(String uri, String elementName, List<? extends EbicsElement> elements) {
    // Unlike printOut(String, List), this method does not accept a null list.
    for (EbicsElement element : elements)
      element.printOut(elementName, this);
  }

  /**
   * If the given element is not null this invokes {@link EbicsElement#printOut(String, EbicsPrintStream)} this stream.
   * @param elementName
   * @param element
   */
  public void printOut(String elementName, EbicsElement element) {
    if (element != null)
      element.printOut(elementName, this);
  }
  
  /**
   * Prints the content of the given list of elements.
   * For every element {@link EbicsElement#printOut(String, EbicsPrintStream)} is invoked.
   *
   * @param elementName
   * @param ebicsElements
   */
  public void printOut(String elementName, List<? extends EbicsElement> ebicsElements) {
    if (ebicsElements == null)
      return;
    for (EbicsElement element : ebicsElements) {
      element.printOut(elementName, this);
    }
  }

  /**
   * Adds a prefix to the current document and a uri to a map so it can be used to write the element.
   * @param prefix
   * @param uri
   */
  public void addNamespaceDecl(String prefix, String uri) {
    try {
      contentHandler.startPrefixMapping(prefix, uri);
    } catch (SAXException se) {
      throw new SAXRuntimeException(se);
    }
    // Both maps are kept in step so lookups work by prefix and by uri. Declaring the same prefix
    // or uri again replaces the earlier entry.
    namespaces.put(prefix, uri);
    prefixes.put(uri, prefix);
  }
  
  /** This is a static helper converting an Ebics element to a Byte array.
   * @param elementName the name of the element
   * @param element the element to convert to byte[]
   * @return the byte array representation
   */
  static public byte[] toByteArray(String elementName, EbicsElement element) {
    try {
      // No namespace declarations are added here, so a prefixed elementName fails in
      // getNamespaceURI with IllegalArgumentException.
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      EbicsPrintStream eps = new EbicsPrintStream(bos);
      eps.contentHandler.startDocument();
      element.printOut(elementName, eps);
      eps.contentHandler.endDocument();
      return bos.toByteArray();
    } catch (IOException ioe) {// just wrap
      throw new RuntimeException(ioe);
    } catch (SAXException se) {// just wrap
      throw new RuntimeException("Unexpected SAXException", se);
    }
  }

  /** This is a static helper converting an Ebics element, printed under its own name and namespace
   * via {@link #printElement(String, String, EbicsElement)}, to a Byte array.
   * @param element the element to convert to byte[]
   * @return the byte array representation
   */
  static public byte[] toByteArray(EbicsElement element) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      EbicsPrintStream eps = new EbicsPrintStream(bos);
      eps.contentHandler.startDocument();
      // Root elements declare their namespaces first, so printElement finds an existing prefix for
      // them instead of generating one.
      if (element instanceof EbicsRootElement)
          ((EbicsRootElement)element).addNamespaceDecls(eps);
      eps.printElement(element.namespace(), element.name(), element);
      eps.contentHandler.endDocument();
      return bos.toByteArray();
    } catch (IOException ioe) {// just wrap
      throw new RuntimeException(ioe);
    } catch (SAXException se) {// just wrap
      throw new RuntimeException("Unexpected SAXException", se);
    }
  }

  /** 
   * The {@link #namespaces} map is searched for the given prefix.
   * @param prefix the prefix to look up 
   * @return the URI previously added for the prefix via {@link #addNamespaceDecl(String, String)}, or "" for an unknown empty prefix
   * @throws IllegalArgumentException if a non-empty prefix was not found
   */
  public String getNamespaceURI(String prefix) {
    String toReturn = namespaces.get(prefix);
    if (toReturn == null) {
      // An unbound empty prefix means no namespace.
      if (prefix.length() == 0)
        return "";
      else
        throw new IllegalArgumentException("Unknown namespace prefix="+prefix); 
    }
    return toReturn;
  }
}
