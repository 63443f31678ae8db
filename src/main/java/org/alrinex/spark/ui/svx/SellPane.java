package org.alrinex.spark.ui.svx;

import javax.swing.JTextField;

import org.alrinex.spark.SVXBlock;
import org.alrinex.spark.SVXClientBlock;
import org.alrinex.spark.WalletClient;

/**
 * Sells an amount of an asset to the exchange: it asks for the terms, pays the asset into the
 * exchange's escrow through the wallet, and confirms the sale.
 */
public final class SellPane extends XWorkPane {

	private JTextField m_Asset;
	private JTextField m_Quantity;
	private SVXBlock m_Terms;

	public SellPane(WalletClient plugin, XTabManager mgr) {
		super(plugin, mgr, "Sell to the exchange");
		m_Asset = addField("Asset", "asset");
		m_Quantity = addField("Quantity", "quantity");
		addButton("Get Terms", new Runnable() {
			@Override
			public void run() {
				double qty = readAmount(m_Quantity);
				if (qty <= 0) {
					return;
				}
				SVXClientBlock cBlock = new SVXClientBlock();
				cBlock.setOpcode("REQ_sale_terms");
				cBlock.setAsset(m_Asset.getText().trim());
				cBlock.setQuantity(qty);
				send(cBlock);
			}
		});
		addButton("Sell", new Runnable() {
			@Override
			public void run() {
				if (m_Terms == null) {
					m_TabManager.showError("cannot sell", "get the sale terms first");
					return;
				}
				SVXClientBlock fundBlock = new SVXClientBlock();
				fundBlock.setOpcode("REQ_sell_voucher");
				fundBlock.setOfferId(m_Terms.getOfferId());
				fundBlock.setVSnumber(m_Plugin.getLoginSecrets().getVSnumber());
				startFunding(m_Terms.getAsset(), m_Terms.getQuantity(), fundBlock);
			}
		});
		addFundButton();
		addMenuButton();
	}

	/**
	 * Show the REP_sale_terms reply.
	 *
	 * @param terms -- the reply from SVX, already decoded
	 */
	public void processSaleTerms(SVXBlock terms) {
		if (!replyOk(terms, "sale terms")) {
			return;
		}
		m_Terms = terms;
		showReply("Selling " + terms.getQuantity() + " " + terms.getAsset() + " at " + terms.getPrice()
				+ " " + terms.getPayAsset() + " each pays you " + terms.getQuantity() * terms.getPrice()
				+ " " + terms.getPayAsset() + " (terms " + terms.getOfferId() + ").\n"
				+ "Click Sell to pay the asset in the Wallet tab, then Confirm Funding.");
	}

	/**
	 * Show the REP_voucher_sold reply.
	 *
	 * @param sold -- the reply from SVX, already decoded
	 */
	public void processFundingReply(SVXBlock sold) {
		if (!replyOk(sold, "sale")) {
			return;
		}
		m_Terms = null;
		showReply("Sold " + sold.getQuantity() + " " + sold.getAsset() + ": "
				+ sold.getQuantity() * sold.getPrice() + " " + sold.getPayAsset()
				+ " were paid to your wallet.");
	}
}
