package de.garvovio.ebics.schema;

import java.util.regex.Pattern;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Base class for all element parser used with the {@link EbicsHandler} for parsing 
 * EBICS XML files
 */
public abstract class ElementParser {
    /**
     * Set by the handler before attributes are applied; it gives the position for
     * missing-mandatory errors.
     */
    protected Locator locator;

    /**
     * the current child element parse, when the parser is active, if the parser is a sub-parser then it is the counter-part
     * to the parsers {@link #allowChild(int)}. <code>-1</code> means not initialized yet
     */
    protected int currentChild = -1;

    /** Is used to store the application created objects for the parser. The idea is that the parser can call
     * {@link ElementParser#endChild(EbicsElement)} with the parsed element, which will be put into this array and fetched
     * later at the {@link #endElement()} method. The array is <code>null</code>, when no children are given. */
    protected final EbicsElement[] children;
    /** The namespace URI of the element handled by this parser */
    String parentUri;
            
    protected ElementParser() {
        children = null;
    }

    protected ElementParser(int numberOfChildren) {
        // A count of zero or less leaves children null.
        children = numberOfChildren > 0 ? new EbicsElement[numberOfChildren] : null;
    }
   
    public int getCurrentChild() {
        return currentChild;
    }

    public boolean isParentUri(String uri) {
        return uri.equals(parentUri);
    }

    public String getParentUri() {
        return parentUri;
    }

    protected String getName() {
        return getClass().getName();
    }
    
    public void setLocator(Locator locator) {
        this.locator = locator;
    }

    /**
     * checks that there are no non-whitespace content in the characters
     * @param ch
     * @param start
     * @param length
     * @throws SAXException
     */
    protected void characters(char[] ch, int start, int length) throws SAXException {
        int i = start + length;
        // Only whitespace passes, such as the indentation between child elements; any other
        // character rejects the text.
        while (--i >= start)
            if (!Character.isWhitespace(ch[i]))
                throw new SAXException("Parser '"+ this.getClass().getName() + "' does not accept text content");
    }    
        
    /** Evaluates the given SAX data and creates a new {@link ElementParser} for the
     * element being initialized. The default implementation returns <code>null</code> and thereby
     * denies creating a child element. This method can be overwritten to allow child elements
     * to be created.
     
     * @param uri
     * @param localName
     * @param qName
     * @return the new object created for the parsed element or <code>null</code> if this parser is not responsible
     * @throws SAXException in case this parser is responsible but the child is rejected
     */
    protected ElementParser createChild(String uri, String localName, String qName) throws SAXException {
        return null;
    }
    
    /**
     * checks if the given index is the next index in the sequence (scheme), since sequences only allow children
     * in a fixed order, the only allowed index is <code>currentChild + 1</code>. If so, {@link #currentChild}
     * is advanced to it.
     * @param position the child index to check (0,1,2,...)
     * @return <code>true</code> if the position directly follows {@link #currentChild}, <code>false</code> otherwise
     */
    public boolean allowChild(int position) {
        // Example: with currentChild 1 only allowChild(2) succeeds; allowChild(1) and
        // allowChild(3) fail and leave currentChild unchanged.
        if (currentChild != position-1)
            return false;
        currentChild = position;
        return true;
    }
    
    /** Same as {@link #allowChild(int)} but also accepts the current position,
     * i.e. allows one position to be queried more often. 
     * It is for example useful for called {@link #createChild(String, String, String)}
     * @param position the position of the current or next child
     * @return <code>true</code> if the position is the current or the next one, <code>false</code> otherwise
     */
    public boolean allowOrIsChild(int position) {
        // Lets a repeating child stay at its position. Example: with currentChild 2,
        // allowOrIsChild(2) is true without a change, and allowOrIsChild(3) advances.
        return currentChild == position || allowChild(position);
    }

    /** Checks that the child at position <code>lastMandatoryChild</code> (or a later one) has been seen.
     * @param lastMandatoryChild
     * @throws SAXParseException in case a mandatory element was missing. The locator should be set to get the correct SAX location
     */
    public void checkLastMandatory(int lastMandatoryChild) throws SAXException {
      // currentChild starts at -1, so checkLastMandatory(0) demands that at least the first child
      // was seen.
      if (currentChild >= lastMandatoryChild)
        return;
      throw new SAXParseException("Mandatory element missing in " + getName() + ": (" + currentChild + '<' + lastMandatoryChild + ')', locator);
    }
    
    /**
     * 
     * @return <code>true</code> if this is a sub sequence parser that can be "closed" when called createChild() does not return an element  in this type of parser,
     * which means it is time to close this subsection of, e.g. a mandatory then optional then mandatory sequence.
     * If <code>false</code> then the parser handles an own element and will be closed when the XML elements ends or a sibling element follows 
     */
    boolean isSubsequenceParser() {
        return false;
    }
    
    /**
     * ensures that for this call the {@link #currentChild} index is between <code>lastMandatoryPosition</code> (inclusive) and <code>position</code> (exclusive) and then
     * sets the index to the current position, so further calls have to go beyond it.
     * @param lastMandatoryPosition
     * @param position
     * @return <code>true</code> if this child may be consumed (passing in {@link #currentChild} and returning it), <code>false</code> if this position was already passed
     */
    public boolean allowChild(int lastMandatoryPosition, int position) {
        // Skips optional positions. Example: with lastMandatory 1 and position 3, currentChild 1
        // or 2 becomes 3. With currentChild 0 it fails because mandatory child 1 is missing, and
        // with 3 or more because the position was passed.
        if (currentChild >= lastMandatoryPosition && currentChild < position) {
            currentChild = position;
            return true;
        }
        return false;
    }
    
    /**
     * ensures that for this call the {@link #currentChild} index is between <code>lastMandatoryPosition</code> (inclusive) and <code>position</code> (inclusive) and then
     * sets the index to the current position, so further calls have to go beyond it.
     * @param lastMandatoryPosition
     * @param position
     * @return <code>true</code> if this child may be consumed (passing in {@link #currentChild} and returning it), <code>false</code> if this position was already passed
     */
    public boolean allowOrIsChild(int lastMandatoryPosition, int position) {
        // Also accepts currentChild == position, so a repeated element at that position passes
        // again.
        if (currentChild >= lastMandatoryPosition && currentChild <= position) {
            currentChild = position;
            return true;
        }
        return false;
    }
    
    protected void endChild(EbicsElement element) {   
        // Stores the element at the position last granted by an allowChild call. Parsers built
        // without children must never receive a child.
        children[currentChild] = element;
    }
    
    /** This call is the last call of this parser at the end element and must return the parse {@link EbicsElement} 
     * @throws SAXException if a mandatory child is missing or the built in unit check fails. */
    protected abstract EbicsElement endElement() throws SAXException;

    /**
     * Checks that the given value matches the pattern (also see java.util.regex.Pattern)
     * @param value
     * @throws SAXException if the matching failed
     */
    public void checkPattern(String value, Pattern pattern)throws SAXException {
        // matches() requires the whole value to match, not just a substring.
        if (pattern.matcher(value).matches())
           return;
        throw new SAXException(getClass().getName() + ": Unmatched value '"+value+"' for "+pattern.pattern()); 
    }

    protected void setAttributes(EbicsAttributes attributes) throws SAXException {}
}
