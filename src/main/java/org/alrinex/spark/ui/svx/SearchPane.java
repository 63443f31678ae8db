package org.alrinex.spark.ui.svx;

import javax.swing.JTextField;

import org.alrinex.spark.SVXBlock;
import org.alrinex.spark.SVXClientBlock;
import org.alrinex.spark.WalletClient;

/**
 * Lists the open offers on the exchange, of one asset or of all.
 */
public final class SearchPane extends XWorkPane {

	private JTextField m_Asset;

	public SearchPane(WalletClient plugin, XTabManager mgr) {
		super(plugin, mgr, "Search the open offers");
		m_Asset = addField("Asset (empty for all)", "asset");
		addButton("Search", new Runnable() {
			@Override
			public void run() {
				SVXClientBlock cBlock = new SVXClientBlock();
				cBlock.setOpcode("REQ_get_offers");
				cBlock.setAsset(m_Asset.getText().trim());
				send(cBlock);
			}
		});
		addMenuButton();
	}

	/**
	 * Show the REP_offers reply.
	 *
	 * @param offers -- the reply from SVX, already decoded
	 */
	public void processOffersReply(SVXBlock offers) {
		if (!replyOk(offers, "search")) {
			return;
		}
		showReply(listOffers(offers));
	}

	/** @return one line per offer of the reply */
	static String listOffers(SVXBlock offers) {
		StringBuilder list = new StringBuilder(1024);
		list.append("Id\tOffered\tAsset\tPrice\tWanted\tStatus\n");
		for (SVXBlock.Offer offer : offers.getOffers()) {
			list.append(offer.m_OfferId + "\t" + offer.m_Quantity + "\t" + offer.m_Asset + "\t" + offer.m_Price
					+ "\t" + offer.m_PayAsset + "\t" + offer.m_Status + "\n");
		}
		if (offers.getOffers().isEmpty()) {
			list.append("(no offers)\n");
		}
		return list.toString();
	}
}
