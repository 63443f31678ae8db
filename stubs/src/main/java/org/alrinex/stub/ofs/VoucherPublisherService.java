/*
 * Stand-in for the voucher publisher (VP), which the OFS server relays the wallet's OFSMessage IQs
 * (jabber:iq:vsc-ofs) to. It holds each VS number's vouchers, signed with the VP key, starting from
 * ofs/vouchers.xml; it serves a wallet's records (REQ_get_records), makes payments from one VS
 * number to another (REQ_make_payment: a new voucher for the payee, change for the payer) and
 * deletes spent tokens (REQ_delete_spent_tokens). The ABC and SVX stand-ins move value through
 * balance() and transfer().
 */
package org.alrinex.stub.ofs;

import java.io.InputStream;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.VPAssetConfig;
import org.alrinex.spark.XMLConfirmPayment;
import org.alrinex.spark.XMLToken;
import org.alrinex.spark.XMLVoucher;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

public class VoucherPublisherService implements OfsService {

	private static final long M_DayMillis = 86400000L;

	private static VoucherPublisherService m_Instance;

	private SecureRandom m_Random = new SecureRandom();
	private long m_NextSerial = 1;
	private double m_ValidDays = 365;
	/** each VS number's vouchers */
	private Map<String, List<XMLVoucher>> m_Wallets = new HashMap<String, List<XMLVoucher>>();
	/** the tokens each VS number spent, until it purges them */
	private Map<String, Set<XMLToken>> m_SpentTokens = new HashMap<String, Set<XMLToken>>();

	public VoucherPublisherService() {
		loadVouchers();
		m_Instance = this;
	}

	/**
	 * @return the service the OFS server stand-in made
	 */
	public static VoucherPublisherService get() {
		return m_Instance;
	}

	public String namespace() {
		return OFSMessage.M_Namespace;
	}

	public synchronized OfsReply handle(String fromJid, Element vscOfs) {
		String opcode = vscOfs.elementTextTrim("opcode");
		if ("REQ_get_records".equals(opcode)) {
			return getRecords(decrypt(vscOfs.elementTextTrim("query")));
		}
		if ("REQ_make_payment".equals(opcode)) {
			return makePayment(decrypt(vscOfs.elementTextTrim("payment")));
		}
		if ("REQ_delete_spent_tokens".equals(opcode)) {
			return deleteSpentTokens(EncodingUtils.getStrFromBase64PubkeyEnc(
					vscOfs.elementTextTrim("purgeDetails"), OfsKeys.VP.getPrivate()));
		}
		return error("REP_error", 1, "unknown opcode " + opcode);
	}

	/**
	 * @return the sum of the quantities of vs's vouchers of asset
	 */
	public synchronized double balance(String vs, String asset) {
		BigDecimal sum = BigDecimal.ZERO;
		for (XMLVoucher v : wallet(vs)) {
			if (v.getAsset().equals(asset)) {
				sum = sum.add(BigDecimal.valueOf(v.getQuantity()));
			}
		}
		return sum.doubleValue();
	}

	/**
	 * Pay qty of asset from fromVs to toVs, spending fromVs's vouchers of asset that expire first.
	 *
	 * @return false when fromVs has not that much
	 */
	public synchronized boolean transfer(String fromVs, String toVs, String asset, double qty) {
		if (qty <= 0) {
			return false;
		}
		List<XMLVoucher> held = new ArrayList<XMLVoucher>();
		for (XMLVoucher v : wallet(fromVs)) {
			if (v.getAsset().equals(asset)) {
				held.add(v);
			}
		}
		Collections.sort(held, new Comparator<XMLVoucher>() {
			public int compare(XMLVoucher a, XMLVoucher b) {
				return a.getExpiration().compareTo(b.getExpiration());
			}
		});
		List<XMLVoucher> spent = new ArrayList<XMLVoucher>();
		BigDecimal sum = BigDecimal.ZERO;
		for (XMLVoucher v : held) {
			if (sum.doubleValue() >= qty) {
				break;
			}
			spent.add(v);
			sum = sum.add(BigDecimal.valueOf(v.getQuantity()));
		}
		if (sum.doubleValue() < qty) {
			return false;
		}
		pay(fromVs, toVs, spent, qty);
		return true;
	}

	/**
	 * query: vs_number, cap. Answers the VS number's vouchers, encrypted to the user.
	 */
	private OfsReply getRecords(Element query) {
		if (query == null) {
			return error("REP_get_records", 1, "unreadable query");
		}
		String vs = query.elementTextTrim("vs_number");
		if (!OfsKeys.USER_VS.equals(vs) || !OfsKeys.VOUCHER_CAP.equals(query.elementTextTrim("cap"))) {
			return error("REP_get_records", 2, "unknown VS number or bad capability");
		}
		StringBuilder records = new StringBuilder(4096);
		records.append("<records>");
		for (XMLVoucher v : wallet(vs)) {
			records.append(v.toXML());
		}
		records.append("</records>");
		return reply("REP_get_records", "records", records.toString());
	}

