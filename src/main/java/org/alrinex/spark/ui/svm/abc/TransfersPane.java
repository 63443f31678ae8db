package org.alrinex.spark.ui.svm.abc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.ABCClientBlock;
import org.alrinex.spark.ABCListener;
import org.alrinex.spark.VPAssetConfig;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.WebMessage;
import org.alrinex.spark.XMLConfirmPayment;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.VoucherTableModel;
import org.alrinex.spark.ui.wallet.ConfirmPane;
import org.alrinex.spark.ui.wallet.HomePane;
import org.alrinex.spark.ui.wallet.PaymentPane;
import org.alrinex.spark.ui.wallet.WTabManager;

	/**
	 * Work pane that moves the two ABC-approved assets between the wallet and the ABC game
	 * account. A deposit is funded by an escrow payment from the wallet and then confirmed. A
	 * withdrawal ends on a pickup page. m_TransId is 0 whenever no transfer is pending.
	 */
	public final class TransfersPane extends AWorkPane {
		
		final private String M_XferAsset1 = "SBC"; // first in the series of ABC-approved assets
		final private String M_XferAsset2 = "VFQ"; // second in the series of ABC-approved assets
		private AbstractAction m_DepositAction;
		private JButton m_DepositButton;
		private AbstractAction m_WithdrawAction;
		private JButton m_WithdrawButton;
		private AbstractAction m_PickupAction;
		private JButton m_PickupButton;
		// the "workplace" shoe-box goes inside the JScrollPane :
	    private JPanel m_TransferPanel;
	    // transfer quantities and the components inside the m_TransferPanel :
	    private double m_DepositAvail1; // amount of first asset avail to deposit
	    /**
	     * Withdrawal availability comes from AHomePane, while deposit availability comes from the
	     * wallet's voucher sums.
	     */
	    private double m_WithdrawAvail1; // amount of first asset avail to withdraw
	    private double m_DepositAvail2; // amount of second asset avail to deposit
	    private double m_WithdrawAvail2; // amount of second asset avail to withdraw
		private JTextField m_DepAmt1; // entry for amount of deposit of first asset
		private JTextField m_DepAmt2; // entry for amount of deposit of second asset
		private JTextField m_WithAmt1; // entry for amount of withdrawal of first asset
		private JTextField m_WithAmt2; // entry for amount of withdrawal of second asset
		private JRadioButton m_DepositSBC; // select deposit of SBC
		private JRadioButton m_DepositVFQ; // select deposit of VFQ
		private ButtonGroup m_DepositGroup; // associate buttons in one group
		private JRadioButton m_WithdrawSBC; // select withdrawal of SBC
		private JRadioButton m_WithdrawVFQ; // select withdrawal of VFQ
		private ButtonGroup m_WithdrawGroup; // associate buttons in one group
		/**
		 * The transfer state below is set when a request is sent or a reply arrives. It is cleared
		 * after a pickup or a matching confirmation.
		 */
		private String m_Currency;
		private double m_XferAmt;
		/**
		 * True for a deposit and false for a withdrawal. It is set each time a request is built.
		 */
		private boolean m_XferWasIn;
		private int m_TransId;
		private String m_ABCWalletId;
		private boolean m_PickupMode;
		
		/** Constructor.
		 * 
		 * @param plugin -- the WalletClient plugin object
		 * @param home -- the AHomePane object
		 * @param mgr -- the ATabManager object
		 */
		public TransfersPane(WalletClient plugin, AHomePane home, ATabManager mgr) {
			super(plugin, home, mgr);
			m_Currency = "";
			m_ABCWalletId = "";
			// set the user instructions :
			String transTxt = "This panel is used to transfer value from your "
					+ "AlriNex wallet to your ABC game account "
					+ "(Deposit), or to transfer it from your ABC "
					+ "game account back to your wallet (Withdraw).<br/>"
					+ "<br/>Enter any amount up to the quantity available and "
					+ "click the appropriate button.  If you have no value "
					+ "available, the corresponding button will be inactive.";
			m_UserInstructs = transTxt;
			// Set the Deposit action and build its button :
			setDepositAction();
			m_DepositButton = new JButton(m_DepositAction);
			m_DepositButton.setFont(m_TabManager.M_ButtonFont);
			m_DepositButton.setToolTipText("Deposit the entered amount to your "
					+ "game account from your wallet");
			// Both buttons start disabled. prepDisplay() enables them once it knows the available
			// amounts.
			m_DepositButton.setEnabled(false);
			m_DepositButton.setBackground(Color.GREEN);
			// Set the Withdraw action and build its button :
			setWithdrawAction();
			m_WithdrawButton = new JButton(m_WithdrawAction);
			m_WithdrawButton.setFont(m_TabManager.M_ButtonFont);
			m_WithdrawButton.setToolTipText("Withdraw the entered amount from "
					+ "your game account to your wallet");
			m_WithdrawButton.setEnabled(false);
			m_WithdrawButton.setBackground(Color.RED);
			// Set the Pickup action and build its button :
			setPickupAction();
			m_PickupButton = new JButton(m_PickupAction);
			m_PickupButton.setFont(m_TabManager.M_ButtonFont);
			m_PickupButton.setToolTipText("Pick up the voucher payment sent to "
					+ "your wallet");
			// set up the area for the panel entry components :
			m_TransferPanel = new JPanel();
			m_TransferPanel.setOpaque(true);
			m_TransferPanel.setBorder(null);
			m_TransferPanel.setLayout(new GridBagLayout());
			m_TransferPanel.setPreferredSize(new Dimension(470, 200));
			m_TransferPanel.setBackground(Color.YELLOW);
			// Set up the entry field for deposit :
			m_DepAmt1 = new JTextField(8);
			m_DepAmt1.setDropTarget(null); // no dropping allowed
			m_DepAmt1.setHorizontalAlignment(JTextField.LEFT);
			Dimension entrySz = new Dimension(30, 20);
			m_DepAmt1.setPreferredSize(entrySz);
			m_DepAmt1.setText("0.0"); // default to zero
			m_DepAmt1.setToolTipText("enter the amount you wish to transfer from "
					+ "your wallet to your game account, in mBTC");
			// Set up the entry field for deposit :
			m_DepAmt2 = new JTextField(8);
			m_DepAmt2.setDropTarget(null); // no dropping allowed
			m_DepAmt2.setHorizontalAlignment(JTextField.LEFT);
			m_DepAmt2.setPreferredSize(entrySz);
			m_DepAmt2.setText("0.0"); // default to zero
			m_DepAmt2.setToolTipText("enter the amount you wish to transfer from "
					+ "your wallet to your game account");
			// Set up the entry field for withdrawal :
			m_WithAmt1 = new JTextField(8);
			m_WithAmt1.setDropTarget(null); // no dropping allowed
			m_WithAmt1.setHorizontalAlignment(JTextField.LEFT);
			m_WithAmt1.setPreferredSize(entrySz);
			m_WithAmt1.setText("0.0"); // default to zero
			m_WithAmt1.setToolTipText("enter the amount you wish to transfer from "
					+ "your game account to your wallet, in BTC");
			// Set up the entry field for withdrawal of second asset
			m_WithAmt2 = new JTextField(8);
			m_WithAmt2.setDropTarget(null); // no dropping allowed
			m_WithAmt2.setHorizontalAlignment(JTextField.LEFT);
			m_WithAmt2.setPreferredSize(entrySz);
			m_WithAmt2.setText("0.0"); // default to zero
			m_WithAmt2.setToolTipText("enter the amount you wish to transfer from "
					+ "your game account to your wallet");
			// Set asset type for deposit and withdraw, and group the buttons
			Dimension radioSz = new Dimension(20, 20);
			m_DepositSBC = new JRadioButton(M_XferAsset1, true);
			m_DepositSBC.setToolTipText("Select to deposit SBC");
			m_DepositSBC.addActionListener(this);
			m_DepositSBC.setPreferredSize(radioSz);
			m_DepositVFQ = new JRadioButton(M_XferAsset2, false);
			m_DepositVFQ.setToolTipText("Select to deposit VFQ");
			m_DepositVFQ.addActionListener(this);
			m_DepositVFQ.setPreferredSize(radioSz);
			m_DepositGroup = new ButtonGroup();
			m_DepositGroup.add(m_DepositSBC);
			m_DepositGroup.add(m_DepositVFQ);
			m_WithdrawSBC = new JRadioButton(M_XferAsset1, true);
			m_WithdrawSBC.setToolTipText("Select to withdraw SBC");
			m_WithdrawSBC.addActionListener(this);
			m_WithdrawSBC.setPreferredSize(radioSz);
			m_WithdrawVFQ = new JRadioButton(M_XferAsset2, false);
			m_WithdrawVFQ.setToolTipText("Select to withdraw VFQ");
			m_WithdrawVFQ.addActionListener(this);
			m_WithdrawVFQ.setPreferredSize(radioSz);
			m_WithdrawGroup = new ButtonGroup();
			m_WithdrawGroup.add(m_WithdrawSBC);
			m_WithdrawGroup.add(m_WithdrawVFQ);
		}
		
		/** Prepare the TransfersPane for display.
		 * 
		 * Put user instructions and fields into the panes for this display.
		 * 
		 */
		@Override
		public void prepDisplay() {
			// lay a border-label onto the JPanel :
			buildScreenLabel("Perform transfers between your wallet and account");
			AHomePane ahp = (AHomePane)m_ParentHome;
			m_WithdrawAvail1 = ahp.getAvailSBC();
			m_WithdrawAvail2 = ahp.getAvailVFQ();
			// Amounts show with exactly four decimals and locale grouping in threes. For example,
			// 1234.5 appears as "1,234.5000" in a locale that groups with commas.
			DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
			df.setMaximumFractionDigits(4);
			df.setMinimumFractionDigits(4);
			df.setGroupingSize(3);
			// put components into the JPanel :
			m_TransferPanel.removeAll();
			m_GBC.anchor = GridBagConstraints.NORTH;
			m_GBC.gridwidth = GridBagConstraints.REMAINDER;
			m_GBC.fill = GridBagConstraints.HORIZONTAL;
			// first, get the available asset quantities from the wallet :
			HomePane whp = m_Plugin.getWalletTabManager().getHomePane();
			VoucherTableModel vtm = whp.getVoucherModel();
			m_DepositAvail1 = vtm.getVoucherAssetSum(M_XferAsset1);
			m_DepositAvail2 = vtm.getVoucherAssetSum(M_XferAsset2);
			// Two layouts share this panel: the Deposit and Withdraw entry rows, or the pickup
			// notice shown after a withdrawal reply.
			if (!m_PickupMode) {
				m_ButtonPane.removeAll();
				m_DepositButton.setVisible(true);
				m_WithdrawButton.setVisible(true);
				m_ButtonPane.add(Box.createHorizontalStrut(105));
				m_ButtonPane.add(m_DepositButton);
				m_ButtonPane.add(Box.createHorizontalStrut(100));
				m_ButtonPane.add(m_WithdrawButton);
				m_PickupButton.setVisible(false);
				m_GBC.gridheight = 9;
				// build input fields for deposit from first asset :
				JPanel depPane = new JPanel(new GridLayout(1, 4, 5, 5));
				depPane.setOpaque(true);
				depPane.setBorder(null);
				Dimension lineSz = new Dimension(470, 25);
				depPane.setPreferredSize(lineSz);
				depPane.setBackground(Color.GREEN);
				// put the Deposit label on a JLabel, over the depAmt field
				JLabel depLab = new JLabel("Deposit : ");
				depLab.setFont(ahp.M_LabelFont);
				depLab.setHorizontalAlignment(SwingConstants.TRAILING);
				depLab.setBorder(m_InsetBorder);
				// associate the JLabel with the entry field for accessibility :
				depLab.setLabelFor(m_DepAmt1);
				// Put the amt avail label on a JTextField, over the available field
				JTextField depAvail = new JTextField(8);
				depAvail.setDropTarget(null);
				depAvail.setEditable(false);
				depAvail.setOpaque(false);
				depAvail.setHorizontalAlignment(SwingConstants.LEFT);
				depAvail.setBorder(m_InsetBorder);
				depAvail.setBackground(m_Plugin.m_LabelBackColor);
				depAvail.setFocusable(false);
				Dimension entrySz = new Dimension(50, 20);
				depAvail.setPreferredSize(entrySz);
				depAvail.setText("( " + df.format(m_DepositAvail1) + " "
						+ M_XferAsset1 + " )");
				depAvail.setToolTipText("the amount of " + M_XferAsset1
						+ " available in your wallet, in mBTC");
				// now put them into this panel :
				depPane.add(m_DepositSBC);
				depPane.add(depLab);
				depPane.add(m_DepAmt1);
				depPane.add(depAvail);
				m_TransferPanel.add(depPane, m_GBC);
				// disable Deposit button if no asset is available to deposit :
				if (m_DepositSBC.isSelected()) {
					if (m_DepositAvail1 > 0.0)
						m_DepositButton.setEnabled(true);
					else
						m_DepositButton.setEnabled(false);
				}
				m_TransferPanel.add(Box.createVerticalStrut(10), m_GBC);
				// build input fields for deposit from second asset :
				JPanel depPane2 = new JPanel(new GridLayout(1, 4, 5, 5));
				depPane2.setOpaque(true);
				depPane2.setBorder(null);
				depPane2.setPreferredSize(lineSz);
				depPane2.setBackground(Color.GREEN);
				// put the Deposit label on a JLabel, over the depAmt field
				JLabel depLab2 = new JLabel("Deposit : ");
				depLab2.setFont(ahp.M_LabelFont);
				depLab2.setHorizontalAlignment(SwingConstants.TRAILING);
				depLab2.setBorder(m_InsetBorder);
				// associate the JLabel with the entry field for accessibility :
				depLab2.setLabelFor(m_DepAmt2);
				// Put the amt avail label on a JTextField, over the available field
				JTextField depAvail2 = new JTextField(8);
				depAvail2.setDropTarget(null);
				depAvail2.setEditable(false);
				depAvail2.setOpaque(false);
				depAvail2.setHorizontalAlignment(SwingConstants.LEFT);
				depAvail2.setBorder(m_InsetBorder);
				depAvail2.setBackground(m_Plugin.m_LabelBackColor);
				depAvail2.setFocusable(false);
				depAvail2.setPreferredSize(entrySz);
				depAvail2.setText("( " + df.format(m_DepositAvail2) + " "
						+ M_XferAsset2 + " )");
				depAvail2.setToolTipText("the amount of " + M_XferAsset2
						+ " available in your wallet");
				// now put them into this panel :
				depPane2.add(m_DepositVFQ);
				depPane2.add(depLab2);
				depPane2.add(m_DepAmt2);
				depPane2.add(depAvail2);
				// plug it in :
				m_TransferPanel.add(depPane2, m_GBC);
				// disable Deposit button if no asset is available to deposit :
				if (m_DepositVFQ.isSelected()) {
					if (m_DepositAvail2 > 0.0)
						m_DepositButton.setEnabled(true);
					else
						m_DepositButton.setEnabled(false);
				}
				m_TransferPanel.add(Box.createVerticalStrut(10), m_GBC);
				JSeparator demark = new JSeparator(); // create dramatic space
				m_TransferPanel.add(Box.createVerticalStrut(40), m_GBC);
				m_TransferPanel.add(demark, m_GBC);
				m_TransferPanel.add(Box.createVerticalStrut(40), m_GBC);
				// build input fields for withdrawal of first asset :
				JPanel withPane = new JPanel(new GridLayout(1, 4, 5, 5));
				withPane.setOpaque(true);
				withPane.setBorder(null);
				withPane.setPreferredSize(lineSz);
				withPane.setBackground(Color.RED);
				// put the Withdraw label on a JLabel, over the withAmt field
				JLabel withLab = new JLabel("Withdraw : ");
				withLab.setFont(ahp.M_LabelFont);
				withLab.setHorizontalAlignment(SwingConstants.TRAILING);
				withLab.setBorder(m_InsetBorder);
				// associate the JLabel with the entry field for accessibility :
				withLab.setLabelFor(m_WithAmt1);
				// Put the amt avail label on a JTextField, over the available field
				JTextField withAvail = new JTextField(8);
				withAvail.setDropTarget(null);
				withAvail.setEditable(false);
				withAvail.setOpaque(false);
				withAvail.setHorizontalAlignment(SwingConstants.LEFT);
				withAvail.setBorder(m_InsetBorder);
				withAvail.setBackground(m_Plugin.m_LabelBackColor);
				withAvail.setFocusable(false);
				withAvail.setPreferredSize(entrySz);
				withAvail.setText("( " + df.format(m_WithdrawAvail1) + " "
						+ M_XferAsset1 + " )");
				withAvail.setToolTipText("the amount of " + M_XferAsset1
						+ " available in your account, in BTC");
				// now plug it into this panel :
				withPane.add(m_WithdrawSBC);
				withPane.add(withLab);
				withPane.add(m_WithAmt1);
				withPane.add(withAvail);
				m_TransferPanel.add(withPane, m_GBC);
				// disable Withdraw button if no asset is available to withdraw :
				if (m_WithdrawSBC.isSelected()) {
					if (m_WithdrawAvail1 > 0.0)
						m_WithdrawButton.setEnabled(true);
					else
						m_WithdrawButton.setEnabled(false);
				}
				m_TransferPanel.add(Box.createVerticalStrut(10), m_GBC);
				// build input fields for withdrawal of second asset :
				JPanel withPane2 = new JPanel(new GridLayout(1, 4, 5, 5));
				withPane2.setOpaque(true);
				withPane2.setBorder(null);
				withPane2.setPreferredSize(lineSz);
				withPane2.setBackground(Color.RED);
				// put the Withdraw label on a JLabel, over the withAmt2 field
				JLabel withLab2 = new JLabel("Withdraw : ");
				withLab2.setFont(ahp.M_LabelFont);
				withLab2.setHorizontalAlignment(SwingConstants.TRAILING);
				withLab2.setBorder(m_InsetBorder);
				// associate the JLabel with the entry field for accessibility :
				withLab2.setLabelFor(m_WithAmt2);
				// Put the amt avail label on a JTextField, over the available field
				JTextField withAvail2 = new JTextField(8);
				withAvail2.setDropTarget(null);
				withAvail2.setEditable(false);
				withAvail2.setOpaque(false);
				withAvail2.setHorizontalAlignment(SwingConstants.LEFT);
				withAvail2.setBorder(m_InsetBorder);
				withAvail2.setBackground(m_Plugin.m_LabelBackColor);
				withAvail2.setFocusable(false);
				withAvail2.setPreferredSize(entrySz);
				withAvail2.setText("( " + df.format(m_WithdrawAvail2) + " "
						+ M_XferAsset2 + " )");
				withAvail2.setToolTipText("the amount of " + M_XferAsset2
						+ " available in your account");
				// now plug it into this panel :
				withPane2.add(m_WithdrawVFQ);
				withPane2.add(withLab2);
				withPane2.add(m_WithAmt2);
				withPane2.add(withAvail2);
				m_TransferPanel.add(withPane2, m_GBC);
				// disable Withdraw button if no asset is available to withdraw :
				if (m_WithdrawVFQ.isSelected()) {
					if (m_WithdrawAvail2 > 0.0)
						m_WithdrawButton.setEnabled(true);
					else
						m_WithdrawButton.setEnabled(false);
				}
			} else {
				m_ButtonPane.removeAll();
				m_ButtonPane.add(Box.createHorizontalStrut(215));
				m_PickupButton.setVisible(true);
				m_ButtonPane.add(m_PickupButton);
				m_DepositButton.setVisible(false);
				m_WithdrawButton.setVisible(false);
				m_ButtonPane.revalidate();
				m_GBC.gridheight = 1;
				JPanel pickPane = new JPanel(new GridLayout(1, 1, 10, 10));
				pickPane.setOpaque(true);
				pickPane.setBorder(null);
				// build the pickup instructions :
				StringBuilder pickTxt = new StringBuilder(256);
				pickTxt.append("Your withdrawal of " + df.format(m_XferAmt));
				pickTxt.append(" " + m_Currency);
				pickTxt.append(" has been assigned\ntransaction ID " + m_TransId);
				// A wallet Id means the payment can be picked up now. Without one, the withdrawal
				// waits for manual processing, Pick Up stays disabled and pickup mode ends here.
				if (!m_ABCWalletId.isEmpty()) {
					pickTxt.append(", and has been sent from:\n\n");
					pickTxt.append(m_ABCWalletId);
					pickTxt.append("\n\nClick on the Pick Up button to pick up your ");
					pickTxt.append("payment.\n");
					m_PickupButton.setEnabled(true);
				} else {
					pickTxt.append(".\nDue to automated withdrawal limits, this ");
					pickTxt.append("transaction will be processed manually by ABC ");
					pickTxt.append("Customer Support.\nManual withdrawals are ");
					pickTxt.append("usually completed within one business day.\n");
					m_PickupButton.setEnabled(false);
					// Nothing to pick up: the notice shows this once, and the next display shows
					// the Deposit and Withdraw rows again.
					m_PickupMode = false;
				}
				JTextArea pickBlurb = new JTextArea(pickTxt.toString(), 6, 50);
				pickBlurb.setEditable(false);
				pickPane.add(pickBlurb);
				m_TransferPanel.add(pickPane, m_GBC);
			}
			// plug it all in :
			m_WorkArea.setViewportView(m_TransferPanel);
			revalidate();			
		} // end of prepDisplay()
		
		/** Establish an AbstractAction for the Deposit button. */
		private void setDepositAction() {
			// Set up the deposit Action :
			m_DepositAction = new AbstractAction("Deposit") {
				/** Handle clicking on the Deposit button. */
				@Override
				public void actionPerformed(ActionEvent ae) {
					String amtTxt = "";
					double avail = 0.0;
					if (m_DepositSBC.isSelected()) {
						amtTxt = m_DepAmt1.getText();
						m_Currency = M_XferAsset1;
						avail = m_DepositAvail1;
					} else {
						amtTxt = m_DepAmt2.getText();
						m_Currency = M_XferAsset2;
						avail = m_DepositAvail2;
					}
					String units = VPAssetConfig.getBaseUnits(m_Currency);
					Double amt = null;
					// m_XferAmt is reset before parsing, so text that does not parse, such as
					// "abc" or an empty field, leaves 0.0 and is refused by the positive-amount
					// test below.
					m_XferAmt = 0.0;
					try {
						amt = Double.parseDouble(amtTxt);
						m_XferAmt = amt;
					} catch (NumberFormatException nfe) {
						Log.error("Illegal deposit amount, " + amtTxt, nfe);
					}
					// The amount must be above zero and no more than what is available for the
					// selected asset. For example, with 3.0 available, 3.0 passes and 3.5 is
					// refused.
					if (m_XferAmt <= 0.0) {
						m_TabManager.showError("cannot make deposit",
								"invalid amount", "enter a positive number");
						return;
					} else if (m_XferAmt > avail) {
						m_TabManager.showError("cannot make deposit",
								"amount is more than you have available",
								"enter an amount not more than " + avail);
						return;
					}
					final String sessId = m_TabManager.getLoginPane().getSessionId();
					final String abcId = m_Plugin.getLoginSecrets().getSVMId();
					// build the transfer request for the ABC server :
					final ABCClientBlock depBlock = new ABCClientBlock();
					depBlock.setOpcode("REQ_wallet_xfer");
					depBlock.setSessionId(sessId);
					depBlock.setDirection("in");
					depBlock.setSeriesId(m_Currency);
					depBlock.setQuantity(m_XferAmt);
					depBlock.setUnits(units);
					// The direction is recorded for recordXfer(), which branches on it when the
					// reply arrives.
					m_XferWasIn = true;
					// Both buttons stay disabled until recordXfer() handles the reply or the send
					// below fails. This stops a second transfer from starting while this one has
					// no Id yet.
					m_DepositButton.setEnabled(false);
					m_WithdrawButton.setEnabled(false);
					setCursor(M_WaitCursor);
					// Zero means no transaction Id has been assigned yet. recordXfer() fills it in
					// from the reply.
					m_TransId = 0; // we don't have the id yet
					// handle sending and receiving for client, asynchronously :
					Runnable sendDep = new Runnable() {
						/** Send the deposit request. */
						@Override
						public void run() {
							// send the request to ABC and await response :
							ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
							if (!abcListener.sendRequest(depBlock)) {
								Log.error("Deposit request failed to ABC Id "
										+ abcId);
								m_TabManager.showError("cannot make deposit "
										+ "at ABC " + abcId, "failure sending "
										+ "transfer message");
								// Only a failed send restores the buttons here. After a successful
								// send they stay off until recordXfer() runs.
								m_DepositButton.setEnabled(true);
								m_WithdrawButton.setEnabled(true);
								setCursor(null);
							} // else wait for REP_wallet_xfer message
						} // end of run()
					};
					// sendRequest() waits for the server, so it runs on its own thread and the
					// event thread stays free.
					new Thread(sendDep).start();					
				} // end of actionPerformed()
			}; // end of m_DepositAction creation
		} // end of setDepositAction()
		
		/** Establish an AbstractAction for the Withdraw button. */
		private void setWithdrawAction() {
			// Set up the Withdraw Action :
			m_WithdrawAction = new AbstractAction("Withdraw") {
				/** Handle clicking on the Withdraw button. */
				@Override
				public void actionPerformed(ActionEvent ae) {
					String amtTxt = "";
					double avail = 0.0;
					String units = "";
					if (m_WithdrawSBC.isSelected()) {
						amtTxt = m_WithAmt1.getText();
						m_Currency = M_XferAsset1;
						avail = m_WithdrawAvail1;
						// On withdrawal the first asset is requested in BTC units. Deposits use
						// the configured base units for both assets.
						units = "BTC";
					} else {
						amtTxt = m_WithAmt2.getText();
						m_Currency = M_XferAsset2;
						avail = m_WithdrawAvail2;
						units = VPAssetConfig.getBaseUnits(m_Currency);
					}
					Double amt = null;
					m_XferAmt = 0.0;
					try {
						amt = Double.parseDouble(amtTxt);
						m_XferAmt = amt;
					} catch (NumberFormatException nfe) {
						Log.error("Illegal withdrawal amount, " + amtTxt, nfe);
					}
					if (m_XferAmt <= 0.0) {
						m_TabManager.showError("cannot make withdrawal",
								"invalid amount", "enter a positive number");
						return;
					} else if (m_XferAmt > avail) {
						m_TabManager.showError("cannot make withdrawal",
								"amount is more than you have available",
								"enter an amount not more than " + avail);
						return;
					}
					final String sessId = m_TabManager.getLoginPane().getSessionId();
					final String abcId = m_Plugin.getLoginSecrets().getSVMId();
					final ABCClientBlock withBlock = new ABCClientBlock();
					withBlock.setOpcode("REQ_wallet_xfer");
					withBlock.setSessionId(sessId);
					withBlock.setDirection("out");
					withBlock.setSeriesId(m_Currency);
					withBlock.setQuantity(m_XferAmt);
					withBlock.setUnits(units);
					// False sends recordXfer() to the pickup page instead of the escrow payment.
					m_XferWasIn = false;
					m_DepositButton.setEnabled(false);
					m_WithdrawButton.setEnabled(false);
					setCursor(M_WaitCursor);
					m_TransId = 0; // we don't have the id yet
					// handle sending and receiving for client, asynchronously :
					Runnable sendWith = new Runnable() {
						/** Send the withdrawal request. */
						@Override
						public void run() {
							// send the request to ABC and await response :
							ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
							if (!abcListener.sendRequest(withBlock)) {
								Log.error("Withdrawal request failed to ABC Id "
										+ abcId);
								m_TabManager.showError("cannot make withdrawal "
										+ "from ABC " + abcId, "failure sending "
										+ "transfer message");
								m_DepositButton.setEnabled(true);
								m_WithdrawButton.setEnabled(true);
								setCursor(null);
							} // else wait for REP_wallet_xfer message
						} // end of run()
					};
					new Thread(sendWith).start();					
				} // end of actionPerformed()
			}; // end of m_WithdrawAction creation
		} // end of setWithdrawAction
		
		private void setPickupAction() {
			m_PickupAction = new AbstractAction("Pick Up") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// activate the WTabManager and query the DHT records, so
					// the withdrawn payment can be picked up in the wallet :
					WTabManager wtm = m_Plugin.getWalletTabManager();
					m_Plugin.setSelectedTab(wtm);
					wtm.queryDHTrecords(false);
					AHomePane ahp = (AHomePane)m_ParentHome;
					double newAvail = 0.0;
					if (m_Currency.equals(M_XferAsset1)) {
						// The withdrawn amount has left the game account, so it is subtracted from
						// the local availability. For example, 10.0 available and 2.5 withdrawn
						// leaves 7.5.
						newAvail = ahp.getAvailSBC() - m_XferAmt;
						ahp.setAvailSBC(newAvail);
						m_WithdrawAvail1 = newAvail;
					} else {
						newAvail = ahp.getAvailVFQ() - m_XferAmt;
						ahp.setAvailVFQ(newAvail);
						m_WithdrawAvail2 = newAvail;
					}
					// All transfer state is reset and pickup mode cleared, so the next
					// prepDisplay() shows the Deposit and Withdraw rows again with zeroed
					// withdrawal fields.
					m_XferAmt = 0.0;
					m_TransId = 0;
					m_ABCWalletId = "";
					m_WithAmt1.setText("0.0");
					m_WithAmt2.setText("0.0");
					m_PickupMode = false;
					m_Currency = "";
					m_TabManager.queueTransition(3);
					m_TabManager.makeTransition();
				} // end of actionPerformed()
			};
		} // end of setPickupAction()
		
		/** Parse the REP_wallet_xfer message, and process the transaction.
		 * 
		 * @param xfer -- the message from the ABC server, already decoded
		 */
		public void recordXfer(ABCBlock xfer){
			// Cursor and buttons are restored before any check. That way every early return below
			// still ends the wait that Deposit or Withdraw started, and leaves the pane usable.
			setCursor(null);
			m_DepositButton.setEnabled(true);
			m_WithdrawButton.setEnabled(true);
			if ((xfer == null) || !xfer.getOpcode()
					.equalsIgnoreCase("REP_wallet_xfer")){
				Log.error("recordXfer(): not a transfer reply message");
				return;
			}
			if (xfer.isError()){
				Log.error("wallet xfer init failed, " + xfer.getErrCode()
						+ ": " + xfer.getErrMsg());
				// show the dialog box :
				m_TabManager.showError("cannot initiate wallet "
						+ "transfer", xfer.getErrMsg() + " ( code "
						+ xfer.getErrCode() + " )");
				return;
			}
			// get the infamous transaction ID :
			m_TransId = xfer.getTransId();
			// Zero is the pane's "no transfer in progress" value. A reply without a positive Id
			// cannot be followed by confirmation or pickup, so it is refused.
			if (m_TransId <= 0) {
				Log.error("Missing transId, " + m_TransId);
				m_TransId = 0;
				m_TabManager.showError("cannot initiate wallet "
						+ "transfer", "missing transaction Id");
				return;
			}
			m_ABCWalletId = xfer.getWalletId(); // preparing for pickup
			// A counterparty wallet Id is required only for deposits, because they must pay into
			// it. A withdrawal with an empty Id is still accepted, and its pickup page then shows
			// the manual-processing notice.
			if (m_ABCWalletId.isEmpty() && m_XferWasIn) {
				Log.error("Missing wallet Id on " + xfer.getOpcode());
				m_TransId = 0;
				m_TabManager.showError("cannot initiate wallet "
						+ "transfer", "missing counterparty wallet Id");
				return;
			}
			final WTabManager wtm = m_Plugin.getWalletTabManager();
			HomePane whp = wtm.getHomePane();
			VoucherTableModel vtm = whp.getVoucherModel();
			if (m_XferWasIn) {
				// create the synthesized escrow request message from ABC :
				WebMessage webPass = new WebMessage();
				webPass.setAmount(m_XferAmt);
				webPass.setVSnumber(m_ABCWalletId);
				webPass.setIssuer(m_Currency);
				webPass.setCurrency(XMLVoucher.getDisplayUnits(m_Currency));
				webPass.setBaggageFields("transId");
				webPass.addOrderRecord("transId",
						new Integer(m_TransId).toString());
				webPass.setDecoded(true);
				m_Plugin.getWebListener().addWebMessage(webPass);
				// pass the message to the PaymentPane and select this issuer :
				PaymentPane pp = wtm.getPaymentPane();
				pp.setSelectedSiteMsg(webPass);
				vtm.selectIssuer(m_Currency);
				m_DepositButton.setEnabled(true);
				m_WithdrawButton.setEnabled(true);
				// set tool-tip instructions on Deposit button :
				m_DepositButton.setToolTipText("Please make your deposit "
						+ "payment in the Wallet tab.");
				// While this is set, the deposit is waiting for its escrow payment.
				// confirmEscrowFunding() and recordXconf() clear it.
				m_DoingEscrow = true;
				// bring focus to the Wallet :
				Runnable goPay = new Runnable() {
					/** Encapsulate switch into Wallet. */
					@Override
					public void run() {
						wtm.queueTransition(22);
						m_Plugin.setSelectedTab(wtm);
						wtm.makeTransition();
					}
				};
				SwingUtilities.invokeLater(goPay); // asynchronous execution
			} else {
				// withdrawals go to the pickup page, which either lets the user
				// pick up the payment (when a wallet Id was given) or explains
				// that the transaction will be processed manually :
				m_PickupMode = true;
				// m_PickupMode must already be set when this transition runs, because
				// prepDisplay() picks the pickup layout or the transfer layout from that flag.
				Runnable goPickup = new Runnable() {
					/** Encapsulate switch to the pickup display. */
					@Override
					public void run() {
						m_TabManager.queueTransition(6);
						m_TabManager.makeTransition();
					}
				};
				SwingUtilities.invokeLater(goPickup); // asynchronous execution			
			}
		} // end of recordXfer()
		
		/** Initiate processing of an escrow confirmation.
		 * 
		 * This method grabs the currently-stored escrow transaction id (m_TransId)
		 * and creates a REQ_confirm_xfer message for ABC, then sends it
		 * asynchronously.
		 * 
		 */
		public void confirmEscrowFunding() {
			// This flag is cleared first, so the escrow wait ends even when there turns out to be
			// no transfer to confirm.
			m_DoingEscrow = false;
			m_DepositButton.setToolTipText("Confirming ABC has seen our payment");
			// reality check :
			if (m_TransId == 0){
				Log.error("No transfer in progress");
				return;
			}
			// build the REQ_confirm_xfer request message :
			final String sessId = m_TabManager.getLoginPane().getSessionId();
			final String abcId = m_Plugin.getLoginSecrets().getSVMId();
			final ABCClientBlock confBlock = new ABCClientBlock();
			confBlock.setOpcode("REQ_confirm_xfer");
			confBlock.setSessionId(sessId);
			confBlock.setTransId(m_TransId);
			// Build the "success" message for the customer, to appear in the
			// confirmation popup :
			m_Plugin.setSelectedTab(m_TabManager); // make us visible
			WTabManager wtm = m_Plugin.getWalletTabManager();
			PaymentPane pp = wtm.getPaymentPane();
			final StringBuilder popTxt = new StringBuilder(256);
			XMLConfirmPayment conf = pp.getLatestConfirmation();
			if (conf != null) {
				popTxt.append("Your payment of " + conf.getQuantity());
				popTxt.append(" " + conf.getUnits() + " of "
						+ conf.getAsset());
				// The issuer is named only when it differs from the asset.
				if (!conf.getAsset().equals(conf.getIssuer()))
					popTxt.append(" at " + conf.getIssuer());
				popTxt.append("\nwas sent to ");
				popTxt.append(conf.getPayee() + " successfully.");
				if (conf.getVoucher() != null)
					popTxt.append("\nYou have received a voucher back as change.");
			} else {
				Log.error("Unexpected: no XMLConfirmPayment found in PaymentPane");
				popTxt.append("Your escrow payment to fund transfer ID ");
				popTxt.append(m_TransId + " succeeded.");
			}
			popTxt.append("\n\nThe ABC server is now processing the escrow payment.");
			popTxt.append("  This may take a few moments.\nYou will receive a ");
			popTxt.append("receipt confirming your payment.");
			Runnable notice = new Runnable() {
				/** Show the payment notice. */
				@Override
				public void run() {
					JOptionPane.showMessageDialog(m_TabManager, popTxt.toString(),
							"Escrow Payment Completed",
							JOptionPane.INFORMATION_MESSAGE);
				} // end of run()
			};
			// The notice is queued on the event thread before the request is sent, so it appears
			// even if the send below fails.
			SwingUtilities.invokeLater(notice);
			// tell the ConfirmPane to auto-confirm the popup
			ConfirmPane cp = wtm.getConfirmPane();
			cp.setDeferPopup(false);
			// send the request :
			ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
			setCursor(M_WaitCursor);
			// A false return means the request was not sent. The error is shown on the event
			// thread, and the buttons and cursor are restored so the user can try again.
			if (!abcListener.sendAsyncRequest(confBlock)){
				Log.error("Deposit confirmation failed to ABC Id " + abcId);
				Runnable err = new Runnable() {
					/** Show the error through the tab manager's showError(). */
					@Override
					public void run() {
						m_TabManager.showError("cannot confirm deposit "
								+ "at ABC " + abcId, "failure sending "
								+ "confirmation request");
					} // end of run()
				};
				SwingUtilities.invokeLater(err);
				m_DepositButton.setEnabled(true);
				m_WithdrawButton.setEnabled(true);
				setCursor(null);
			} // else wait for REP_confirm_xfer message
		} // end of confirmEscrowFunding()
		
		/** Parse the REP_xfer_confirmed message, and update state information.
		 * 
		 * Called to finish off an escrow-based deposit confirmation trx.
		 * 
		 * @param conf -- the message from the ABC server, already decoded
		 */
		public void recordXconf(ABCBlock conf){
			setCursor(null);
			if ((conf == null) || !conf.getOpcode()
					.equalsIgnoreCase("REP_xfer_confirmed")){
				Log.error("recordXconf(): not a transfer confirm reply message");
				return;
			}
			m_DoingEscrow = false;
			m_DepositButton.setToolTipText("Deposit the entered amount to your "
					+ "game account from your wallet");
			m_DepositButton.setEnabled(true);
			m_WithdrawButton.setEnabled(true);
			if (conf.isError()){
				final String err = conf.getErrMsg();
				Log.error("recordXconf(): error confirming deposit, " + err);
				// show the dialog box :
				Runnable showErr = new Runnable() {
					@Override
					public void run() {
						m_TabManager.showError("error on deposit transfer", err);
					}
				};
				SwingUtilities.invokeLater(showErr); // asynchronous
				return;
			}
			// get the infamous transaction ID and the new balance :
			final int tId = conf.getTransId();
			// A reply for some other transaction is reported but not applied. Balances, amounts
			// and m_TransId are left as they were, which is why the user is told to check
			// Holdings.
			if (tId != m_TransId) {
				Log.error("recordXconf(): transId mismatch, " + tId + " vs. "
						+ m_TransId);
				Runnable showErr = new Runnable(){
					@Override
					public void run() {
						m_TabManager.showError("possible error on deposit transfer",
								"confirmation transId " + tId + " not as expected ("
								+ m_TransId + ")", "re-confirm account balances in Holdings");						
					} // end of run()
				};
				SwingUtilities.invokeLater(showErr); // asynchronous
				return;				
			}
			AHomePane ahp = (AHomePane)m_ParentHome;
			// The server's new balance replaces the local figure outright instead of being
			// adjusted by m_XferAmt. Any currency other than the first, including an empty one,
			// updates the second asset.
			double newAvail = conf.getNewBal();
			if (m_Currency.equals(M_XferAsset1)) {
				ahp.setAvailSBC(newAvail);
				m_WithdrawAvail1 = newAvail;
			} else {
				ahp.setAvailVFQ(newAvail);
				m_WithdrawAvail2 = newAvail;
			}
			HomePane whp = m_Plugin.getWalletTabManager().getHomePane();
			VoucherTableModel vtm = whp.getVoucherModel();
			// Deposit availability is read again from the voucher sums because the escrow payment
			// has spent wallet vouchers.
			m_DepositAvail1 = vtm.getVoucherAssetSum(M_XferAsset1);
			m_DepositAvail2 = vtm.getVoucherAssetSum(M_XferAsset2);
			// cleanup :
			m_XferAmt = 0.0;
			m_TransId = 0;
			m_ABCWalletId = "";
			m_DepAmt1.setText("0.0");
			m_DepAmt2.setText("0.0");
			m_Currency = "";
			// prepDisplay() rebuilds the whole panel, so the new balances and the zeroed entry
			// fields show at once.
			prepDisplay(); // all settled!
		} // end of recordXconf()
		
		/** Enable or disable the Deposit or Withdraw button on radio selection,
		 * depending on the quantity of the selected asset available.
		 * 
		 * @param ae -- the action event from the radio button
		 */
		@Override
		public void actionPerformed(ActionEvent ae) {
			// Each radio button updates only its own group's button, using the same rule as
			// prepDisplay(): enabled only when the selected asset has a positive amount available.
			Object src = ae.getSource();
			if (src instanceof JRadioButton) {
				JRadioButton radSrc = (JRadioButton)src;
				if (radSrc == m_DepositSBC) {
					if (m_DepositAvail1 > 0.0)
						m_DepositButton.setEnabled(true);
					else
						m_DepositButton.setEnabled(false);
				} else if (radSrc == m_DepositVFQ){
					if (m_DepositAvail2 > 0.0)
						m_DepositButton.setEnabled(true);
					else
						m_DepositButton.setEnabled(false);
				} else if (radSrc == m_WithdrawSBC) {
					if (m_WithdrawAvail1 > 0.0)
						m_WithdrawButton.setEnabled(true);
					else
						m_WithdrawButton.setEnabled(false);
				} else if (radSrc == m_WithdrawVFQ) {
					if (m_WithdrawAvail2 > 0.0)
						m_WithdrawButton.setEnabled(true);
					else
						m_WithdrawButton.setEnabled(false);
				}
			}
		} // end of actionPerformed()
		
		/**
		 * Returns 0 when no transfer is pending.
		 */
		public int getTransId() { return m_TransId; }
		
		/**
		 * Empty until a transfer reply supplies a wallet Id, and empty again once the transfer
		 * ends.
		 */
		public String getABCWallet() { return m_ABCWalletId; }
		
	} // end of TransfersPane
