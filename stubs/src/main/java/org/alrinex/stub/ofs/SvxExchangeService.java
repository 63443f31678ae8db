/*
 * Stand-in for the SVX exchange server, which the OFS server relays the plug-in's SVGSVXIQ requests
 * (jabber:iq:silent-vault#vsc-ofs) to. It decrypts each client block with the SVX key, checks the
 * user's signature, and answers with an SVXBlock signed with the SVX key and encrypted to the user
 * (REP_offers goes out clear, Base64, still signed). It keeps its prices, sale terms and offers in
 * memory, starting from ofs/svx-exchange.xml. Payments to the exchange go into its wallet
 * (OfsKeys.SVX_WALLET_VS) at the voucher publisher stand-in: a payment is taken as made when that
 * wallet holds that much more than the exchange has accounted for; payouts are VP transfers.
 */
package org.alrinex.stub.ofs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.SVGSVXIQ;
import org.alrinex.spark.SVXBlock;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

public class SvxExchangeService implements OfsService {

	private String m_PayAsset = "VFQ";
	/** asset -> {buy price, sell price} in m_PayAsset */
	private Map<String, double[]> m_Prices = new LinkedHashMap<String, double[]>();
	/** offers and sale terms by id */
	private Map<Integer, SVXBlock.Offer> m_Offers = new LinkedHashMap<Integer, SVXBlock.Offer>();
	private Map<Integer, String> m_Owners = new HashMap<Integer, String>();
	private Map<Integer, SVXBlock.Offer> m_Terms = new HashMap<Integer, SVXBlock.Offer>();
	/** offer id -> the user who accepted it and is to pay for it */
	private Map<Integer, String> m_Acceptors = new HashMap<Integer, String>();
	/** per asset, how much of the exchange wallet's balance is accounted for */
	private Map<String, Double> m_Held = new HashMap<String, Double>();
	private int m_NextId = 1;

	public SvxExchangeService() {
		loadData();
		for (String asset : assets()) {
			m_Held.put(asset, VoucherPublisherService.get().balance(OfsKeys.SVX_WALLET_VS, asset));
		}
	}

	public String namespace() {
		return SVGSVXIQ.M_Namespace;
	}

