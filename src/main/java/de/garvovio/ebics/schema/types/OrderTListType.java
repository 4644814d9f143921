/*
 * List element of OrderType items. createElement is the factory the inherited list handling calls
 * for each new item, and the list constructor supplies items for writing.
 */
package de.garvovio.ebics.schema.types;

import de.garvovio.ebics.schema.ListElement;
import de.garvovio.ebics.schema.request.OrderType;

import java.util.List;

/**
 * Blank-separated list of order types, e.g. "FDL HVU".
 */
public class OrderTListType extends ListElement<OrderType> {

	private static final long serialVersionUID = 1L;

	public OrderTListType() {
	}

	public OrderTListType(List<OrderType> list) {
		super(list);
	}

	@Override
	protected OrderType createElement() {
		return new OrderType();
	}
}
