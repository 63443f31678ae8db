/*
 * Stand-in for the ABC game's server (SVM): a plain stand-in, reached through the OFS server
 * stand-in with the REQ_svm_message IQ. It keeps the demo user's one game account in memory,
 * starting from the editable data file ofs/abc-account.properties, and answers every request of ABCListener from that state. It plays
 * no tosses: the toss clock only numbers the tosses and times the next one. Toss ids are the
 * yyMMddHHmm (UTC) of the toss on today's clock, one toss interval apart, so the next toss time in
 * the stats is the time of the next toss id. The data file counts its tosses from the last one
 * completed when the server starts (0).
 */
package org.alrinex.stub.ofs;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.SVGSVMIQ;
import org.dom4j.Element;
import org.jivesoftware.spark.util.log.Log;

public class AbcGameService implements OfsService {

	private static final String M_DataFile = "/ofs/abc-account.properties";
	private static final String[] M_Assets = { "SBC", "VFQ" };

	private final SecureRandom m_Random = new SecureRandom();

	// the account
	private boolean m_Created;
	private int m_BettorId;
	private String m_PluginClass;
	private String m_PluginVersion;
	private double m_SBC;
	private double m_VFQ;
	private float m_TrancheSize;
	private float m_ProfitTarget;
	private float m_StopLoss;
	private double m_BTCChipStart;
	private boolean m_UseVFQ;
	private String m_SalePolicy;
	private String m_PurchPolicy;
	private boolean m_Active;
	private double m_Bankroll;
	private double m_Additions;
	private double m_Subtractions;
	private long m_FirstToss;
	private long m_LastToss;
	private double m_HighValue;
	private long m_HighToss;
	private double m_LowValue;
	private long m_LowToss;
	private int m_WholenessTosses;
	private long m_LastWhChkToss;
	private ArrayList<String[]> m_Policies = new ArrayList<String[]>();
	private ArrayList<double[]> m_Deployments = new ArrayList<double[]>();
	private TreeMap<Integer, String[]> m_Tranches = new TreeMap<Integer, String[]>();
	private TreeMap<Integer, String[]> m_Orders = new TreeMap<Integer, String[]>();
	private TreeMap<Long, String[]> m_AcctHistory = new TreeMap<Long, String[]>();
	private TreeMap<Integer, TreeMap<Long, String[]>> m_TrancheHistory =
		new TreeMap<Integer, TreeMap<Long, String[]>>();

	// the game
	private SimpleDateFormat m_TossFormat = new SimpleDateFormat("yyMMddHHmm");
	private long m_ClockStart;
	private long m_TossMillis;
	private byte m_TossRate;
	private int m_BettorCount;
	private double m_IBRatio;
	private double m_VFQRatio;
	private int m_GameWholeness;

	// login and transfers
	private String m_Challenge = "";
	private String m_ChallengeFor = "";
	private String m_SessionId = "";
	private int m_LastTransId;
	private HashMap<Integer, Object[]> m_Deposits = new HashMap<Integer, Object[]>();

