/*
 * Base class for schema elements: subclasses override the empty hooks to write attributes and
 * content, accept attributes, create and collect children and finish parsing. The nested Parser
 * forwards each parsing callback to the matching hook of the element it builds and returns that
 * element from endElement. By default an element has no name or namespace, creates no children and
 * rejects any text that is not whitespace.
 */
package de.garvovio.ebics.schema;

import java.io.Serializable;

import org.xml.sax.SAXException;

public class EbicsElement implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Writes in a fixed order: opening tag, attributes, end of tag, content, closing element.
	 */
	public final void printOut(String elementName, EbicsPrintStream ps) {
		ps.openElement(elementName);
		addAttributes(ps);
		ps.closeTag();
		printValue(ps);
		ps.closeElement();
	}
	
	protected void addAttributes(EbicsPrintStream ps) {
	}
	
	protected void printValue(EbicsPrintStream ps) {
	}
	
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
	}
	
	public String name() {
		return null;
	}
	
	public String namespace() {
		return null;
	}
	
	protected EbicsElement createChild(ElementParser parser, String uri, String localName, String name) throws SAXException {
		return null;
	}

	protected boolean isSubSequence() {
		return false;
	}

	protected void endChild(ElementParser parser, EbicsElement element) {
	}
	
	protected void endElement(ElementParser parser) throws SAXException {
	}

	public ElementParser createParser() {
		return new Parser(this);
	}
	
	protected static class Parser extends ElementParser {
		protected EbicsElement toReturn;
		
		public Parser(EbicsElement theElement) {
			toReturn = theElement;
		}
		
		@Override
		protected String getName() {
			return toReturn.getClass().getName();
		}

		@Override
		protected void setAttributes(EbicsAttributes attributes) throws SAXException {
			toReturn.setAttributes(attributes);
		}

		@Override
		protected ElementParser createChild(String uri, String localName, String name) throws SAXException {
			EbicsElement e = toReturn.createChild(this, uri, localName, name);
			// A null child from the element means no parser is created for that child.
			return e != null ? e.createParser() : null;
		}

		@Override
		protected void endChild(EbicsElement element) {
			toReturn.endChild(this, element);
		}

		@Override
		public EbicsElement endElement() throws SAXException {
			toReturn.endElement(this);
			return toReturn;
		}

		@Override
		boolean isSubsequenceParser() {
			return toReturn.isSubSequence();
		}
		
		@Override
		protected void characters(char[] ch, int start, int length) throws SAXException {
			// Scans the chunk from its end and accepts only whitespace, e.g. indentation between
			// child elements.
			for (int i=start+length; --i>=start;) 
				if (!Character.isWhitespace(ch[i])) 
					throw new SAXException("Element '" + toReturn.getClass().getName() + "' does not accept text content");
		}
	}
}
