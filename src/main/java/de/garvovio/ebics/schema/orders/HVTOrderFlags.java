/*
 * Holds three attribute-only order flags: whether complete order data is wanted, a fetch limit,
 * and a fetch offset. The defaults are false, 100 and 0, and writing and reading use the same
 * defaults.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EmptyElement;

import org.xml.sax.SAXException;

public class HVTOrderFlags extends EmptyElement {
	
	private static final long serialVersionUID = 1L;
	private boolean completeOrderData;
	/**
	 * Defaults to 100; an absent fetchLimit attribute is read back as the same value.
	 */
	private int fetchLimit = 100;
	private int fetchOffset;

	public boolean isCompleteOrderData() {
		return completeOrderData;
	}

	public void setCompleteOrderData(boolean completeOrderData) {
		this.completeOrderData = completeOrderData;
	}

	public int getFetchLimit() {
		return fetchLimit;
	}

	public void setFetchLimit(int fetchLimit) {
		this.fetchLimit = fetchLimit;
	}

	public int getFetchOffset() {
		return fetchOffset;
	}

	public void setFetchOffset(int fetchOffset) {
		this.fetchOffset = fetchOffset;
	}

	@Override
	public void addAttributes(EbicsPrintStream ps) {
		// The third argument is true only when the value differs from its default. For example, a
		// fetchLimit of 50 gives true and is written, while 100 gives false.
		ps.addAttribute("completeOrderData", Boolean.toString(completeOrderData), completeOrderData);
		ps.addAttribute("fetchLimit", Integer.toString(fetchLimit), fetchLimit != 100);
		ps.addAttribute("fetchOffset", Integer.toString(fetchOffset), fetchOffset != 0);
	}

	@Override
	protected void setAttributes(EbicsAttributes attributes) throws SAXException {
		// Each attribute falls back to the same default used when writing, so omitted attributes
		// round-trip to their original values.
		completeOrderData = attributes.getBoolean("completeOrderData", false);
		fetchLimit = attributes.getInt("fetchLimit", 100);
		fetchOffset = attributes.getInt("fetchOffset", 0);
	}

}