	/**
	 * payment: payer, payee, issuer, asset, quantity, units, spentTokens. Answers the signed
	 * XMLConfirmPayment, encrypted to the payer.
	 */
	private OfsReply makePayment(Element payment) {
		String op = "REP_make_payment";
		if (payment == null || payment.element("spentTokens") == null) {
			return error(op, 1, "unreadable payment");
		}
		String payer = payment.elementTextTrim("payer");
		String payee = payment.elementTextTrim("payee");
		String issuer = payment.elementTextTrim("issuer");
		String asset = payment.elementTextTrim("asset");
		String units = payment.elementTextTrim("units");
		double qty = 0;
		try {
			qty = Double.parseDouble(payment.elementTextTrim("quantity"));
		}
		catch (RuntimeException re) {
			return error(op, 1, "unreadable quantity");
		}
		if (payee == null || payee.isEmpty() || qty <= 0) {
			return error(op, 1, "no payee or no positive quantity");
		}
		if (!OfsKeys.USER_VS.equals(payer)) {
			return error(op, 2, "unknown VS number");
		}
		List<XMLVoucher> spent = new ArrayList<XMLVoucher>();
		BigDecimal sum = BigDecimal.ZERO;
		for (Iterator<?> i = payment.element("spentTokens").elementIterator(); i.hasNext();) {
			XMLVoucher v = null;
			try {
				v = findVoucher(payer, XMLToken.getTokenRep((Element) i.next(), false));
			}
			catch (DocumentException de) {
				return error(op, 1, "unreadable token");
			}
			if (v == null || spent.contains(v)) {
				return error(op, 3, "token is not an unspent voucher of the payer");
			}
			if (!v.getAsset().equals(asset) || !v.getIssuer().equals(issuer) || !v.getUnits().equals(units)) {
				return error(op, 4, "voucher " + v.getSerialNumber() + " is not " + units + " of " + asset);
			}
			spent.add(v);
			sum = sum.add(BigDecimal.valueOf(v.getQuantity()));
		}
		if (sum.doubleValue() < qty) {
			return error(op, 5, "vouchers hold less than the payment");
		}
		XMLConfirmPayment conf = new XMLConfirmPayment(payee, issuer, asset, qty, units,
				pay(payer, payee, spent, qty));
		conf.sign(OfsKeys.VP.getPrivate());
		return reply(op, "receipt", conf.toXML());
	}

	/**
	 * purgeDetails (clear): vs_number, sdshash, cap, spentTokens, then the user's signature over
	 * the text before it. Answers the tokens the VS number had spent here, which are forgotten, and
	 * the VP's signature over their concatenated text, encrypted to the user.
	 */
	private OfsReply deleteSpentTokens(String clear) {
		String op = "REP_delete_spent_tokens";
		Element details = EncodingUtils.buildElement(clear);
		if (details == null || details.element("spentTokens") == null || clear.indexOf("<signature>") < 0) {
			return error(op, 1, "unreadable purge details");
		}
		String vs = details.elementTextTrim("vs_number");
		if (!OfsKeys.USER_VS.equals(vs) || !OfsKeys.VOUCHER_CAP.equals(details.elementTextTrim("cap"))
				|| !OfsKeys.VOUCHER_INDEX.equals(details.elementTextTrim("sdshash"))) {
			return error(op, 2, "unknown VS number or bad capability");
		}
		if (!EncodingUtils.verify(clear.substring(0, clear.indexOf("<signature>")),
				details.elementTextTrim("signature"), OfsKeys.USER.getPublic())) {
			return error(op, 6, "bad signature on purge details");
		}
		Set<XMLToken> spentHere = spentTokens(vs);
		StringBuilder purged = new StringBuilder(4096);
		for (Iterator<?> i = details.element("spentTokens").elementIterator(); i.hasNext();) {
			try {
				XMLToken tok = XMLToken.getTokenRep((Element) i.next(), false);
				if (spentHere.remove(tok)) {
					purged.append(tok.toXML());
				}
			}
			catch (DocumentException de) {
				Log.warning("VP stand-in: unreadable token in purge details: " + de.getMessage());
			}
		}
		String sig = EncodingUtils.sign(purged.toString(), OfsKeys.VP.getPrivate());
		return reply(op, "purged", "<purged>" + purged + "<signature>" + sig + "</signature></purged>");
	}

