/*
 * Represents one signed voucher and converts it between objects and XML. getVoucherRep parses a
 * voucher element, and toXML writes it back. sign and validateSig both work on getBodyXML, the
 * body rebuilt from the fields, so a voucher verifies only when its rebuilt text equals the text
 * that was signed. getDisplayUnits maps an asset to its base units through VPAssetConfig.
 */
package org.alrinex.spark;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * One voucher of the voucher publisher (VP): a quantity of an asset, in the asset's base units,
 * valid until its expiration, spendable with its token. The VP signs the body, which is every
 * element but the signature, in the order toXML() writes them.
 */
public final class XMLVoucher
{
    private String m_Issuer;
    private String m_Asset;
    private String m_Units;
    private double m_Quantity;
    private long m_Serial;
    private int m_Generation;
    /**
     * Serialized as milliseconds since the epoch.
     */
    private Date m_Expiration;
    private XMLToken m_Token;
    /**
     * Empty until sign runs or a parsed voucher supplies a signature.
     */
    private String m_Signature = "";

    public XMLVoucher(String issuer, String asset, String units, double quantity, long serial,
                      int generation, Date expiration, XMLToken token)
    {
        m_Issuer = issuer;
        m_Asset = asset;
        m_Units = units;
        m_Quantity = quantity;
        m_Serial = serial;
        m_Generation = generation;
        m_Expiration = expiration;
        m_Token = token;
    }

    /**
     * Parse a voucher element as toXML() writes it.
     */
    public static XMLVoucher getVoucherRep(Element vouchElt) throws DocumentException
    {
        if (vouchElt == null || !vouchElt.getName().equals("voucher"))
        {
            throw new DocumentException("Not a voucher element");
        }

        XMLVoucher voucher = null;

        try
        {
            // Every field but the signature is required. getField throws DocumentException for a
            // missing field, and XMLToken.getTokenRep throws for a missing or malformed token
            // element.
            voucher = new XMLVoucher(getField(vouchElt, "issuer"),
                                     getField(vouchElt, "asset"),
                                     getField(vouchElt, "units"),
                                     Double.parseDouble(getField(vouchElt, "quantity")),
                                     Long.parseLong(getField(vouchElt, "serial")),
                                     Integer.parseInt(getField(vouchElt, "generation")),
                                     new Date(Long.parseLong(getField(vouchElt, "expiration"))),
                                     XMLToken.getTokenRep(vouchElt.element("token"), false));
        } catch (NumberFormatException nfe)
        {
            // Unparsable numbers, including the expiration, become a DocumentException, so callers
            // handle a single exception type.
            throw new DocumentException("Voucher number field unreadable: " + nfe.getMessage());
        }

        String sig = vouchElt.elementTextTrim("signature");
        // A voucher without a signature element keeps an empty signature.
        voucher.m_Signature = (sig == null) ? "" : sig;
        return voucher;
    }

    private static String getField(Element vouchElt, String name) throws DocumentException
    {
        String text = vouchElt.elementTextTrim(name);

        if (text == null)
        {
            throw new DocumentException("Voucher lacks " + name);
        }

        return text;
    }

    private String getBodyXML()
    {
        // The quantity uses Double.toString, so 0.5 is written as 0.5 and 10000000 as 1.0E7. The
        // token, secret included, is part of the signed body.
        return "<issuer>" + m_Issuer + "</issuer><asset>" + m_Asset + "</asset><units>" + m_Units
               + "</units><quantity>" + m_Quantity + "</quantity><serial>" + m_Serial
               + "</serial><generation>" + m_Generation + "</generation><expiration>"
               + m_Expiration.getTime() + "</expiration>" + m_Token.toXML();
    }

    /**
     * Signs the body with the VP's private key.
     */
    public void sign(PrivateKey vpKey)
    {
        String sig = EncodingUtils.sign(getBodyXML(), vpKey);
        // A null from EncodingUtils.sign is stored as an empty signature, replacing any earlier
        // one.
        m_Signature = (sig == null) ? "" : sig;
    }

    public boolean validateSig(PublicKey vpKey)
    {
        return EncodingUtils.verify(getBodyXML(), m_Signature, vpKey);
    }

    public String toXML()
    {
        return "<voucher>" + getBodyXML() + "<signature>" + m_Signature + "</signature></voucher>";
    }

    /**
     * The units in which amounts of an asset are shown and stated.
     */
    public static String getDisplayUnits(String asset)
    {
        // With VPAssetConfig's table, "SBC" gives "BTC", and an asset not in the table, such as
        // "XYZ", comes back unchanged.
        return VPAssetConfig.getBaseUnits(asset);
    }

    public String getIssuer()
    {
        return m_Issuer;
    }

    public String getAsset()
    {
        return m_Asset;
    }

    public String getUnits()
    {
        return m_Units;
    }

    public double getQuantity()
    {
        return m_Quantity;
    }

    public long getSerialNumber()
    {
        return m_Serial;
    }

    public int getGeneration()
    {
        return m_Generation;
    }

    /**
     * Returns the stored Date itself, so any change a caller makes to it changes this voucher's
     * expiration.
     */
    public Date getExpiration()
    {
        return m_Expiration;
    }

    public XMLToken getToken()
    {
        return m_Token;
    }
}
