/*
 * Models the static request header: a HostID followed by either a TransactionID or the fields that
 * open a new transaction. Static keeps the host ID and a MyChoice holding whichever branch is
 * present, and its getters throw InvalidRequestException when the wanted branch is absent. When
 * parsing, Static.createChild creates HostID and the choice, MyChoice picks its branch by element
 * name, and Initialisation builds each field by position. printValue writes the same elements back
 * in that order.
 */
package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.ChoiceElement;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SequenceElement;
import de.garvovio.ebics.schema.response.InvalidRequestException;
import de.garvovio.ebics.schema.types.HostID;
import de.garvovio.ebics.schema.types.Nonce;
import de.garvovio.ebics.schema.types.NumSegments;
import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.SecurityMedium;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.ebics.schema.types.TransactionID;
import de.garvovio.ebics.schema.types.UserID;

import org.xml.sax.SAXException;

public class Static extends EbicsElement {
    private static final long serialVersionUID = 1L;

    private HostID hostID;

    private MyChoice choice;

    public Static() {
    }

    public Static(final HostID hostID, final Initialisation ini) {
        this.hostID = hostID;
        // The constructor chosen fixes the branch: an object built from an Initialisation makes
        // getTransactionID throw, and the TransactionID constructor below does the reverse for
        // getInitialisation.
        choice = new MyChoice(ini);
    }

    public Static(final HostID hostID, final TransactionID transactionID) {
        this.hostID = hostID;
        choice = new MyChoice(transactionID);
    }

    @Override
    public void printValue(final EbicsPrintStream eps) {
        hostID.printOut("HostID", eps);
        choice.printValue(eps);
    }

    public HostID getHostID() {
        return hostID;
    }

    public MyChoice getChoice() {
        return choice;
    }

    /**
     * Turns an absent branch into InvalidRequestException, so callers that need the initialisation
     * fields skip their own null check.
     */
    public Initialisation getInitialisation() throws InvalidRequestException {
        final Initialisation toReturn = choice.getInitialisation();
        if (toReturn == null)
            throw new InvalidRequestException();
        return toReturn;
    }

    public TransactionID getTransactionID() throws InvalidRequestException {
        final TransactionID toReturn = choice.getTransactionID();
        if (toReturn == null)
            throw new InvalidRequestException();
        return toReturn;
    }

    @Override
    protected EbicsElement createChild(final ElementParser parser,
            final String uri, final String localName, final String qName)
            throws SAXException {
        // HostID is accepted only at position 0, and any later accepted name starts the choice at
        // position 1. TransactionID, Nonce and PartnerID are the names that can open a branch, and
        // MyChoice.createChild tells them apart by the same names.
        if (parser.isParentUri(uri)) {
            if (parser.allowChild(0) && localName.equals("HostID"))
                return hostID = new HostID();
            else if (!parser.allowChild(1))
                return null;

            else if (localName.equals("TransactionID")
                    || localName.equals("Nonce")
                    || localName.equals("PartnerID"))
                return choice = new MyChoice();
        }
        return null;
    }

    @Override
    public void endElement(final ElementParser parser) throws SAXException {
        // Passes 1, the position of the choice, which printValue writes unconditionally after
        // HostID.
        parser.checkLastMandatory(1);
    }

    /**
     * Holds one of TransactionID or Initialisation, looked up by class through get; the outer
     * Static getters treat a null result as the branch being absent.
     */
    public static class MyChoice extends ChoiceElement {
        private static final long serialVersionUID = 1L;

        private MyChoice() {
            super();
        }

        public MyChoice(final Initialisation ini) {
            // The Initialisation is stored without an element name, unlike TransactionID, matching
            // how its children such as Nonce and PartnerID appear at the same level as HostID in
            // Static.createChild.
            super(null, ini);
        }

        public MyChoice(final TransactionID t) {
            super("TransactionID", t);
        }

        public Initialisation getInitialisation() {
            return get(Initialisation.class);
        }

        public TransactionID getTransactionID() {
            return get(TransactionID.class);
        }

        @Override
        protected EbicsElement createChild(final ElementParser parser,
                final String uri, final String localName, final String qName)
                throws SAXException {
            // Nonce or PartnerID opens an Initialisation, Nonce being its first field and
            // PartnerID its third; Timestamp and the later fields cannot open it.
            if (parser.isParentUri(uri) && parser.allowChild(0))
                if (localName.equals("TransactionID"))
                    return setElement(localName, new TransactionID());
                else if (localName.equals("Nonce")
                        || localName.equals("PartnerID"))
                    return setElement(null, new Initialisation());
            return null;
        }

    }

    /**
     * Holds the fields of a new transaction; the positions used in createChild match the order
     * printValue writes them, from Nonce at 0 to NumSegments at 9.
     */
    public static class Initialisation extends SequenceElement {
        private static final long serialVersionUID = 1L;
        private Nonce nonce;
        private TimeStamp timeStamp;
        private PartnerID partnerID;
        private UserID userID;
        private UserID systemID;
        private Product product;
        private OrderDetails orderDetails;
        private SecurityMedium securityMedium;
        private BankPubKeyDigests bankPubKeyDigests;
        private NumSegments numSegments;

