package org.alrinex.spark.ui.svx;

import javax.swing.JTextField;

import org.alrinex.spark.SVXBlock;
import org.alrinex.spark.SVXClientBlock;
import org.alrinex.spark.WalletClient;

/**
 * Enters an offer on the exchange and funds it: the offered asset is paid into the exchange's
 * escrow through the wallet, then the funding is confirmed.
 */
public final class TradePane extends XWorkPane {

	private JTextField m_Asset;
	private JTextField m_Quantity;
	private JTextField m_PayAsset;
	private JTextField m_Price;

	public TradePane(WalletClient plugin, XTabManager mgr) {
		super(plugin, mgr, "Enter an offer");
		m_Asset = addField("Offered asset", "asset");
		m_Quantity = addField("Quantity", "quantity");
		m_PayAsset = addField("Wanted asset", "payAsset");
		m_Price = addField("Price per unit", "price");
		addButton("Enter Offer", new Runnable() {
			@Override
			public void run() {
				double qty = readAmount(m_Quantity);
				double price = qty > 0 ? readAmount(m_Price) : 0;
				if (price <= 0) {
					return;
				}
				SVXClientBlock cBlock = new SVXClientBlock();
				cBlock.setOpcode("REQ_enter_offer");
				cBlock.setAsset(m_Asset.getText().trim());
				cBlock.setQuantity(qty);
				cBlock.setPayAsset(m_PayAsset.getText().trim());
				cBlock.setPrice(price);
				send(cBlock);
			}
		});
		addFundButton();
		addMenuButton();
	}

	/**
	 * Show the REP_offer_entered reply and pay the offer's escrow through the wallet.
	 *
	 * @param offer -- the reply from SVX, already decoded
	 */
	public void processOfferReply(SVXBlock offer) {
		if (!replyOk(offer, "enter offer")) {
			return;
		}
		showReply("Offer " + offer.getOfferId() + " entered: " + offer.getQuantity() + " " + offer.getAsset()
				+ " for " + offer.getPrice() + " " + offer.getPayAsset() + " each.\n"
				+ "Pay it in the Wallet tab, then Confirm Funding.");
		SVXClientBlock fundBlock = new SVXClientBlock();
		fundBlock.setOpcode("REQ_fund_offer");
		fundBlock.setOfferId(offer.getOfferId());
		startFunding(offer.getAsset(), offer.getQuantity(), fundBlock);
	}

	/**
	 * Show the REP_offer_funded reply.
	 *
	 * @param funded -- the reply from SVX, already decoded
	 */
	public void processFundingReply(SVXBlock funded) {
		if (!replyOk(funded, "offer funding")) {
			return;
		}
		showReply("Offer " + funded.getOfferId() + " is funded and " + funded.getStatus() + ".");
	}
}
