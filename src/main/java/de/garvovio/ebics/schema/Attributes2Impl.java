/*
 * Extends SAX's AttributesImpl with the declared and specified flags of Attributes2, kept in two
 * BitSets indexed like the attribute list. Each override here that adds, replaces, removes or
 * clears attributes also updates both sets so their bits line up with the attribute indexes.
 */
package de.garvovio.ebics.schema;

import java.util.BitSet;

import org.xml.sax.Attributes;
import org.xml.sax.ext.Attributes2;
import org.xml.sax.helpers.AttributesImpl;

public class Attributes2Impl extends AttributesImpl implements Attributes2 {
	BitSet declared = new BitSet();
	BitSet specified = new BitSet();
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ext.Attributes2#isDeclared(int)
	 */
	public boolean isDeclared(int index) {
		return declared.get(index);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.Attributes2#isDeclared(java.lang.String, java.lang.String)
	 */
	public boolean isDeclared(String uri, String localName) {
		// An unknown name gives index -1, and BitSet.get then throws IndexOutOfBoundsException
		// rather than returning false.
		return isDeclared(getIndex(uri, localName));
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.Attributes2#isDeclared(java.lang.String)
	 */
	public boolean isDeclared(String name) {
		return isDeclared(getIndex(name));
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.Attributes2#isSpecified(int)
	 */
	public boolean isSpecified(int index) {
		return specified.get(index);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.Attributes2#isSpecified(java.lang.String, java.lang.String)
	 */
	public boolean isSpecified(String uri, String localName) {
		return isSpecified(getIndex(uri, localName));
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.Attributes2#isSpecified(java.lang.String)
	 */
	public boolean isSpecified(String name) {
		return isSpecified(getIndex(name));
	}

	public void setDeclared(int index, boolean b) {
		declared.set(index, b);
	}
	
	public void setSpecified(int index, boolean b) {
		specified.set(index, b);
	}

	@Override
	public void addAttribute(String uri, String localName, String name, String type, String value) {
		// The new entry's index is the length before the add, so both flags are written at the
		// slot it will occupy, overwriting any stale bits left there by earlier removals.
		int i = getLength();
		super.addAttribute(uri, localName, name, type, value);
		setDeclared(i, false);
		setSpecified(i, true);
	}
	
	@Override
	public void clear() {
		super.clear();
		specified.clear();
		declared.clear();
	}
	
	@Override
	public void removeAttribute(int index) {
		super.removeAttribute(index);
		int i, s;
		// Shifts every bit above index down one place across the BitSet's whole allocated size, a
		// multiple of 64, e.g. bits t,f,t followed by clear bits become f,t,f after removing index
		// 0; the topmost bit keeps its old value.
		for (i=index, s=declared.size()-1; i<s; i++)
			declared.set(i, declared.get(i+1));

		for (i=index, s=specified.size()-1; i<s; i++)
			specified.set(i, specified.get(i+1));
	}

	@Override
	public void setAttribute(int index, String uri, String localName, String name, String type, String value) {
		super.setAttribute(index, uri, localName, name, type, value);
		specified.set(index, true);
		declared.set(index, false);
	}
	
	@Override
	public void setAttributes(Attributes atts) {
		super.setAttributes(atts);
		if (atts.getLength() > 0) {
			specified.set(0, atts.getLength(), true);
			declared.set(0, atts.getLength(), false);
		}
	}
}
