/*
 * Holds a product name as element text, with a language code and an optional institute ID carried
 * as XML attributes. It is filled by the constructor, or during parsing by setAttributes and
 * endElement, and addAttributes writes it back: Language always, InstituteID only when set.
 */
package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.EbicsAttributes;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.ebics.schema.ElementParser;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.Locale;

import org.xml.sax.SAXException;

public class Product extends SimpleStringElement {
    private static final long serialVersionUID = 1L;
    
    private String language;
    private String instituteID;
    
    /**
     * 
     * @param language can be null
     * @param instituteID may be null
     */
    public Product(final String name, final Locale language, final String instituteID) {
        super(name);
        // A null locale falls back to the JVM default, and only the language part is kept, so
        // Locale.GERMANY is stored as "de".
        if (language == null)
            this.language = Locale.getDefault().getLanguage();
        else
            this.language = language.getLanguage();
        this.instituteID = instituteID;
    }

    public Product() {
    }

    public Locale getLocale() {
        // Lowercasing lets a parsed attribute such as "DE" give the same locale as "de".
        return new Locale(this.language.toLowerCase());
    }

    public String getInstituteID() {
        return this.instituteID;
    }

    @Override
    public void setAttributes(final EbicsAttributes attributes)
            throws SAXException {
        this.language = attributes.getMandatoryValue("Language");
        this.instituteID = attributes.getValue("InstituteID");
    }

    @Override
    public void addAttributes(final EbicsPrintStream ps) {
        if (this.instituteID != null)
            ps.addAttribute("InstituteID", this.instituteID);
        ps.addAttribute("Language", this.language);
    }

    @Override
    protected void endElement(final ElementParser parser) throws SAXException {
        // The text is the parser's getReplaced result; the cast throws ClassCastException unless
        // the parser is a StringParser.
        this.value = ((StringParser) parser).getReplaced();
    }

}