	public AbcGameService() {
		Properties data = new Properties();
		try {
			InputStream in = AbcGameService.class.getResourceAsStream(M_DataFile);
			if (in == null) {
				throw new IOException("missing " + M_DataFile);
			}
			data.load(in);
			in.close();
		}
		catch (IOException ioe) {
			throw new IllegalStateException("cannot read ABC account data", ioe);
		}
		m_Created = Boolean.parseBoolean(data.getProperty("account.created"));
		m_BettorId = Integer.parseInt(data.getProperty("account.bettorId").trim());
		m_PluginClass = data.getProperty("plugin.class").trim();
		m_PluginVersion = data.getProperty("plugin.version").trim();
		m_TossFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		m_TossRate = Byte.parseByte(data.getProperty("stats.tossRate").trim());
		m_TossMillis = 3600000L / m_TossRate;
		m_ClockStart = System.currentTimeMillis() / m_TossMillis * m_TossMillis;
		m_BettorCount = Integer.parseInt(data.getProperty("stats.bettorCount").trim());
		m_IBRatio = Double.parseDouble(data.getProperty("stats.IBratio"));
		m_VFQRatio = Double.parseDouble(data.getProperty("stats.VFQratio"));
		m_GameWholeness = Integer.parseInt(data.getProperty("stats.wholenessTosses").trim());
		m_SBC = Double.parseDouble(data.getProperty("balance.SBC"));
		m_VFQ = Double.parseDouble(data.getProperty("balance.VFQ"));
		m_TrancheSize = Float.parseFloat(data.getProperty("config.trancheSize"));
		m_ProfitTarget = Float.parseFloat(data.getProperty("config.profitTarget"));
		m_StopLoss = Float.parseFloat(data.getProperty("config.stopLoss"));
		m_BTCChipStart = Double.parseDouble(data.getProperty("config.btcChipStart"));
		m_UseVFQ = Boolean.parseBoolean(data.getProperty("config.useVFQ").trim());
		m_SalePolicy = data.getProperty("config.salePolicy").trim();
		m_PurchPolicy = data.getProperty("config.purchPolicy").trim();
		m_Active = Boolean.parseBoolean(data.getProperty("betting.active").trim());
		m_Bankroll = Double.parseDouble(data.getProperty("betting.bankroll"));
		m_Additions = Double.parseDouble(data.getProperty("betting.additions"));
		m_Subtractions = Double.parseDouble(data.getProperty("betting.subtractions"));
		m_FirstToss = dataToss(data, "betting.firstToss");
		m_LastToss = dataToss(data, "betting.lastToss");
		m_HighValue = Double.parseDouble(data.getProperty("betting.highValue"));
		m_HighToss = dataToss(data, "betting.highToss");
		m_LowValue = Double.parseDouble(data.getProperty("betting.lowValue"));
		m_LowToss = dataToss(data, "betting.lowToss");
		m_WholenessTosses = Integer.parseInt(data.getProperty("betting.wholenessTosses").trim());
		m_LastWhChkToss = dataToss(data, "betting.lastWhChkToss");
		for (String key : data.stringPropertyNames()) {
			String[] val = data.getProperty(key).split("\\|", -1);
			String[] kp = key.split("\\.");
			if (kp[0].equals("policy")) {
				m_Policies.add(new String[] { kp[1], val[0].trim(), val[1].trim(), val[2].trim() });
			} else if (kp[0].equals("deploy")) {
				m_Deployments.add(new double[] { toss(Integer.parseInt(kp[1])), Double.parseDouble(val[0]),
					Double.parseDouble(val[1]) });
			} else if (kp[0].equals("tranche")) {
				m_Tranches.put(Integer.valueOf(kp[1]), val);
			} else if (kp[0].equals("order")) {
				val[2] = Long.toString(toss(Integer.parseInt(val[2].trim())));
				m_Orders.put(Integer.valueOf(kp[1]), val);
			} else if (kp[0].equals("hist")) {
				m_AcctHistory.put(Long.valueOf(toss(Integer.parseInt(kp[1]))), val);
			} else if (kp[0].equals("thist")) {
				trancheHist(Integer.parseInt(kp[1])).put(Long.valueOf(toss(Integer.parseInt(kp[2]))), val);
			}
		}
		Collections.sort(m_Policies, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return Integer.parseInt(a[0]) - Integer.parseInt(b[0]);
			}
		});
	}

	public String namespace() {
		return SVGSVMIQ.M_Namespace;
	}

	/**
	 * Decrypt and check the client block, answer it from the account, and return the reply:
	 * signed with the SVM key and encrypted to the user, or a clear error block.
	 */
	public synchronized OfsReply handle(String fromJid, Element vscOfs) {
		String opcode = "REQ_svm_message";
		ABCBlock rep;
		try {
			String clear = EncodingUtils.getStrFromBase64PubkeyEnc(vscOfs.elementTextTrim("msgBlob"),
				OfsKeys.SVM.getPrivate());
			Element cBlock = (clear == null) ? null : EncodingUtils.buildElement(clear);
			if (!OfsKeys.SVM_ID.equals(vscOfs.elementTextTrim("SVMId"))) {
				rep = fail(opcode, 404, "no SVM " + vscOfs.elementTextTrim("SVMId") + " here");
			} else if (cBlock == null || cBlock.elementTextTrim("opcode") == null) {
				rep = fail(opcode, 400, "client block cannot be decrypted or parsed");
			} else {
				opcode = cBlock.elementTextTrim("opcode");
				rep = answer(opcode, clear, cBlock);
			}
		}
		catch (RuntimeException re) {
			Log.error("ABC stand-in failed on " + opcode, re);
			rep = fail(opcode, 400, "malformed request, " + re.getMessage());
		}
		SVGSVMIQ iq = new SVGSVMIQ();
		iq.setOpcode("REP_svm_message");
		iq.setSVMId(OfsKeys.SVM_ID);
		if (rep.isError()) {
			iq.setRepBlob(rep.getXML());
			iq.setErrCode(rep.getErrCode());
			iq.setErrMsg(rep.getErrMsg());
			return new OfsReply(true, iq.getChildElementXML());
		}
		String body = rep.getXML();
		String signed = body + "<signature>" + EncodingUtils.sign(body, OfsKeys.SVM.getPrivate()) + "</signature>";
		iq.setRepBlob(EncodingUtils.makeBase64PubkeyEncStr(signed, OfsKeys.USER.getPublic()));
		return new OfsReply(false, iq.getChildElementXML());
	}

	private ABCBlock answer(String opcode, String clear, Element cBlock) {
		String sessId = text(cBlock, "sessionId");
		// the opcodes that ABCClientBlock.signXML signs
		if (opcode.equals("REQ_config_details") || opcode.equals("REQ_init_betting")
			|| opcode.equals("REQ_end_betting") || opcode.equals("REQ_modify_tranche")
			|| opcode.equals("REQ_wallet_xfer") || opcode.equals("REQ_confirm_xfer")) {
			int sigAt = clear.indexOf("<signature>");
			if (sigAt < 0 || !clear.startsWith("<clientBlock>")
				|| !EncodingUtils.verify(clear.substring("<clientBlock>".length(), sigAt),
					text(cBlock, "signature"), OfsKeys.USER.getPublic())) {
				return fail(opcode, 401, "client signature missing or invalid");
			}
		}
		if (opcode.equals("REQ_create_acct1") || opcode.equals("REQ_login_phase1")) {
			if (m_Created == opcode.equals("REQ_create_acct1")) {
				return m_Created ? fail(opcode, 409, "an ABC account already exists for this user")
					: fail(opcode, 404, "no ABC account for this user, create one first");
			}
			m_Challenge = new BigInteger(128, m_Random).toString(16);
			m_ChallengeFor = opcode.equals("REQ_create_acct1") ? "REQ_create_acct2" : "REQ_login_phase2";
			ABCBlock rep = reply(opcode.equals("REQ_create_acct1") ? "REP_create_acct1" : "REP_login_phase1");
			rep.setChallenge(m_Challenge);
			rep.setPluginClass(m_PluginClass);
			rep.setPluginVersion(m_PluginVersion);
			return rep;
		}
		if (opcode.equals("REQ_create_acct2") || opcode.equals("REQ_login_phase2")) {
			if (m_Challenge.isEmpty() || !m_Challenge.equals(sessId) || !m_ChallengeFor.equals(opcode)) {
				return fail(opcode, 401, "wrong or expired challenge");
			}
			m_Challenge = "";
			m_Created = true;
			m_SessionId = new BigInteger(128, m_Random).toString(16);
			ABCBlock rep = reply(opcode.equals("REQ_create_acct2") ? "REP_acct_created" : "REP_logged_in");
			rep.setSessionId(m_SessionId);
			return rep;
		}
		if (m_SessionId.isEmpty() || !m_SessionId.equals(sessId)) {
			return fail(opcode, 401, "not logged in to ABC (no such session)");
		}
		if (opcode.equals("REQ_logout")) {
			m_SessionId = "";
			return reply("REP_logged_out");
		} else if (opcode.equals("REQ_balances")) {
			return balances();
		} else if (opcode.equals("REQ_tranches")) {
			return tranches();
		} else if (opcode.equals("REQ_account_details")) {
			return details();
		} else if (opcode.equals("REQ_config_details")) {
			return config(cBlock);
		} else if (opcode.equals("REQ_init_betting")) {
			return initBetting(num(cBlock, "bankroll"), num(cBlock, "IBratio"));
		} else if (opcode.equals("REQ_end_betting")) {
			return endBetting();
		} else if (opcode.equals("REQ_modify_tranche")) {
			return modifyTranche(Integer.parseInt(text(cBlock, "trancheId")), text(cBlock, "mod"),
				num(cBlock, "topUp"));
		} else if (opcode.equals("REQ_stats")) {
			return stats();
		} else if (opcode.equals("REQ_order_book")) {
			return orders();
		} else if (opcode.equals("REQ_account_hist")) {
			return accountHistory();
		} else if (opcode.equals("REQ_tranche_hist")) {
			return trancheHistory(Integer.parseInt(text(cBlock, "trancheId")));
		} else if (opcode.equals("REQ_wallet_xfer")) {
			return transfer(text(cBlock, "direction"), text(cBlock, "seriesId"), num(cBlock, "quantity"));
		} else if (opcode.equals("REQ_confirm_xfer")) {
			return confirmTransfer(Integer.parseInt(text(cBlock, "transId")));
		}
		return fail(opcode, 400, "unknown ABC request " + opcode);
	}

	private ABCBlock balances() {
		ABCBlock rep = reply("REP_balances");
		rep.setBettorId(m_BettorId);
		rep.setBTCTotal(m_SBC + sum(0));
		rep.setIBTotal(sum(1));
		rep.setVFQTotal(m_VFQ);
		return rep;
	}

	private ABCBlock tranches() {
		ABCBlock rep = reply("REP_tranches");
		rep.setBTCBalance(m_SBC);
		for (Integer tId : m_Tranches.keySet()) {
			String[] t = m_Tranches.get(tId);
			ABCBlock.Tranche tra = rep.new Tranche(tId.intValue());
			tra.m_BTC = Double.parseDouble(t[0]);
			tra.m_IB = Double.parseDouble(t[1]);
			tra.m_StartBTC = Double.parseDouble(t[2]);
			tra.m_Additions = Double.parseDouble(t[3]);
			tra.m_Active = Boolean.parseBoolean(t[4].trim());
			tra.m_Iteration = Byte.parseByte(t[5].trim());
			tra.m_BetIncrement = Double.parseDouble(t[6]);
			tra.m_Losses = Byte.parseByte(t[7].trim());
			tra.m_OpenOrder = Integer.parseInt(t[8].trim());
			tra.m_Bonus = Boolean.parseBoolean(t[9].trim());
			rep.addTranche(tra);
		}
		return rep;
	}

	private ABCBlock details() {
		ABCBlock rep = reply("REP_account_details");
		rep.setBettorId(m_BettorId);
		rep.setActive(m_Active);
		rep.setBankroll(m_Bankroll);
		rep.setAdditions(m_Additions);
		rep.setSubtractions(m_Subtractions);
		rep.setBTCChipStart(m_BTCChipStart);
		rep.setTrancheSize(m_TrancheSize);
		rep.setUseVFQ(m_UseVFQ);
		rep.setFirstToss(m_FirstToss);
		// a betting account last bet on the last toss completed, once its first toss has come
		rep.setLastToss(m_Active && m_FirstToss <= toss(0) ? toss(0) : m_LastToss);
		rep.setHighValue(m_HighValue);
		rep.setHighToss(m_HighToss);
		rep.setLowValue(m_LowValue);
		rep.setLowToss(m_LowToss);
		rep.setWholenessTosses(m_WholenessTosses);
		rep.setLastWhChkToss(m_LastWhChkToss);
		rep.setProfitTarget(m_ProfitTarget);
		rep.setStopLoss(m_StopLoss);
		rep.setSalePolicy(m_SalePolicy);
		rep.setPurchPolicy(m_PurchPolicy);
		for (String[] p : m_Policies) {
			ABCBlock.DiscountPolicy pol = rep.new DiscountPolicy(Short.parseShort(p[0].trim()));
			pol.m_Type = p[1];
			pol.m_Name = p[2];
			pol.m_Spec = p[3];
			rep.addDiscountPolicy(pol);
		}
		for (double[] dep : m_Deployments) {
			ABCBlock.QueuedDeploy qd = rep.new QueuedDeploy((long) dep[0]);
			qd.m_Bankroll = dep[1];
			qd.m_IBRatio = (float) dep[2];
			rep.addQueuedDeployment(qd);
		}
		return rep;
	}

	/** Policies come as <policyId>##<specification>. */
	private ABCBlock config(Element cBlock) {
		String sale = policy(ABCBlock.M_PolicySale, text(cBlock, "salePolicy"));
		String purch = policy(ABCBlock.M_PolicyPurch, text(cBlock, "purchPolicy"));
		float size = (float) num(cBlock, "trancheSize");
		if (sale == null || purch == null || size <= 0) {
			return fail("REQ_config_details", 400, "unknown discount policy or bad tranche size");
		}
		m_TrancheSize = size;
		m_ProfitTarget = (float) num(cBlock, "profitTarget");
		m_StopLoss = (float) num(cBlock, "stopLoss");
		m_SalePolicy = sale;
		m_PurchPolicy = purch;
		m_UseVFQ = Boolean.parseBoolean(text(cBlock, "useVFQ"));
		ABCBlock rep = reply("REP_details_config");
		rep.setTrancheSize(m_TrancheSize);
		rep.setProfitTarget(m_ProfitTarget);
		rep.setStopLoss(m_StopLoss);
		rep.setSalePolicy(m_SalePolicy);
		rep.setPurchPolicy(m_PurchPolicy);
		rep.setUseVFQ(m_UseVFQ);
		return rep;
	}

	private String policy(String type, String req) {
		int d = req.indexOf("##");
		if (d < 0) {
			return null;
		}
		String id = req.substring(0, d).trim();
		for (String[] p : m_Policies) {
			if (p[1].equals(type) && p[0].equals(id)) {
				return p[3].equals(req.substring(d + 2)) ? p[0] + "##" + p[3] : null;
			}
		}
		return null;
	}

	/**
	 * A bankroll of 0 takes all free SBC. It is deployed at once in tranches of btcChipStart when
	 * the game's IB ratio meets the required ratio, else queued for the next toss.
	 */
	private ABCBlock initBetting(double roll, double ratio) {
		if (roll == 0) {
			roll = m_SBC;
		}
		if (roll <= 0 || roll > m_SBC + 1e-9 || ratio < 0 || ratio > 99) {
			return fail("REQ_init_betting", 400, "bankroll must be positive and at most " + m_SBC
				+ " SBC, and the IB ratio from 0 to 99");
		}
		long next = toss(1);
		if (m_IBRatio * 100 < ratio) {
			m_Deployments.add(new double[] { next, roll, ratio });
		} else {
			m_SBC -= roll;
			int tId = 1 + Math.max(m_Tranches.isEmpty() ? 0 : m_Tranches.lastKey().intValue(),
				m_TrancheHistory.isEmpty() ? 0 : m_TrancheHistory.lastKey().intValue());
			for (double left = roll; left > 1e-9; left -= m_BTCChipStart, tId++) {
				String chip = Double.toString(Math.min(left, m_BTCChipStart));
				m_Tranches.put(Integer.valueOf(tId), new String[] { chip, "0", chip, "0", "true", "1",
					Double.toString(Double.parseDouble(chip) * m_TrancheSize / 100), "0", "0", "false" });
			}
			if (m_Active) {
				m_Additions += roll;
			} else {
				m_Bankroll = roll;
				m_Additions = 0;
				m_Subtractions = 0;
				m_FirstToss = next;
				m_LastToss = 0;
			}
		}
		m_Active = true;
		recordHistory();
		ABCBlock rep = reply("REP_betting_init");
		rep.setBettorId(m_BettorId);
		rep.setBankroll(roll);
		return rep;
	}

	/** Cash out every tranche (IB at the game's IB ratio) and drop the queued deployments. */
	private ABCBlock endBetting() {
		if (!m_Active) {
			return fail("REQ_end_betting", 409, "the account is not betting");
		}
		m_SBC += sum(0) + sum(1) * m_IBRatio;
		m_Tranches.clear();
		m_Orders.clear();
		m_Deployments.clear();
		m_Active = false;
		m_LastToss = toss(0);
		recordHistory();
		ABCBlock rep = reply("REP_betting_ended");
		rep.setBTCBalance(m_SBC);
		rep.setVFQTotal(m_VFQ);
		return rep;
	}

	/**
	 * Top up from free SBC; a top-up of 0 rebalances BTC and IB; both wait for an open order.
	 * Liquidation cancels the tranche's order and cashes it out (IB at the game's IB ratio).
	 */
	private ABCBlock modifyTranche(int tId, String mod, double amt) {
		String[] t = m_Tranches.get(Integer.valueOf(tId));
		if (t == null) {
			return fail("REQ_modify_tranche", 404, "no tranche " + tId);
		}
		double btc = Double.parseDouble(t[0]);
		double ib = Double.parseDouble(t[1]);
		if (mod.equals("liquidate")) {
			m_SBC += btc + ib * m_IBRatio;
			m_Subtractions += btc + ib * m_IBRatio;
			m_Tranches.remove(Integer.valueOf(tId));
			m_Orders.remove(Integer.valueOf(t[8].trim()));
		} else if (!t[8].trim().equals("0")) {
			return fail("REQ_modify_tranche", 409, "tranche " + tId + " has an open market order");
		} else if (mod.equals("topup") && amt > 0) {
			if (amt > m_SBC + 1e-9) {
				return fail("REQ_modify_tranche", 400, "top up is more than the free " + m_SBC + " SBC");
			}
			m_SBC -= amt;
			m_Additions += amt;
			t[0] = Double.toString(btc + amt);
			t[3] = Double.toString(Double.parseDouble(t[3]) + amt);
		} else if (mod.equals("topup")) {
			t[0] = Double.toString((btc + ib * m_IBRatio) / 2);
			t[1] = Double.toString((btc + ib * m_IBRatio) / 2 / m_IBRatio);
		} else {
			return fail("REQ_modify_tranche", 400, "unknown tranche modification " + mod);
		}
		recordHistory();
		ABCBlock rep = reply("REP_tranche_modified");
		rep.setBTCBalance(m_SBC);
		return rep;
	}

	private ABCBlock stats() {
		long now = System.currentTimeMillis();
		long next = m_ClockStart + (tossesPlayed() + 1) * m_TossMillis;
		ABCBlock rep = reply("REP_stats");
		rep.setBettorCount(m_BettorCount);
		rep.setNextToss(next);
		rep.setTossSeconds((int) ((next - now + 999) / 1000));
		rep.setTossRate(m_TossRate);
		rep.setIBRatio(m_IBRatio);
		rep.setVFQRatio(m_VFQRatio);
		rep.setWholenessTosses(m_GameWholeness);
		return rep;
	}

	private ABCBlock orders() {
		ABCBlock rep = reply("REP_order_book");
		for (Integer oId : m_Orders.keySet()) {
			String[] o = m_Orders.get(oId);
			ABCBlock.OpenOrder ord = rep.new OpenOrder(oId.intValue());
			ord.m_TrancheId = Integer.parseInt(o[0].trim());
			ord.m_IB = Double.parseDouble(o[1]);
			ord.m_FirstToss = Long.parseLong(o[2].trim());
			ord.m_Age = Byte.parseByte(o[3].trim());
			ord.m_SalePolicy = o[4].trim();
			ord.m_PurchPolicy = o[5].trim();
			rep.addOpenOrder(ord);
		}
		return rep;
	}

	private ABCBlock accountHistory() {
		ABCBlock rep = reply("REP_account_hist");
		for (Long toss : m_AcctHistory.keySet()) {
			String[] h = m_AcctHistory.get(toss);
			ABCBlock.AccountHistory hist = rep.new AccountHistory(toss.longValue());
			hist.m_BtcBal = Double.parseDouble(h[0]);
			hist.m_BtcChipBal = Double.parseDouble(h[1]);
			hist.m_IBBal = Double.parseDouble(h[2]);
			hist.m_VFQBal = Double.parseDouble(h[3]);
			hist.m_Additions = Double.parseDouble(h[4]);
			hist.m_Subtractions = Double.parseDouble(h[5]);
			hist.m_IBRatio = Double.parseDouble(h[6]);
			hist.m_ProfitTarget = Float.parseFloat(h[7]);
			hist.m_StopLoss = Float.parseFloat(h[8]);
			hist.m_TrancheCount = Integer.parseInt(h[9].trim());
			hist.m_TrancheSize = Float.parseFloat(h[10]);
			rep.addAccountHistory(hist);
		}
		return rep;
	}

	private ABCBlock trancheHistory(int trancheId) {
		TreeMap<Long, String[]> tHist = m_TrancheHistory.get(Integer.valueOf(trancheId));
		if (tHist == null) {
			return fail("REQ_tranche_hist", 404, "no history for tranche " + trancheId);
		}
		ABCBlock rep = reply("REP_tranche_hist");
		for (Long toss : tHist.keySet()) {
			String[] h = tHist.get(toss);
			ABCBlock.TrancheHistory hist = rep.new TrancheHistory(trancheId, toss.longValue());
			hist.m_BtcBal = Double.parseDouble(h[0]);
			hist.m_BtcChipBal = Double.parseDouble(h[1]);
			hist.m_IBBal = Double.parseDouble(h[2]);
			hist.m_Additions = Double.parseDouble(h[3]);
			hist.m_IBRatio = Double.parseDouble(h[4]);
			hist.m_Bonus = Boolean.parseBoolean(h[5].trim());
			hist.m_Active = Boolean.parseBoolean(h[6].trim());
			rep.addTrancheHistory(hist);
		}
		return rep;
	}

	/**
	 * In: open a deposit that the user pays into the ABC wallet. Out: pay the user from the ABC
	 * wallet at once.
	 */
	private ABCBlock transfer(String dir, String asset, double qty) {
		int a = Arrays.asList(M_Assets).indexOf(asset);
		if (a < 0 || qty <= 0 || !(dir.equals("in") || dir.equals("out"))) {
			return fail("REQ_wallet_xfer", 400, "transfers are in or out, of a positive amount of SBC or VFQ");
		}
		VoucherPublisherService vp = VoucherPublisherService.get();
		if (dir.equals("in")) {
			m_Deposits.put(Integer.valueOf(++m_LastTransId),
				new Object[] { asset, Double.valueOf(qty), Double.valueOf(vp.balance(OfsKeys.ABC_WALLET_VS, asset)) });
		} else {
			double bal = (a == 0) ? m_SBC : m_VFQ;
			if (qty > bal + 1e-9) {
				return fail("REQ_wallet_xfer", 400, "withdrawal is more than the " + bal + " " + asset + " held");
			}
			if (!vp.transfer(OfsKeys.ABC_WALLET_VS, OfsKeys.USER_VS, asset, qty)) {
				return fail("REQ_wallet_xfer", 503, "the ABC wallet cannot pay " + qty + " " + asset);
			}
			if (a == 0) {
				m_SBC -= qty;
			} else {
				m_VFQ -= qty;
			}
			++m_LastTransId;
			recordHistory();
		}
		ABCBlock rep = reply("REP_wallet_xfer");
		rep.setTransId(m_LastTransId);
		rep.setWalletId(OfsKeys.ABC_WALLET_VS);
		return rep;
	}

	/** Credit a deposit once the ABC wallet holds the payment. */
	private ABCBlock confirmTransfer(int transId) {
		Object[] dep = m_Deposits.get(Integer.valueOf(transId));
		if (dep == null) {
			return fail("REQ_confirm_xfer", 404, "no deposit " + transId + " waiting");
		}
		String asset = (String) dep[0];
		double qty = ((Double) dep[1]).doubleValue();
		double paid = VoucherPublisherService.get().balance(OfsKeys.ABC_WALLET_VS, asset)
			- ((Double) dep[2]).doubleValue();
		if (paid < qty - 1e-9) {
			return fail("REQ_confirm_xfer", 402, "payment of " + qty + " " + asset + " for deposit "
				+ transId + " not received");
		}
		m_Deposits.remove(Integer.valueOf(transId));
		ABCBlock rep = reply("REP_xfer_confirmed");
		rep.setTransId(transId);
		if (asset.equals("SBC")) {
			m_SBC += qty;
			rep.setNewBal(m_SBC);
		} else {
			m_VFQ += qty;
			rep.setNewBal(m_VFQ);
		}
		recordHistory();
		return rep;
	}

	/** Write the account, and each tranche, into the history of the current toss. */
	private void recordHistory() {
		long toss = toss(0);
		double value = m_SBC + sum(0) + sum(1) * m_IBRatio;
		m_AcctHistory.put(Long.valueOf(toss), new String[] { "0",
			Double.toString(sum(0)), Double.toString(sum(1)), Double.toString(m_VFQ),
			Double.toString(m_Additions), Double.toString(m_Subtractions), Double.toString(m_IBRatio),
			Float.toString(m_ProfitTarget), Float.toString(m_StopLoss), Integer.toString(m_Tranches.size()),
			Float.toString(m_TrancheSize) });
		for (Integer tId : m_Tranches.keySet()) {
			String[] t = m_Tranches.get(tId);
			trancheHist(tId.intValue()).put(Long.valueOf(toss), new String[] { "0", t[0], t[1], t[3],
				Double.toString(m_IBRatio), t[9], t[4] });
		}
		if (m_Active && value > m_HighValue) {
			m_HighValue = value;
			m_HighToss = toss;
		}
		if (m_Active && value < m_LowValue) {
			m_LowValue = value;
			m_LowToss = toss;
		}
	}

	private TreeMap<Long, String[]> trancheHist(int tId) {
		TreeMap<Long, String[]> tHist = m_TrancheHistory.get(Integer.valueOf(tId));
		if (tHist == null) {
			tHist = new TreeMap<Long, String[]>();
			m_TrancheHistory.put(Integer.valueOf(tId), tHist);
		}
		return tHist;
	}

	/** @return how many tosses the clock has counted since the server started */
	private long tossesPlayed() {
		return (System.currentTimeMillis() - m_ClockStart) / m_TossMillis;
	}

	/** @return the id of the last toss completed (ahead 0) or of a later one */
	private long toss(int ahead) {
		return Long.parseLong(m_TossFormat.format(new Date(m_ClockStart + (tossesPlayed() + ahead) * m_TossMillis)));
	}

	/** @return the id of a toss that the data file counts from the last one completed (0), or 0 for none (empty) */
	private long dataToss(Properties data, String key) {
		String rel = data.getProperty(key).trim();
		return rel.isEmpty() ? 0 : toss(Integer.parseInt(rel));
	}

	/** @return the sum over the tranches of one field (0 BTC, 1 IB) */
	private double sum(int field) {
		double total = 0;
		for (String[] t : m_Tranches.values()) {
			total += Double.parseDouble(t[field]);
		}
		return total;
	}

	private ABCBlock reply(String opcode) {
		ABCBlock rep = new ABCBlock(false);
		rep.setOpcode(opcode);
		return rep;
	}

	/**
	 * An error block. It names the reply opcode when ABCListener hands an error of that reply to
	 * its pane, else the request opcode, which ABCListener shows as it is.
	 */
	private ABCBlock fail(String opcode, int code, String msg) {
		String[] paired = { "REQ_balances", "REP_balances", "REQ_tranches", "REP_tranches",
			"REQ_account_details", "REP_account_details", "REQ_config_details", "REP_details_config",
			"REQ_init_betting", "REP_betting_init", "REQ_end_betting", "REP_betting_ended",
			"REQ_stats", "REP_stats", "REQ_modify_tranche", "REP_tranche_modified",
			"REQ_order_book", "REP_order_book", "REQ_account_hist", "REP_account_hist",
			"REQ_tranche_hist", "REP_tranche_hist", "REQ_wallet_xfer", "REP_wallet_xfer",
			"REQ_confirm_xfer", "REP_xfer_confirmed" };
		ABCBlock err = new ABCBlock(true);
		err.setOpcode(opcode);
		for (int i = 0; i < paired.length; i += 2) {
			if (paired[i].equals(opcode)) {
				err.setOpcode(paired[i + 1]);
			}
		}
		err.setErrCode(code);
		err.setErrMsg(msg);
		return err;
	}

	private static String text(Element cBlock, String name) {
		String val = cBlock.elementTextTrim(name);
		return (val == null) ? "" : val;
	}

	private static double num(Element cBlock, String name) {
		return Double.parseDouble(text(cBlock, name));
	}
}