	/**
	 * Spend the vouchers: the payee gets a new voucher of qty, the payer one of the rest if any.
	 *
	 * @return the payer's change voucher, or null
	 */
	private XMLVoucher pay(String payer, String payee, List<XMLVoucher> spent, double qty) {
		BigDecimal change = BigDecimal.valueOf(-qty);
		int generation = 0;
		for (XMLVoucher v : spent) {
			change = change.add(BigDecimal.valueOf(v.getQuantity()));
			generation = Math.max(generation, v.getGeneration() + 1);
			spentTokens(payer).add(v.getToken());
		}
		wallet(payer).removeAll(spent);
		XMLVoucher first = spent.get(0);
		Date expiry = new Date(System.currentTimeMillis() + (long) (m_ValidDays * M_DayMillis));
		wallet(payee).add(mint(first.getIssuer(), first.getAsset(), qty, generation, expiry));
		if (change.signum() <= 0) {
			return null;
		}
		XMLVoucher rest = mint(first.getIssuer(), first.getAsset(), change.doubleValue(), generation, expiry);
		wallet(payer).add(rest);
		return rest;
	}

	private XMLVoucher mint(String issuer, String asset, double qty, int generation, Date expiry) {
		byte[] secret = new byte[16];
		m_Random.nextBytes(secret);
		long serial = m_NextSerial++;
		XMLVoucher v = new XMLVoucher(issuer, asset, VPAssetConfig.getBaseUnits(asset), qty, serial, generation,
				expiry, new XMLToken(serial, Base64.getEncoder().encodeToString(secret)));
		v.sign(OfsKeys.VP.getPrivate());
		return v;
	}

	private XMLVoucher findVoucher(String vs, XMLToken token) {
		for (XMLVoucher v : wallet(vs)) {
			if (v.getToken().equals(token)) {
				return v;
			}
		}
		return null;
	}

	private List<XMLVoucher> wallet(String vs) {
		List<XMLVoucher> vouchers = m_Wallets.get(vs);
		if (vouchers == null) {
			vouchers = new ArrayList<XMLVoucher>();
			m_Wallets.put(vs, vouchers);
		}
		return vouchers;
	}

	private Set<XMLToken> spentTokens(String vs) {
		Set<XMLToken> tokens = m_SpentTokens.get(vs);
		if (tokens == null) {
			tokens = new HashSet<XMLToken>();
			m_SpentTokens.put(vs, tokens);
		}
		return tokens;
	}

	private Element decrypt(String blob) {
		return EncodingUtils.buildElement(EncodingUtils.getStrFromBase64PubkeyEnc(blob, OfsKeys.VP.getPrivate()));
	}

	private OfsReply reply(String opcode, String name, String clear) {
		String enc = EncodingUtils.makeBase64PubkeyEncStr(clear, OfsKeys.USER.getPublic());
		return new OfsReply(false, "<vsc_ofs xmlns=\"" + OFSMessage.M_Namespace + "\"><opcode>" + opcode + "</opcode><" + name
				+ ">" + enc + "</" + name + "></vsc_ofs>");
	}

	private OfsReply error(String opcode, int code, String msg) {
		Log.warning("VP stand-in: " + opcode + " error " + code + ": " + msg);
		return new OfsReply(true, "<vsc_ofs xmlns=\"" + OFSMessage.M_Namespace + "\"><opcode>" + opcode + "</opcode><errcode>"
				+ code + "</errcode><errmsg>" + StringUtils.escapeForXML(msg) + "</errmsg></vsc_ofs>");
	}

	/**
	 * Read the starting vouchers; expiries there are days from now.
	 */
	private void loadVouchers() {
		InputStream in = VoucherPublisherService.class.getResourceAsStream("/ofs/vouchers.xml");
		if (in == null) {
			Log.error("VP stand-in: ofs/vouchers.xml not on the classpath, no vouchers");
			return;
		}
		try {
			Element root = new SAXReader().read(in).getRootElement();
			m_ValidDays = Double.parseDouble(root.attributeValue("validDays", "365"));
			for (Iterator<?> w = root.elementIterator("wallet"); w.hasNext();) {
				Element wallet = (Element) w.next();
				for (Iterator<?> i = wallet.elementIterator("voucher"); i.hasNext();) {
					Element v = (Element) i.next();
					String asset = v.attributeValue("asset");
					Date expiry = new Date(System.currentTimeMillis()
							+ (long) (Double.parseDouble(v.attributeValue("expires")) * M_DayMillis));
					wallet(wallet.attributeValue("vs")).add(mint(v.attributeValue("issuer", asset), asset,
							Double.parseDouble(v.attributeValue("quantity")),
							Integer.parseInt(v.attributeValue("generation", "0")), expiry));
				}
			}
		}
		catch (DocumentException de) {
			Log.error("VP stand-in: ofs/vouchers.xml does not parse", de);
		}
		catch (RuntimeException re) {
			Log.error("VP stand-in: ofs/vouchers.xml has a bad value", re);
		}
	}
}
