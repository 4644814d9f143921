/*
 * Holds the payload of a request: optional encryption info, signature data and order data, each
 * payload kept as deflate-compressed bytes in a Base64 element. Constructors and setSignatureData
 * compress the content. encrypt then replaces both payloads with their encrypted form under one
 * transaction key and records that key in dataEncryption. decrypt reverses this and clears
 * dataEncryption. Parsing goes the other way: createChild fills the fields from XML, and parse or
 * getSignatureData inflate the stored bytes and pass them to an element parser. Inflating expects
 * compressed bytes, so encrypted data must be decrypted first.
 */
package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.Base64Element;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.EbicsRootElement;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.orders.UserSignatureData;
import de.garvovio.ebics.schema.response.InvalidRequestException;
import de.garvovio.ebics.schema.types.DataEncryption;
import de.garvovio.ebics.schema.types.EncryptionPubKeyDigest;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureData;
import de.garvovio.ebics.security.EncryptionHandler;
import de.garvovio.io.Streams;
import de.garvovio.zkasecurity.E001PublicKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.interfaces.RSAPublicKey;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.SecretKey;

import org.xml.sax.SAXException;

public class DataTransfer extends EbicsElement
{
    private static final long serialVersionUID = 1L;

    /**
     * Non-null exactly while the payloads are encrypted; encrypt's early return, isEncrypted,
     * getDataEncryption and printValue all depend on it.
     */
    DataEncryption dataEncryption;

    SignatureData signatureData;

    /**
     * Normally deflate-compressed bytes, encrypted after encrypt; setRawOrderData stores bytes as
     * given, so the content is whatever the caller supplies.
     */
    Base64Element orderData;

    public DataTransfer()
    {

    }

