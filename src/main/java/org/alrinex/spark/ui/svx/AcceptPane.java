package org.alrinex.spark.ui.svx;

import javax.swing.JTextField;

import org.alrinex.spark.SVXBlock;
import org.alrinex.spark.SVXClientBlock;
import org.alrinex.spark.WalletClient;

/**
 * Accepts an open offer: the price is paid into the exchange's escrow through the wallet, then
 * the funding is confirmed and the offered asset is paid to the user's wallet.
 */
public final class AcceptPane extends XWorkPane {

	private JTextField m_OfferId;

	public AcceptPane(WalletClient plugin, XTabManager mgr) {
		super(plugin, mgr, "Accept an offer");
		m_OfferId = addField("Offer id", "offerId");
		addButton("Accept", new Runnable() {
			@Override
			public void run() {
				int id = readOfferId(m_OfferId);
				if (id <= 0) {
					return;
				}
				SVXClientBlock cBlock = new SVXClientBlock();
				cBlock.setOpcode("REQ_accept_offer");
				cBlock.setOfferId(id);
				send(cBlock);
			}
		});
		addFundButton();
		addMenuButton();
	}

	/**
	 * Show the REP_accept_entered reply and pay the price through the wallet.
	 *
	 * @param accept -- the reply from SVX, already decoded
	 */
	public void processAcceptReply(SVXBlock accept) {
		if (!replyOk(accept, "accept offer")) {
			return;
		}
		double cost = accept.getQuantity() * accept.getPrice();
		showReply("Offer " + accept.getOfferId() + " accepted: " + accept.getQuantity() + " " + accept.getAsset()
				+ " for " + cost + " " + accept.getPayAsset() + ".\n"
				+ "Pay it in the Wallet tab, then Confirm Funding.");
		SVXClientBlock fundBlock = new SVXClientBlock();
		fundBlock.setOpcode("REQ_fund_accept");
		fundBlock.setOfferId(accept.getOfferId());
		fundBlock.setVSnumber(m_Plugin.getLoginSecrets().getVSnumber());
		startFunding(accept.getPayAsset(), cost, fundBlock);
	}

	/**
	 * Show the REP_offer_funded reply: the trade is done.
	 *
	 * @param funded -- the reply from SVX, already decoded
	 */
	public void processFundingReply(SVXBlock funded) {
		if (!replyOk(funded, "accept funding")) {
			return;
		}
		showReply("Offer " + funded.getOfferId() + " is " + funded.getStatus() + ": " + funded.getQuantity() + " "
				+ funded.getAsset() + " were paid to your wallet.");
	}
}
