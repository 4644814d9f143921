/*
 * Models one order-info element that can be both written out as XML and rebuilt from it during SAX
 * parsing. printValue writes the children in a fixed order: OrderFormat, the AccountInfo list,
 * ExecutionDate, Amount and the Description list. createChild mirrors that order on input: single
 * children are stored in fields, repeated ones are appended to the live lists, and anything
 * unrecognised yields null. The nested MyAmount carries optional isCredit and Currency attributes.
 * The nested MyDescription needs a Type attribute that names a DescriptionType constant.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.types.AmountValue;
import de.garvovio.ebics.schema.types.AttributedAccount;
import de.garvovio.ebics.schema.types.OrderFormat;
import de.garvovio.ebics.schema.types.XMLDate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.xml.sax.SAXException;

public class HVTOrderInfo extends EbicsElement {

	private static final long serialVersionUID = 1L;
	private OrderFormat orderFormat;
	/**
	 * Final and handed out live by getAccountInfos, so callers building an instance add accounts
	 * straight into this list; parsing appends to it in document order.
	 */
	private final List<AttributedAccount> accountInfos = new ArrayList<AttributedAccount>(2);
	private XMLDate executionDate;
	private MyAmount amount;
	/**
	 * Same live-list rule as accountInfos, filled by callers or by parsed Description elements.
	 */
	private final List<MyDescription> descriptions = new ArrayList<MyDescription>();

	public HVTOrderInfo() {}

	/**
	 * Only the amount is set here; the other fields stay null and both lists start empty.
	 */
	public HVTOrderInfo(final MyAmount amount) {
		this.amount = amount;
	}

	public OrderFormat getOrderFormat() {
		return orderFormat;
	}

	public void setOrderFormat(final OrderFormat orderFormat) {
		this.orderFormat = orderFormat;
	}

	public XMLDate getExecutionDate() {
		return executionDate;
	}

	public void setExecutionDate(final XMLDate executionDate) {
		this.executionDate = executionDate;
	}

	public List<MyDescription> getDescriptions() {
		return descriptions;
	}

	public List<AttributedAccount> getAccountInfos() {
		return accountInfos;
	}

	public MyAmount getAmount() {
		return amount;
	}

	/**
	 * The order of these calls fixes the child element order in the output, and null fields are
	 * passed to printOut unchanged.
	 */
	@Override
	public void printValue(final EbicsPrintStream ps) {
		ps.printOut("OrderFormat", orderFormat);
		ps.printOut("AccountInfo", accountInfos);
		ps.printOut("ExecutionDate", executionDate);
		ps.printOut("Amount", amount);
		ps.printOut("Description", descriptions);
	}

	@Override
	protected EbicsElement createChild(final ElementParser parser, final String uri, final String localName,
			final String name) throws SAXException {
		// Elements from any other namespace fall through to the null return.
		if (parser.isParentUri(uri)) {
			if ("OrderFormat".equals(localName) && parser.allowChild(0))
				return orderFormat = new OrderFormat();
			else if ("AccountInfo".equals(localName) &&
					(parser.allowChild(-1, 1) || parser.allowChild(2) || parser.allowChild(3))) {
				// Each AccountInfo occurrence gets a fresh object appended to the list, so
				// repeated elements keep their order; it is accepted when any of the three
				// allowChild checks passes.
				final AttributedAccount toReturn = new AttributedAccount();
				this.accountInfos.add(toReturn);
				return toReturn;
			} else if ("ExecutionDate".equals(localName) && parser.allowChild(2, 4))
				return executionDate = new XMLDate();
			else if ("Amount".equals(localName) && parser.allowChild(2, 5))
				return amount = new MyAmount();
			else if ("Description".equals(localName) &&
					(parser.allowChild(6) || parser.allowChild(7) || parser.allowChild(8) || parser.allowChild(9))) {
				// Accepted under any of four allowChild checks; each occurrence becomes a new list
				// entry.
				final MyDescription toReturn = new MyDescription();
				this.descriptions.add(toReturn);
				return toReturn;
			}
		}
		return null;
	}

	@Override
	protected void endElement(final ElementParser parser) throws SAXException {
		// Run when the element closes, handing the parser index 5 for its final check.
		parser.checkLastMandatory(5);
	}

	/**
	 * Amount value plus two optional attributes; the private no-arg constructor lets only the
	 * parser in the outer class create an empty instance.
	 */
	public static class MyAmount extends AmountValue {

		private static final long serialVersionUID = 1L;
		private Boolean credit;
		private Currency currency;

		private MyAmount() {}

		public MyAmount(final BigDecimal value) {
			super(value);
		}

		public Boolean getCredit() {
			return credit;
		}

		public void setCredit(final Boolean credit) {
			this.credit = credit;
		}

		public Currency getCurrency() {
			return currency;
		}

		public void setCurrency(final Currency currency) {
			this.currency = currency;
		}

		@Override
		public void addAttributes(final EbicsPrintStream ps) {
			// Each attribute is written only when set, so a null credit flag or currency leaves it
			// out of the output.
			if (credit != null)
				ps.addAttribute("isCredit", credit.toString());
			if (currency != null)
				ps.addAttribute("Currency", currency.toString());
		}

		@Override
		protected void setAttributes(final EbicsAttributes attributes) throws SAXException {
			// Boolean.valueOf gives true only for "true" in any letter case, so for example "yes"
			// or "1" become false rather than an error.
			String s = attributes.getValue("isCredit");
			if (s != null)
				credit = Boolean.valueOf(s);
			// An unknown currency code makes Currency.getInstance throw IllegalArgumentException,
			// which is not turned into a SAXException here.
			s = attributes.getValue("Currency");
			if (s != null)
				currency = Currency.getInstance(s);
		}

	}

	/**
	 * Constant names are the exact Type attribute text, matched case-sensitively on both input and
	 * output.
	 */
	public enum DescriptionType { Purpose, Details, Comment }

	public static class MyDescription extends SimpleStringElement {

		private static final long serialVersionUID = 1L;
		private DescriptionType type;

		private MyDescription() {}

		public MyDescription(final String value, final DescriptionType type) {
			super(value);
			this.type = type;
		}

		public DescriptionType getType() {
			return type;
		}

		@Override
		public void addAttributes(final EbicsPrintStream ps) {
			// type.name() throws NullPointerException if the public constructor was given a null
			// type.
			ps.addAttribute("Type", type.name());
		}

		@Override
		protected void setAttributes(final EbicsAttributes attributes) throws SAXException {
			final String s = attributes.getMandatoryValue("Type");
			try {
				// valueOf is case-sensitive, so "Purpose" parses but "purpose" ends up in the
				// SAXException below.
				type = DescriptionType.valueOf(s);
			} catch (final IllegalArgumentException iae) {
				throw new SAXException("Unknown description type " + s);
			}
		}
	}

}
