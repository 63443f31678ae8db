package org.alrinex.spark.ui.svx;

import java.util.ArrayList;

import javax.swing.JTextField;

import org.alrinex.spark.SVXBlock;
import org.alrinex.spark.SVXClientBlock;
import org.alrinex.spark.WalletClient;

/**
 * The user's own offers: their status, funding an offer not yet funded, picking up the proceeds
 * of a filled offer and cancelling an open one.
 */
public final class OffersPane extends XWorkPane {

	private JTextField m_OfferId;
	private ArrayList<SVXBlock.Offer> m_Offers = new ArrayList<SVXBlock.Offer>();

	public OffersPane(WalletClient plugin, XTabManager mgr) {
		super(plugin, mgr, "My offers");
		m_OfferId = addField("Offer id", "offerId");
		addButton("Refresh", new Runnable() {
			@Override
			public void run() {
				SVXClientBlock cBlock = new SVXClientBlock();
				cBlock.setOpcode("REQ_offer_status");
				send(cBlock);
			}
		});
		addButton("Fund", new Runnable() {
			@Override
			public void run() {
				int id = readOfferId(m_OfferId);
				if (id <= 0) {
					return;
				}
				for (SVXBlock.Offer offer : m_Offers) {
					if (offer.m_OfferId == id) {
						SVXClientBlock fundBlock = new SVXClientBlock();
						fundBlock.setOpcode("REQ_fund_offer");
						fundBlock.setOfferId(id);
						startFunding(offer.m_Asset, offer.m_Quantity, fundBlock);
						return;
					}
				}
				m_TabManager.showError("cannot fund offer " + id, "not one of your offers; click Refresh");
			}
		});
		addFundButton();
		addOfferButton("Pick Up", "REQ_offer_pickup");
		addOfferButton("Cancel Offer", "REQ_cancel_offer");
		addMenuButton();
	}

	private void addOfferButton(String label, final String opcode) {
		addButton(label, new Runnable() {
			@Override
			public void run() {
				int id = readOfferId(m_OfferId);
				if (id <= 0) {
					return;
				}
				SVXClientBlock cBlock = new SVXClientBlock();
				cBlock.setOpcode(opcode);
				cBlock.setOfferId(id);
				cBlock.setVSnumber(m_Plugin.getLoginSecrets().getVSnumber());
				send(cBlock);
			}
		});
	}

	/**
	 * Show the REP_offer_status reply.
	 *
	 * @param offers -- the reply from SVX, already decoded
	 */
	public void processOffersReply(SVXBlock offers) {
		if (!replyOk(offers, "offer status")) {
			return;
		}
		m_Offers = offers.getOffers();
		showReply(SearchPane.listOffers(offers));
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

	/**
	 * Show the REP_offer_pickup reply.
	 *
	 * @param pickup -- the reply from SVX, already decoded
	 */
	public void processPickupReply(SVXBlock pickup) {
		if (!replyOk(pickup, "pickup")) {
			return;
		}
		showReply("Offer " + pickup.getOfferId() + ": " + pickup.getQuantity() * pickup.getPrice() + " "
				+ pickup.getPayAsset() + " were paid to your wallet.");
	}

	/**
	 * Show the REP_offer_canceled reply.
	 *
	 * @param cancel -- the reply from SVX, already decoded
	 */
	public void processCancelReply(SVXBlock cancel) {
		if (!replyOk(cancel, "cancel")) {
			return;
		}
		showReply("Offer " + cancel.getOfferId() + " is canceled; " + cancel.getQuantity() + " "
				+ cancel.getAsset() + " in escrow were returned to your wallet.");
	}
}
