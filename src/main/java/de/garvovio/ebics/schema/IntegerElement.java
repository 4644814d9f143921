package de.garvovio.ebics.schema;

import org.xml.sax.SAXException;

/**
 * This class represents the (usually trivial) case if an element only consists of an integer value.
 */
public class IntegerElement extends EbicsElement {

    private static final long serialVersionUID = 1L;
    protected long value;

    public IntegerElement() {
    }

    public IntegerElement(long value) {
        this.value = value;
    }
    
    public int intValue() {
        // Keeps only the low 32 bits of the value; byteValue likewise keeps the low 8.
        return (int) value;
    }
    
    public byte byteValue() {
        return (byte) value;
    }
    
    public long longValue() {
        return value;
    }
    
    /**
     * 
     * @return numeric string representation of this value
     */
    @Override
    public String toString() {
        return Long.toString(value);
    }
    
    @Override
    public void printValue(EbicsPrintStream ps) {
        ps.print(Long.toString(value));
    }

    @Override
    public ElementParser createParser() {
        return new Parser(this);
    }
    
    private static class Parser extends EbicsElement.Parser {
        private char sign = ' ';
        private long value = 0;
        private boolean digits = false;
        
        public Parser(IntegerElement element) {
            super(element);
        }
        
        @Override
        protected void characters(char[] ch, int start, int length) throws SAXException {
            // length becomes the end index of the chunk.
            length += start;
            for (int i = start; i < length; i++) {
                char c = ch[i];
                // Text may arrive in several chunks. sign, value and digits persist across calls,
                // so split text still parses. Whitespace is skipped wherever it appears.
                if (Character.isWhitespace(c))
                    continue;
                // A sign is accepted only before the first digit. A digit fixes the sign to '+',
                // so any later sign character is rejected.
                if (c == '+' && sign == ' ')
                    sign = '+';
                else if (c == '-' && sign == ' ')
                    sign = '-';
                else if (c >= '0' && c <= '9') {
                    if (value > (Long.MAX_VALUE - (c-'0')) / 10)
                        throw new SAXException("Number too large");
                    value = value*10 + (c-'0');
                    digits = true;
                    if (sign == ' ')
                        sign = '+'; // value now must be positive
                } else
                   throw new SAXException("Unexpected character "+c);
            }
        }
        
        protected final long getValue() throws SAXException {
            // Example: " -42 " yields -42, while "+" or whitespace alone throws.
            if (!digits)
                throw new SAXException("No number found");
            return value * (sign=='+'?1:-1);
        }

        @Override
        public EbicsElement endElement() throws SAXException {
            ((IntegerElement)toReturn).value = getValue();
            toReturn.endElement(this);
            return toReturn;
        }
    }

    /**
     * Checks that the value of this element is greater or equals than minInclusive
     * @param minInclusive
     * @throws SAXException if numbers do not match
     */
    protected void checkMinInclusive(long minInclusive) throws SAXException {
        if (value < minInclusive)
            throw new SAXException(value+" less than minimum value "+minInclusive);
    }
    
    /**
     * Checks that the value of this element is less or equals than maxInclusive
     * @param maxInclusive
     * @throws SAXException if numbers do not match
     */
    protected void checkMaxInclusive(long maxInclusive) throws SAXException {
        if (value > maxInclusive)
            throw new SAXException(value+" greater than maximum value "+maxInclusive);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IntegerElement))
            return false;
        return ((IntegerElement)obj).value == value;
    }
    
    @Override
    public int hashCode() {
        // Consistent with equals, since both use only value.
        return (int) value;
    }
}
