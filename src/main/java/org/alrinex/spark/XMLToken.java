package org.alrinex.spark;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * The secret of one voucher, as the voucher publisher issued it. Presenting it spends the voucher,
 * so a spent token is kept in the SpentTokenCache until the publisher confirms it purged.
 * Two tokens are equal when serial number and secret are.
 */
public final class XMLToken
{
    private long m_Serial;
    private String m_Secret;

    public XMLToken(long serial, String secret)
    {
        m_Serial = serial;
        m_Secret = secret;
    }

    /**
     * Parse a token from its text. When strict, the text must be exactly what toXML() writes.
     */
    public static XMLToken getTokenRep(String tokenXML, boolean strict) throws DocumentException
    {
        Element tokElt = EncodingUtils.buildElement(tokenXML);

        if (tokElt == null)
        {
            throw new DocumentException("Token does not parse: " + tokenXML);
        }

        XMLToken token = getTokenRep(tokElt, false);

        if (strict && !token.toXML().equals(tokenXML))
        {
            throw new DocumentException("Token not in its canonical form: " + tokenXML);
        }

        return token;
    }

    /**
     * Parse a token from a token element. Its text form is checked by the other getTokenRep when
     * strict; every caller of this one passes false.
     */
    public static XMLToken getTokenRep(Element tokenElt, boolean strict) throws DocumentException
    {
        if (tokenElt == null || !tokenElt.getName().equals("token"))
        {
            throw new DocumentException("Not a token element");
        }

        String serial = tokenElt.elementTextTrim("serial");
        String secret = tokenElt.elementTextTrim("secret");

        if (serial == null || secret == null || secret.isEmpty())
        {
            throw new DocumentException("Token lacks serial or secret: " + tokenElt.asXML());
        }

        XMLToken token = null;

        try
        {
            token = new XMLToken(Long.parseLong(serial), secret);
        } catch (NumberFormatException nfe)
        {
            throw new DocumentException("Token serial not a number: " + serial);
        }

        return token;
    }

    public String toXML()
    {
        return "<token><serial>" + m_Serial + "</serial><secret>" + m_Secret + "</secret></token>";
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof XMLToken))
        {
            return false;
        }

        XMLToken tok = (XMLToken) other;
        return m_Serial == tok.m_Serial && m_Secret.equals(tok.m_Secret);
    }

    @Override
    public int hashCode()
    {
        return (int) (m_Serial ^ (m_Serial >>> 32)) * 31 + m_Secret.hashCode();
    }
}