	public synchronized OfsReply handle(String fromJid, Element vscOfs) {
		String clear = EncodingUtils.getStrFromBase64PubkeyEnc(vscOfs.elementTextTrim("msgBlob"),
				OfsKeys.SVX.getPrivate());
		if (clear == null || !clear.startsWith("<clientBlock>")) {
			return iqError(1, "unreadable client block");
		}
		int sigAt = clear.indexOf("<signature>");
		String signed = clear.substring("<clientBlock>".length(),
				sigAt >= 0 ? sigAt : clear.length() - "</clientBlock>".length());
		Element req = EncodingUtils.buildElement(clear);
		if (req == null || !EncodingUtils.verify(signed, req.elementTextTrim("signature"), OfsKeys.USER.getPublic())) {
			return iqError(2, "client signature check failed");
		}
		String user = fromJid.split("/")[0];
		String opcode = req.elementTextTrim("opcode");
		SVXBlock rep = new SVXBlock(false);
		try {
			if ("REQ_discover_config".equals(opcode)) {
				rep.setOpcode("REP_config");
				rep.setEscrowVs(OfsKeys.SVX_WALLET_VS);
				for (String asset : assets()) {
					rep.addAsset(asset);
				}
			} else if ("REQ_purchase_terms".equals(opcode) || "REQ_sale_terms".equals(opcode)) {
				boolean buy = "REQ_purchase_terms".equals(opcode);
				rep.setOpcode(buy ? "REP_purchase_terms" : "REP_sale_terms");
				String asset = req.elementTextTrim("asset");
				if (!m_Prices.containsKey(asset)) {
					return error(rep, 3, "asset " + asset + " is not traded here");
				}
				SVXBlock.Offer terms = newOffer(asset, Double.parseDouble(req.elementTextTrim("quantity")),
						m_PayAsset, m_Prices.get(asset)[buy ? 0 : 1], buy ? "quoted" : "terms");
				if (!buy) {
					terms.m_OfferId = m_NextId++;
					m_Terms.put(terms.m_OfferId, terms);
				}
				fill(rep, terms);
			} else if ("REQ_sell_voucher".equals(opcode)) {
				rep.setOpcode("REP_voucher_sold");
				SVXBlock.Offer terms = m_Terms.get(offerId(req));
				if (terms == null) {
					return error(rep, 4, "no such sale terms");
				}
				if (!paidIn(terms.m_Asset, terms.m_Quantity)) {
					return error(rep, 5, "the voucher was not paid to the exchange");
				}
				payOut(req.elementTextTrim("vsNumber"), terms.m_PayAsset, terms.m_Quantity * terms.m_Price);
				m_Terms.remove(terms.m_OfferId);
				terms.m_Status = "sold";
				fill(rep, terms);
			} else if ("REQ_enter_offer".equals(opcode)) {
				rep.setOpcode("REP_offer_entered");
				String asset = req.elementTextTrim("asset");
				String payAsset = req.elementTextTrim("payAsset");
				if (!assets().contains(asset) || !assets().contains(payAsset) || asset.equals(payAsset)) {
					return error(rep, 3, "cannot trade " + asset + " for " + payAsset + " here");
				}
				SVXBlock.Offer offer = newOffer(asset, Double.parseDouble(req.elementTextTrim("quantity")),
						payAsset, Double.parseDouble(req.elementTextTrim("price")), "unfunded");
				offer.m_OfferId = m_NextId++;
				m_Offers.put(offer.m_OfferId, offer);
				m_Owners.put(offer.m_OfferId, user);
				fill(rep, offer);
			} else if ("REQ_fund_offer".equals(opcode)) {
				rep.setOpcode("REP_offer_funded");
				SVXBlock.Offer offer = ownOffer(req, user, "unfunded");
				if (offer == null) {
					return error(rep, 4, "no such unfunded offer of yours");
				}
				if (!paidIn(offer.m_Asset, offer.m_Quantity)) {
					return error(rep, 5, "the offer was not paid to the exchange");
				}
				offer.m_Status = "open";
				fill(rep, offer);
			} else if ("REQ_get_offers".equals(opcode) || "REQ_offer_status".equals(opcode)) {
				boolean search = "REQ_get_offers".equals(opcode);
				rep.setOpcode(search ? "REP_offers" : "REP_offer_status");
				String asset = req.elementTextTrim("asset");
				for (SVXBlock.Offer offer : m_Offers.values()) {
					if (search ? "open".equals(offer.m_Status) && (asset.isEmpty() || asset.equals(offer.m_Asset))
							: user.equals(m_Owners.get(offer.m_OfferId))) {
						rep.addOffer(offer);
					}
				}
				if (search) {
					return reply(rep, false);
				}
			} else if ("REQ_accept_offer".equals(opcode)) {
				rep.setOpcode("REP_accept_entered");
				SVXBlock.Offer offer = m_Offers.get(offerId(req));
				if (offer == null || !"open".equals(offer.m_Status)) {
					return error(rep, 4, "no such open offer");
				}
				m_Acceptors.put(offer.m_OfferId, user);
				fill(rep, offer);
			} else if ("REQ_fund_accept".equals(opcode)) {
				rep.setOpcode("REP_offer_funded");
				SVXBlock.Offer offer = m_Offers.get(offerId(req));
				if (offer == null || !"open".equals(offer.m_Status) || !user.equals(m_Acceptors.get(offer.m_OfferId))) {
					return error(rep, 4, "no such open offer accepted by you");
				}
				if (!paidIn(offer.m_PayAsset, offer.m_Quantity * offer.m_Price)) {
					return error(rep, 5, "the price was not paid to the exchange");
				}
				m_Acceptors.remove(offer.m_OfferId);
				payOut(req.elementTextTrim("vsNumber"), offer.m_Asset, offer.m_Quantity);
				offer.m_Status = "filled";
				fill(rep, offer);
			} else if ("REQ_offer_pickup".equals(opcode)) {
				rep.setOpcode("REP_offer_pickup");
				SVXBlock.Offer offer = ownOffer(req, user, "filled");
				if (offer == null) {
					return error(rep, 4, "no such filled offer of yours");
				}
				payOut(req.elementTextTrim("vsNumber"), offer.m_PayAsset, offer.m_Quantity * offer.m_Price);
				offer.m_Status = "closed";
				fill(rep, offer);
			} else if ("REQ_cancel_offer".equals(opcode)) {
				rep.setOpcode("REP_offer_canceled");
				SVXBlock.Offer offer = ownOffer(req, user, "open");
				if (offer == null) {
					offer = ownOffer(req, user, "unfunded");
				} else {
					payOut(req.elementTextTrim("vsNumber"), offer.m_Asset, offer.m_Quantity);
				}
				if (offer == null) {
					return error(rep, 4, "no such open offer of yours");
				}
				offer.m_Status = "canceled";
				fill(rep, offer);
			} else {
				return iqError(6, "unknown opcode " + opcode);
			}
		}
		catch (IllegalStateException ise) {
			return error(rep, 8, ise.getMessage());
		}
		catch (RuntimeException re) {
			Log.error("SVX stand-in: bad " + opcode, re);
			return error(rep, 7, "malformed request");
		}
		return reply(rep, true);
	}

