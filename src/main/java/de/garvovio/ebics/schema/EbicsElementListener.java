/*
 * Callback pair for the start and end of a parsed element.
 */
package de.garvovio.ebics.schema;

public interface EbicsElementListener {
	public void startElement(String qName, String localName, EbicsElement element);
	public void endElement(EbicsElement element);
}
