package de.garvovio.ebics.schema;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * xs:list: the items share one element's text, separated by blanks. Each parsed item goes through
 * the parser of a new element from createElement, so its own checks apply.
 */
public abstract class ListElement<T extends EbicsElement> extends EbicsElement {
	private static final long serialVersionUID = 1L;
	protected List<T> list;

	protected ListElement() {
		list = new ArrayList<T>();
	}

	protected ListElement(List<T> list) {
		this.list = list;
	}

	public List<T> getList() {
		return list;
	}

	/**
	 * A new, empty item for the parser to fill.
	 */
	protected abstract T createElement();

	@Override
	protected void printValue(EbicsPrintStream ps) {
		for (int i = 0; i < list.size(); i++) {
			if (i > 0)
				ps.print(' ');
			list.get(i).printValue(ps);
		}
	}

	@Override
	public ElementParser createParser() {
		return new Parser(this);
	}

	private static class Parser extends SimpleStringElement.Parser {
		private final ListElement<?> toReturn;

		private Parser(ListElement<?> toReturn) {
			this.toReturn = toReturn;
		}

		@Override
		protected void setAttributes(EbicsAttributes attributes) throws SAXException {
			toReturn.setAttributes(attributes);
		}

		@Override
		protected EbicsElement endElement() throws SAXException {
			toReturn.parseItems(getCondensed());
			toReturn.endElement(this);
			return toReturn;
		}
	}

	private void parseItems(String s) throws SAXException {
		list = new ArrayList<T>();
		if (s.length() == 0)
			return;
		for (String item : s.split(" ")) {
			T t = createElement();
			ElementParser p = t.createParser();
			char[] v = item.toCharArray();
			p.characters(v, 0, v.length);
			p.endElement();
			list.add(t);
		}
	}
}