	/** @return the assets the exchange trades */
	private List<String> assets() {
		List<String> assets = new ArrayList<String>(m_Prices.keySet());
		if (!assets.contains(m_PayAsset)) {
			assets.add(m_PayAsset);
		}
		return assets;
	}

	private SVXBlock.Offer newOffer(String asset, double qty, String payAsset, double price, String status) {
		if (qty <= 0 || price <= 0) {
			throw new IllegalArgumentException("quantity and price must be positive");
		}
		SVXBlock.Offer offer = new SVXBlock.Offer();
		offer.m_Asset = asset;
		offer.m_Quantity = qty;
		offer.m_PayAsset = payAsset;
		offer.m_Price = price;
		offer.m_Status = status;
		return offer;
	}

	private int offerId(Element req) {
		return Integer.parseInt(req.elementTextTrim("offerId"));
	}

	/** @return the user's offer of the request, if it has that status */
	private SVXBlock.Offer ownOffer(Element req, String user, String status) {
		SVXBlock.Offer offer = m_Offers.get(offerId(req));
		if (offer == null || !user.equals(m_Owners.get(offer.m_OfferId)) || !status.equals(offer.m_Status)) {
			return null;
		}
		return offer;
	}

	private void fill(SVXBlock rep, SVXBlock.Offer offer) {
		rep.setOfferId(offer.m_OfferId);
		rep.setAsset(offer.m_Asset);
		rep.setQuantity(offer.m_Quantity);
		rep.setPayAsset(offer.m_PayAsset);
		rep.setPrice(offer.m_Price);
		rep.setStatus(offer.m_Status);
	}

	/**
	 * Take qty of asset as paid in when the exchange's wallet holds at least that much more than
	 * is accounted for; it is accounted for from then on.
	 */
	private boolean paidIn(String asset, double qty) {
		double held = m_Held.containsKey(asset) ? m_Held.get(asset) : 0;
		if (VoucherPublisherService.get().balance(OfsKeys.SVX_WALLET_VS, asset) - held < qty - 1e-9) {
			return false;
		}
		m_Held.put(asset, held + qty);
		return true;
	}

