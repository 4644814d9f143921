/*
 * Gives the H3K order data type a concrete root element. name() and namespace() report the element
 * name H3KRequestOrderData and the H004 namespace. Both constructors pass straight through to the
 * parent type: one takes the three certificate infos plus the partner and user IDs, the other
 * takes nothing.
 */
package de.garvovio.ebics.schema.h004;

import de.garvovio.ebics.schema.types.PartnerID;
import de.garvovio.ebics.schema.types.UserID;

public class H3KRequestOrderData extends H3KRequestOrderDataType {

    private static final long serialVersionUID = 1L;
    public static final String URI = "urn:org:ebics:H004";
    public static final String NAME = "H3KRequestOrderData";
    
    @Override
    public String name() {
        return NAME;
    }
    
    @Override
    public String namespace() {
        return URI;
    }

    public H3KRequestOrderData(SignatureCertificateInfoType signatureCertificateInfoType,
            AuthenticationCertificateInfoType authenticationCertificateInfoType,
            EncryptionCertificateInfoType encryptionCertificateInfoType, PartnerID partnerID,
            UserID userID) {
        super(signatureCertificateInfoType, authenticationCertificateInfoType, encryptionCertificateInfoType,
                partnerID, userID);
    }

    public H3KRequestOrderData() {
        super();
    }

}
