/*
 * Represents a signed payment receipt and converts it between objects and XML. getConfirmRep
 * parses receipt text into an instance, and toXML writes it back. sign and validateSig both work
 * on the body text that getBodyXML rebuilds from the fields, so a signature verifies only if that
 * rebuilt text matches the text that was signed.
 */
package org.alrinex.spark;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * The voucher publisher's signed receipt for a payment: what was paid to whom, and the payer's
 * change voucher, if any. The signature covers every element before it.
 */
public final class XMLConfirmPayment
{
    private String m_Payee;
    private String m_Issuer;
    private String m_Asset;
    private double m_Quantity;
    private String m_Units;
    private XMLVoucher m_Voucher;
    /**
     * Empty until sign runs or a parsed receipt supplies a signature.
     */
    private String m_Signature = "";

    public XMLConfirmPayment(String payee, String issuer, String asset, double quantity, String units,
                             XMLVoucher change)
    {
        m_Payee = payee;
        m_Issuer = issuer;
        m_Asset = asset;
        m_Quantity = quantity;
        m_Units = units;
        m_Voucher = change;
    }

    /**
     * Parse a receipt as toXML() writes it.
     */
    public static XMLConfirmPayment getConfirmRep(String confXML) throws DocumentException
    {
        Element confElt = EncodingUtils.buildElement(confXML);

        // The result of buildElement must be a confirmPayment root; a null result is rejected the
        // same way.
        if (confElt == null || !confElt.getName().equals("confirmPayment"))
        {
            throw new DocumentException("Not a payment confirmation: " + confXML);
        }

        String payee = confElt.elementTextTrim("payee");
        String issuer = confElt.elementTextTrim("issuer");
        String asset = confElt.elementTextTrim("asset");
        String qty = confElt.elementTextTrim("quantity");
        String units = confElt.elementTextTrim("units");

        // elementTextTrim returns null for a missing child element, so each of the five fields
        // must be present, though any of them may be empty.
        if (payee == null || issuer == null || asset == null || qty == null || units == null)
        {
            throw new DocumentException("Payment confirmation field missing: " + confXML);
        }

        XMLConfirmPayment conf = null;

        try
        {
            conf = new XMLConfirmPayment(payee, issuer, asset, Double.parseDouble(qty), units, null);
        } catch (NumberFormatException nfe)
        {
            throw new DocumentException("Payment confirmation quantity unreadable: " + qty);
        }

        // The voucher is optional. When present, it is parsed with XMLVoucher.getVoucherRep, which
        // throws DocumentException for a malformed voucher.
        if (confElt.element("voucher") != null)
        {
            conf.m_Voucher = XMLVoucher.getVoucherRep(confElt.element("voucher"));
        }

        String sig = confElt.elementTextTrim("signature");
        // A receipt without a signature element is kept with an empty signature.
        conf.m_Signature = (sig == null) ? "" : sig;
        return conf;
    }

    private String getBodyXML()
    {
        // The quantity is written with Double.toString, so the parsed text "2.50" is rebuilt as
        // "2.5" and 10000000 as "1.0E7". The body is signed and verified in this rebuilt form,
        // never as the received text.
        return "<payee>" + m_Payee + "</payee><issuer>" + m_Issuer + "</issuer><asset>" + m_Asset
               + "</asset><quantity>" + m_Quantity + "</quantity><units>" + m_Units + "</units>"
               + (m_Voucher == null ? "" : m_Voucher.toXML());
    }

    /**
     * Signs the body with the VP's private key.
     */
    public void sign(PrivateKey vpKey)
    {
        String sig = EncodingUtils.sign(getBodyXML(), vpKey);
        // A null from EncodingUtils.sign is stored as an empty signature.
        m_Signature = (sig == null) ? "" : sig;
    }

    public boolean validateSig(PublicKey vpKey)
    {
        return EncodingUtils.verify(getBodyXML(), m_Signature, vpKey);
    }

    public String toXML()
    {
        return "<confirmPayment>" + getBodyXML() + "<signature>" + m_Signature
               + "</signature></confirmPayment>";
    }

    public String getPayee()
    {
        return m_Payee;
    }

    public String getIssuer()
    {
        return m_Issuer;
    }

    public String getAsset()
    {
        return m_Asset;
    }

    public double getQuantity()
    {
        return m_Quantity;
    }

    public String getUnits()
    {
        return m_Units;
    }

    /**
     * @return the payer's change voucher, or null when the payment left no change
     */
    public XMLVoucher getVoucher()
    {
        return m_Voucher;
    }
}