	/** Pay qty of asset from the exchange's wallet to vs. */
	private void payOut(String vs, String asset, double qty) {
		if (!VoucherPublisherService.get().transfer(OfsKeys.SVX_WALLET_VS, vs, asset, qty)) {
			throw new IllegalStateException("the exchange cannot pay " + qty + " " + asset);
		}
		m_Held.put(asset, m_Held.get(asset) - qty);
	}

	/**
	 * The reply: the block's body signed with the SVX key, encrypted to the user or, when not
	 * encrypt, clear Base64.
	 */
	private OfsReply reply(SVXBlock rep, boolean encrypt) {
		String body = rep.getXML();
		String clear = body + "<signature>" + EncodingUtils.sign(body, OfsKeys.SVX.getPrivate()) + "</signature>";
		String blob = encrypt ? EncodingUtils.makeBase64PubkeyEncStr(clear, OfsKeys.USER.getPublic())
				: Base64.encodeBytes(clear.getBytes(), Base64.DONT_BREAK_LINES);
		SVGSVXIQ iq = iq();
		iq.setSVXId(OfsKeys.SVX_ID);
		iq.setRepBlob(blob);
		return new OfsReply(false, iq.getChildElementXML());
	}

	/** An error reply whose clear error block goes to the pane that sent the request. */
	private OfsReply error(SVXBlock rep, int code, String msg) {
		Log.warning("SVX stand-in: " + rep.getOpcode() + " error " + code + ": " + msg);
		SVXBlock err = new SVXBlock(true);
		err.setOpcode(rep.getOpcode());
		err.setErrCode(code);
		err.setErrMsg(StringUtils.escapeForXML(msg));
		SVGSVXIQ iq = iq();
		iq.setRepBlob(err.getXML());
		return new OfsReply(true, iq.getChildElementXML());
	}

	/** An error reply without a block, for a request that could not be read. */
	private OfsReply iqError(int code, String msg) {
		Log.warning("SVX stand-in: error " + code + ": " + msg);
		SVGSVXIQ iq = iq();
		iq.setErrCode(code);
		iq.setErrMsg(msg);
		return new OfsReply(true, iq.getChildElementXML());
	}

	/** The reply IQ's child, which writes and escapes the elements that are set. */
	private SVGSVXIQ iq() {
		SVGSVXIQ iq = new SVGSVXIQ();
		iq.setOpcode("REP_svx_message");
		return iq;
	}

	/** Read the prices and the starting offers. */
	private void loadData() {
		InputStream in = SvxExchangeService.class.getResourceAsStream("/ofs/svx-exchange.xml");
		if (in == null) {
			Log.error("SVX stand-in: ofs/svx-exchange.xml not on the classpath, nothing traded");
			return;
		}
		try {
			Element root = new SAXReader().read(in).getRootElement();
			m_PayAsset = root.attributeValue("payAsset", m_PayAsset);
			for (Iterator<?> i = root.elementIterator("asset"); i.hasNext();) {
				Element a = (Element) i.next();
				m_Prices.put(a.attributeValue("name"), new double[] { Double.parseDouble(a.attributeValue("buy")),
						Double.parseDouble(a.attributeValue("sell")) });
			}
			for (Iterator<?> i = root.elementIterator("offer"); i.hasNext();) {
				Element o = (Element) i.next();
				SVXBlock.Offer offer = newOffer(o.attributeValue("asset"), Double.parseDouble(o.attributeValue("quantity")),
						o.attributeValue("payAsset"), Double.parseDouble(o.attributeValue("price")), "open");
				offer.m_OfferId = Integer.parseInt(o.attributeValue("id"));
				m_Offers.put(offer.m_OfferId, offer);
				m_Owners.put(offer.m_OfferId, o.attributeValue("owner"));
				m_NextId = Math.max(m_NextId, offer.m_OfferId + 1);
			}
		}
		catch (DocumentException de) {
			Log.error("SVX stand-in: ofs/svx-exchange.xml does not parse", de);
		}
		catch (RuntimeException re) {
			Log.error("SVX stand-in: bad entry in ofs/svx-exchange.xml", re);
		}
	}
}
