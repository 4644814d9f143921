package de.garvovio.ebics.schema;

/**
 * A group of children without an element of its own. Its parser is a subsequence parser, which
 * EbicsHandler closes when a child is not accepted or the enclosing element ends; the parent
 * prints it through printValue.
 */
public class SequenceElement extends EbicsElement {
	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isSubSequence() {
		return true;
	}
}
