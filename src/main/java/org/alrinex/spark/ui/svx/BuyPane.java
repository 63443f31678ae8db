/*
 * Asks the exchange what buying a quantity of an asset costs and shows the terms; no payment is
 * made here.
 */
package org.alrinex.spark.ui.svx;

import javax.swing.JTextField;

import org.alrinex.spark.SVXBlock;
import org.alrinex.spark.SVXClientBlock;
import org.alrinex.spark.WalletClient;

/**
 * Asks the exchange what buying an amount of an asset costs.
 */
public final class BuyPane extends XWorkPane {

	private JTextField m_Asset;
	private JTextField m_Quantity;

	public BuyPane(WalletClient plugin, XTabManager mgr) {
		super(plugin, mgr, "Buy from the exchange");
		m_Asset = addField("Asset", "asset");
		m_Quantity = addField("Quantity", "quantity");
		addButton("Get Terms", new Runnable() {
			@Override
			public void run() {
				double qty = readAmount(m_Quantity);
				// A quantity of zero or less sends no request.
				if (qty <= 0) {
					return;
				}
				SVXClientBlock cBlock = new SVXClientBlock();
				cBlock.setOpcode("REQ_purchase_terms");
				cBlock.setAsset(m_Asset.getText().trim());
				cBlock.setQuantity(qty);
				send(cBlock);
			}
		});
		addMenuButton();
	}

	/**
	 * Show the REP_purchase_terms reply.
	 *
	 * @param terms -- the reply from SVX, already decoded
	 */
	public void processPurchaseTerms(SVXBlock terms) {
		// A failed reply leaves the pane unchanged.
		if (!replyOk(terms, "purchase terms")) {
			return;
		}
		// The total is quantity times price, so 2 units at 1.5 each show a cost of 3.0 in the pay
		// asset.
		showReply("Buying " + terms.getQuantity() + " " + terms.getAsset() + " at " + terms.getPrice()
				+ " " + terms.getPayAsset() + " each costs " + terms.getQuantity() * terms.getPrice()
				+ " " + terms.getPayAsset() + ".");
	}
}
