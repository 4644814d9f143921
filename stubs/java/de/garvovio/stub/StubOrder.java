/*
 * Stand-in for a real EBICS bank server, for the tests and the example only (not part of the
 * library). An order the bank received: its type, ID, plain content and who signed it.
 */
package de.garvovio.stub;

import de.garvovio.ebics.schema.h003.FileFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StubOrder {
	final String orderType;
	/** FUL: the file format of its order params; null for other orders */
	final FileFormat fileFormat;
	final String orderId;
	final String partnerId;
	final String userId;
	final String orderAttribute;
	final byte[] content;
	final Date received = new Date();
	/** partnerId/userId of every signer whose signature the bank verified */
	final List<String> signers = new ArrayList<String>();

	StubOrder(String orderType, FileFormat fileFormat, String orderId, String partnerId, String userId,
		String orderAttribute, byte[] content) {
		this.orderType = orderType;
		this.fileFormat = fileFormat;
		this.orderId = orderId;
		this.partnerId = partnerId;
		this.userId = userId;
		this.orderAttribute = orderAttribute;
		this.content = content;
	}

	public String getOrderType() { return orderType; }

	/** Where the bank keeps it: an FUL under its full order type (see StubCustomerOrders) */
	String key() {
		return StubCustomerOrders.orderKey(orderType, fileFormat);
	}

	public String getOrderId() { return orderId; }

	/** The partner and user who sent the order */
	public String getPartnerId() { return partnerId; }

	public String getUserId() { return userId; }

	public String getOrderAttribute() { return orderAttribute; }

	public byte[] getContent() { return content; }

	public Date getReceived() { return received; }

	public List<String> getSigners() { return signers; }
}