    /**
     * Serializes the element through EbicsPrintStream into a deflater and keeps the compressed
     * bytes as order data; an IOException becomes an unchecked RuntimeException.
     */
    public DataTransfer(EbicsRootElement orderData)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DeflaterOutputStream gos = new DeflaterOutputStream(bos);
            EbicsPrintStream eps = new EbicsPrintStream(gos);
            eps.printOut(orderData);
            this.orderData = new Base64Element(bos.toByteArray());
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
        this.dataEncryption = null;
    }

    public DataTransfer(byte[] orderData)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DeflaterOutputStream gos = new DeflaterOutputStream(bos);
            gos.write(orderData);
            // Closing finishes the deflater and writes its final block into bos; without it
            // toByteArray would return an incomplete compressed stream.
            gos.close();
            this.orderData = new Base64Element(bos.toByteArray());
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }

        this.dataEncryption = null;
    }

    /**
     * Compresses the serialized signature element the same way the element constructor compresses
     * order data; any earlier signature data is replaced.
     */
    public void setSignatureData(UserSignatureData usd)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DeflaterOutputStream gos = new DeflaterOutputStream(bos);
            EbicsPrintStream eps = new EbicsPrintStream(gos);
            eps.printOut(usd);
            this.signatureData = new SignatureData(bos.toByteArray());
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * The parser depends on the protocol version; with no signature data the helper throws a
     * SAXException "Element missing".
     */
    public UserSignatureData getSignatureData(ProtocolVersion protocolVersion) throws SAXException
    {
        return (UserSignatureData) parse(UserSignatureData.createParser(protocolVersion), this.signatureData);
    }

    /**
     * Returns null when there is no signature, otherwise a stream that inflates the stored bytes
     * on read.
     */
    public InputStream getSignatureStream()
    {
        if (this.signatureData == null)
            return null;
        return new InflaterInputStream(new ByteArrayInputStream(this.signatureData.getValue()));
    }

    public void encrypt(EncryptionHandler handler, RSAPublicKey pubKey, byte[] keyDigest, SecretKey key)
    {
        try
        {
            // A second call returns without change, so the payloads are never encrypted twice.
            if (this.dataEncryption != null)
                return;

            // The public key digest is computed from pubKey only when the caller supplies none;
            // likewise a new secret key is created only when key is null.
            if (keyDigest == null)
                keyDigest = handler.getHash(pubKey);

            if (key == null)
                key = handler.createSecretKey();

            EncryptionPubKeyDigest pubKeyDigest = handler.createPubKeyDigest(keyDigest);
            // The transaction key is the secret key's encoded bytes encrypted with the RSA public
            // key, so the receiver needs the matching private key to recover it.
            Base64Element transactionKey = new Base64Element(E001PublicKey.encrypt(pubKey, key.getEncoded()));
            this.dataEncryption = new DataEncryption(pubKeyDigest, transactionKey);

            if (this.orderData != null)
            {
                // Presized to the input length plus 32 bytes of headroom, since the encrypted
                // output may be longer than the input.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(this.orderData.getValue().length + 32);
                OutputStream os = handler.encryptContent(key, bos);
                os.write(this.orderData.getValue());
                // Bytes are taken only after close, so any output still buffered in the encrypting
                // stream is included.
                os.close();
                this.orderData = new Base64Element(bos.toByteArray());
            }
            if (this.signatureData != null)
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(this.signatureData.getValue().length + 32);
                OutputStream os = handler.encryptContent(key, bos);
                os.write(this.signatureData.getValue());
                os.close();
                this.signatureData = new SignatureData(bos.toByteArray());
            }
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Decrypts both payloads with the same key, leaving them compressed, then clears
     * dataEncryption so isEncrypted returns false; it does not check that the data was encrypted.
     */
    public void decrypt(EncryptionHandler handler, SecretKey key) throws SAXException
    {
        try
        {
            if (this.orderData != null)
            {
                ByteArrayInputStream src = new ByteArrayInputStream(this.orderData.getValue());
                ByteArrayOutputStream bos = new ByteArrayOutputStream(this.orderData.getValue().length);
                Streams.copy(handler.decryptContent(key, src), bos);
                this.orderData = new Base64Element(bos.toByteArray());
            }
            if (this.signatureData != null)
            {
                ByteArrayInputStream src = new ByteArrayInputStream(this.signatureData.getValue());
                ByteArrayOutputStream bos = new ByteArrayOutputStream(this.signatureData.getValue().length);
                Streams.copy(handler.decryptContent(key, src), bos);
                this.signatureData = new SignatureData(bos.toByteArray());
            }
            this.dataEncryption = null;
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
    }

    public boolean hasOrderData()
    {
        return this.orderData != null;
    }

    /**
     * Requires order data to be present (see hasOrderData); the stream inflates the stored bytes,
     * so they must already be decrypted.
     */
    public InputStream getOrderData() throws InvalidRequestException
    {
        return new InflaterInputStream(new ByteArrayInputStream(this.orderData.getValue()));
    }

    /**
     * Returns the stored bytes as they are, without inflating or decrypting.
     */
    public byte[] getRawOrderData()
    {
        return this.orderData != null ? this.orderData.getValue() : null;
    }

    public void setRawOrderData(byte[] content)
    {
        this.orderData = content != null ? new Base64Element(content) : null;
    }

    /**
     * Children are written in the order DataEncryptionInfo, SignatureData, OrderData, the same
     * order as the indices createChild passes to allowChild.
     */
    @Override
    public void printValue(EbicsPrintStream ps)
    {
        if (this.dataEncryption != null)
            this.dataEncryption.printOut("DataEncryptionInfo", ps);
        if (this.signatureData != null)
            this.signatureData.printOut("SignatureData", ps);
        if (this.orderData != null)
            this.orderData.printOut("OrderData", ps);
    }

    public EbicsElement parse(ElementParser elementParser) throws SAXException
    {
        return parse(elementParser, this.orderData);
    }

    /**
     * Common path for order data and signature data: inflate the stored bytes and run the given
     * parser over the result.
     */
    private EbicsElement parse(ElementParser elementParser, Base64Element xmlData) throws SAXException
    {
        if (xmlData == null)
            throw new SAXException("Element missing");

        try
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(xmlData.getValue());
            InflaterInputStream is = new InflaterInputStream(bis);
            return EbicsHandler.parse(is, elementParser);
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
    }

    @Override
    public EbicsElement createChild(ElementParser parser, String uri, String localName, String qName)
            throws SAXException
    {
        // Only elements in the parent's namespace are accepted; each assignment both stores the
        // new child and returns it for the parser to fill.
        if (parser.isParentUri(uri))
        {
            if (localName.equals("DataEncryptionInfo")
                    && parser.allowChild(0))
                return this.dataEncryption = new DataEncryption();
            if (localName.equals("SignatureData")
                    && parser.allowChild(-1, 1))
                return this.signatureData = new SignatureData();
            if ("OrderData".equals(localName)
                    && parser.allowChild(-1, 2))
                return this.orderData = new Base64Element();
        }
        return null;
    }

    @Override
    public void endElement(ElementParser parser) throws SAXException
    {
        parser.checkLastMandatory(1);
    }

    /**
     * Unlike isEncrypted, this treats missing encryption info as an error and throws.
     */
    public DataEncryption getDataEncryption() throws SAXException
    {
        if (this.dataEncryption == null)
            throw new SAXException("Not encrypted");
        return this.dataEncryption;
    }

    public boolean isEncrypted()
    {
        return this.dataEncryption != null;
    }

}