        public Initialisation() {
        }

        /**
         * BankPubKeyDigests and NumSegments are not constructor arguments; set them through their
         * setters before printing when they are needed.
         */
        public Initialisation(final Nonce nonce, final TimeStamp timeStamp,
                final PartnerID partnerID, final UserID userID,
                final UserID systemID, Product product,
                final OrderDetails orderDetails,
                final SecurityMedium securityMedium) {
            this.nonce = nonce;
            this.timeStamp = timeStamp;
            this.partnerID = partnerID;
            this.userID = userID;
            this.systemID = systemID;
            this.product = product;
            this.orderDetails = orderDetails;
            this.securityMedium = securityMedium;
        }

        public Nonce getNonce() {
            return nonce;
        }

        public TimeStamp getTimeStamp() {
            return timeStamp;
        }

        public PartnerID getPartnerID() {
            return partnerID;
        }

        public OrderDetails getOrderDetails() {
            return orderDetails;
        }

        /**
         * Unlike the plain getters, these two optional fields throw InvalidRequestException when
         * unset instead of returning null.
         */
        public BankPubKeyDigests getBankPubKeyDigests()
                throws InvalidRequestException {
            if (bankPubKeyDigests == null)
                throw new InvalidRequestException();
            return bankPubKeyDigests;
        }

        public void setBankPubKeyDigests(
                final BankPubKeyDigests bankPubKeyDigests) {
            this.bankPubKeyDigests = bankPubKeyDigests;
        }

        public Product getProduct() {
            return product;
        }

        public SecurityMedium getSecurityMedium() {
            return securityMedium;
        }

        public UserID getSystemID() {
            return systemID;
        }

        public UserID getUserID() {
            return userID;
        }

        public NumSegments getNumSegments() throws InvalidRequestException {
            if (numSegments == null)
                throw new InvalidRequestException();
            return numSegments;
        }

        public void setNumSegments(final NumSegments numSegments) {
            this.numSegments = numSegments;
        }

        @Override
        public void printValue(final EbicsPrintStream ps) {
            // Nonce, Timestamp, PartnerID, UserID, OrderDetails and SecurityMedium are printed
            // without null checks, so they must be set first; the other four are skipped when
            // null.
            nonce.printOut("Nonce", ps);
            timeStamp.printOut("Timestamp", ps);
            partnerID.printOut("PartnerID", ps);
            userID.printOut("UserID", ps);
            if (systemID != null)
                systemID.printOut("SystemID", ps);
            if (product != null)
                product.printOut("Product", ps);
            orderDetails.printOut("OrderDetails", ps);
            if (bankPubKeyDigests != null)
                bankPubKeyDigests.printOut("BankPubKeyDigests", ps);
            securityMedium.printOut("SecurityMedium", ps);
            if (numSegments != null)
                numSegments.printOut("NumSegments", ps);
        }

        @Override
        protected EbicsElement createChild(final ElementParser parser,
                final String uri, final String localName, final String qName)
                throws SAXException {
            // Each name is accepted only at its own position. For Product, OrderDetails and
            // SecurityMedium, allowChild also gets the nearest earlier field that printValue
            // writes unconditionally: UserID at 3 for the first two, and OrderDetails at 6 for
            // SecurityMedium.
            if (parser.isParentUri(uri))
                if ("Nonce".equals(localName) && parser.allowChild(0))
                    return nonce = new Nonce();
                else if ("Timestamp".equals(localName) && parser.allowChild(1))
                    return timeStamp = new TimeStamp();
                else if ("PartnerID".equals(localName) && parser.allowChild(2))
                    return partnerID = new PartnerID();
                else if ("UserID".equals(localName) && parser.allowChild(3))
                    return userID = new UserID();
                else if ("SystemID".equals(localName) && parser.allowChild(4))
                    return systemID = new UserID();
                else if ("Product".equals(localName) && parser.allowChild(3, 5))
                    return product = new Product();
                else if ("OrderDetails".equals(localName)
                        && parser.allowChild(3, 6))
                    return orderDetails = new OrderDetails();
                else if ("BankPubKeyDigests".equals(localName)
                        && parser.allowChild(7))
                    return bankPubKeyDigests = new BankPubKeyDigests();
                else if ("SecurityMedium".equals(localName)
                        && parser.allowChild(6, 8))
                    return securityMedium = new SecurityMedium();
                else if ("NumSegments".equals(localName)
                        && parser.allowChild(9))
                    return numSegments = new NumSegments();
            return null;
        }

        @Override
        public void endElement(final ElementParser parser) throws SAXException {
            // 8 is SecurityMedium, the last field printValue writes without a null check;
            // NumSegments at 9 is optional.
            parser.checkLastMandatory(8);
        }

    }
}
