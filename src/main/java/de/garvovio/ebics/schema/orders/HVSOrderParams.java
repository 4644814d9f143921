/*
 * Takes the order parameters of an HVS request from HVDOrderParams, with the same fields, child
 * order and parsing, and adds nothing of its own.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.PartnerID;

public class HVSOrderParams extends HVDOrderParams {

	private static final long serialVersionUID = 1L;
	
	public HVSOrderParams() {
	}

	public HVSOrderParams(PartnerID partnerID, OrderType orderType, OrderID orderID) {
		super(partnerID, orderType, orderID);
	}
	
}
