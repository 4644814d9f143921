package de.garvovio.ebics.client;

/** Customer (partner) view from client-side, keeping the order IDs */
public interface EbicsPartner
{
	EbicsBank getBank();
	String getPartnerID();

	/** Next unique order ID of this partner */
	String nextOrderID(String orderType);
}
