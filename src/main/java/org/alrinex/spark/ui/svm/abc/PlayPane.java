package org.alrinex.spark.ui.svm.abc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.ABCClientBlock;
import org.alrinex.spark.ABCListener;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.MTabManager;

/**
 * Pane from which a user can start/stop betting operations.
 * 
 */

public final class PlayPane extends AWorkPane {

    /** Start betting action */
    private AbstractAction m_StartAction;

    /** Start button */
    private JButton m_StartButton;

    /** Stop betting action */
    private AbstractAction m_StopAction;

    /** Stop button */
    private JButton m_StopButton;

    /** Main play area panel */
    private JPanel m_PlayPanel;

    /** Btc available for deployment */
    private double m_BankrollAvail;

    /** Amount of btc in given text field */
    private JTextField m_Bankroll;
    
    /** Min IB:Bankroll ratio for deployment */
    private float m_IBRatioReq;
    
    /** Min IB:Bankroll ratio given text field */
    private JTextField m_IBRatio;
    
    /** Queued deployments */
    private ArrayList<QueuedDeploy> m_QueuedDeployments;
    
    /**
     * Cached queued deployment entry.
     */
    protected final class QueuedDeploy {
        
        /** Toss */
        public long m_Toss;
        
        /** Bankroll amount */
        public double m_Bankroll;
        
        /** Min IB:Bankroll ratio */
        public float m_IBRatio;
    	
        /** 
         * Ctor.
         */
        public QueuedDeploy () {
            
        }
    }
        
    /** 
     * CTor.
     * 
     * @param plugin plugin
     * @param home home pane
     * @param mgr tab manager
     */
    public PlayPane (WalletClient plugin, AHomePane home, ATabManager mgr) {
        
        // The queue cache starts empty; recordDeployments fills it and prepDisplay shows it.
        super(plugin, home, mgr);
        
        m_QueuedDeployments = new ArrayList<QueuedDeploy>();
        
        // TODO: mod help text to disable changing of bankroll when queued deployments exist?
        String playTxt = "This panel is used to start or stop betting.  In order to start betting, " +
            "you must have a bankroll available to deploy to tranches.  " +
            "This bankroll will be divided into tranches according to the " +
            "tranche size that you set in your Config.  Each tranche will purchase the appropriate " +
            "quantity of InsurBucks (IB), according to your selected purchase discount policy.  " +
            "Tranches will begin betting on the toss following the completion of their IB purchase " +
            "order." +
                "<br/><br/>When you order betting stopped, all of your tranches will liquidate their " +
                "IB according to your sale discount policy, and all BTC will end up back in your bankroll." +
                "<br/><br/>To move BTC in or out of your bankroll, use the Transfers screen.  Once your " +
                "account is betting, you can examine and modify existing tranches from the Holdings screen." +
                "<br/><br/>Note you may use the Start function multiple times, while already betting, " +
                "to deploy additional bankroll into more tranches." +
                "<br/><br/>You may optionally specify a minimum reserve ratio for IB, " +
                "up to 99%.  If the current ratio is less than what you " +
                "entered, your tranche deployment order will be queued until " +
                "the ratio meets or exceeds the level you specified.  This mechanism " +
                "applies to both initial and additional deployments." +
                "<br/><br/>Any queued deployments will be shown on this page.  Note that you cannot " +
                "withdraw or alter your queued deployments, except by using the " +
                "stop betting function, which cancels them.";
        
        // The help text is stored in m_UserInstructs for display by the base pane.
        m_UserInstructs = playTxt;
        
        setStartAction();
        m_StartButton = new JButton(m_StartAction);
        m_StartButton.setFont(MTabManager.M_ButtonFont);
        m_StartButton.setToolTipText("Deploy the indicated bankroll to tranches");
        m_StartButton.setBackground(Color.GREEN);
        
        setStopAction();
        m_StopButton = new JButton(m_StopAction);
        m_StopButton.setFont(MTabManager.M_ButtonFont);
        m_StopButton.setToolTipText("Cease playing and cash out all tranches back into your bankroll");
        // Stop starts disabled; prepDisplay enables it once betting or queued deployments are
        // known.
        m_StopButton.setEnabled(false); // assume
        m_StopButton.setBackground(Color.RED);
        
        // rebuild button panel
        m_ButtonPane.removeAll();
        m_ButtonPane.add (Box.createHorizontalStrut(80));
        m_ButtonPane.add (m_StartButton);
        m_ButtonPane.add (Box.createHorizontalStrut(95));
        m_ButtonPane.add (m_StopButton);
        
        // grid it up:
        m_PlayPanel = new JPanel();
        m_PlayPanel.setOpaque(true);
        m_PlayPanel.setBorder(null);
        m_PlayPanel.setLayout(new GridBagLayout());
        m_PlayPanel.setBackground(Color.WHITE);
        
        m_Bankroll = new JTextField(8);
        // Drag-and-drop into the entry field is turned off, so values can only be typed.
        m_Bankroll.setDropTarget(null);
        m_Bankroll.setHorizontalAlignment(JTextField.LEFT);
        final Dimension entrySz = new Dimension (30, 20);
        m_Bankroll.setPreferredSize(entrySz);
        // "0.0" is the default, meaning deploy the whole available bankroll.
        m_Bankroll.setText("0.0");
        m_Bankroll.setToolTipText("<html>Enter the specific amount you wish to deploy to tranches for<br/>betting, or leave set to zero to use all BTC available.</html>");
        
        m_IBRatio = new JTextField(6);
        m_IBRatio.setDropTarget(null);
        m_IBRatio.setHorizontalAlignment(JTextField.LEFT);
        m_IBRatio.setPreferredSize(entrySz);
        // "0.0" is the default, meaning execute immediately with no queuing.
        m_IBRatio.setText("0.0");
        m_IBRatio.setToolTipText("<html>Enter the minimum IB backing ratio you require before your tranche<br/>deployment will be executed.  Valid values are between 0% and 99%.<br/>The 0.0% default means that deployments will be executed <br/>immediately, regardless of the current ratio.</html>");
    }

    /** 
     * Ready itself for display. Draft up current betting and queue status.
     * 
     * @see org.alrinex.spark.ui.svm.abc.AWorkPane#prepDisplay()
     */
    public void prepDisplay() {
        
        // more user direction:
        buildScreenLabel("Start or stop betting by your account.");
        
        // extract current available account data:
        final AHomePane ahp = (AHomePane)m_ParentHome;
        final ATabManager atm = (ATabManager)m_TabManager;
        m_BankrollAvail = ahp.getAvailSBC();
        final StatsPane sp = atm.getStatsPane();
        // Without a StatsPane the current ratio is shown as 100%. Otherwise the fraction becomes a
        // percentage, so 0.85 shows as 85.0.
        Double nowRatio = null;
        if (sp != null)
            nowRatio = sp.getIBRatio() * 100.0;
        else
            nowRatio = 100.0;
        // The pattern fixes four fraction digits with no grouping separator, so 1.5 shows as
        // "1.5000". The decimal separator follows the default locale.
        final DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(3);
        df.applyPattern("####0.0000");
        
        // now the main area:
        m_PlayPanel.removeAll();
        
        // constraints for each full-width row
        m_GBC.anchor = GridBagConstraints.NORTH;
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        m_GBC.fill = GridBagConstraints.HORIZONTAL;
        // The height is 9 rows plus 2 per queued entry, since the loop adds a strut and a row
        // panel for each. For example, 3 queued entries give 15.
        m_GBC.gridheight = 9 + (m_QueuedDeployments.size() * 2);
        
        // The height grows 35 pixels per queued entry. For example, 3 entries give 470 x 305.
        m_PlayPanel.setPreferredSize(new Dimension (470, 200 + (m_QueuedDeployments.size() * 35)));
        m_PlayPanel.add (Box.createVerticalGlue(), m_GBC);
        
        // geometry for full wide patch level panels:
        // determine if we're betting, and do the line:
        final boolean betting = atm.getConfigPane().isBetting();
        // Each full-width line is a one-row grid with label and value cells side by side.
        JPanel betPane = new JPanel (new GridLayout (1, 4, 5, 5));
        betPane.setOpaque(true);
        betPane.setBorder(null);
        final Dimension lineSz = new Dimension (465, 25);
        betPane.setPreferredSize(lineSz);
        
        // fields here:
        JLabel betLab = new JLabel ("Betting: ");
        betLab.setFont(ahp.M_LabelFont);
        betLab.setHorizontalAlignment(JLabel.TRAILING);
        betLab.setBorder(m_InsetBorder);
        JTextField betFld = new JTextField (3);
        betFld.setDropTarget(null);
        betFld.setEditable(false);
        betFld.setOpaque(false);
        betFld.setHorizontalAlignment(JTextField.LEFT);
        betFld.setBorder(m_InsetBorder);
        betFld.setBackground(m_Plugin.m_LabelBackColor);
        betFld.setFocusable(false);
        if (betting) {
            betFld.setText("Yes");
            betFld.setToolTipText("Your account is currently betting");    
        } else {
            betFld.setText("No");
            betFld.setToolTipText("Your account is not betting");
        }
        betLab.setLabelFor(betFld);
        betPane.add (betLab);
        betPane.add (betFld);
        
        JLabel idLab = new JLabel ("Bettor ID: ");
        idLab.setFont(ahp.M_LabelFont);
        idLab.setHorizontalAlignment(JLabel.TRAILING);
        idLab.setBorder(m_InsetBorder);
        JTextField bId = new JTextField (6);
        bId.setDropTarget(null);
        bId.setEditable(false);
        bId.setOpaque(false);
        bId.setHorizontalAlignment(JTextField.LEFT);
        bId.setBorder(m_InsetBorder);
        bId.setBackground(m_Plugin.m_LabelBackColor);
        bId.setFocusable(false);
        // A bettor ID of 0 marks an account that is not betting.
        final Integer betId = new Integer (ahp.getBettorId());
        bId.setText(betId.toString());
        if (betId.intValue() == 0)
            bId.setToolTipText("Your account is not currently betting"); 
        else 
            bId.setToolTipText("Bettor ID currently assigned to your account");
        idLab.setLabelFor(bId);
        betPane.add (idLab);
        betPane.add (bId);
        
        m_PlayPanel.add (betPane, m_GBC);
        
        // show any queued deployments:
        for (QueuedDeploy qDeploy : m_QueuedDeployments) {
        	// Each queued row is preceded by a strut, which is counted in gridheight above.
        	m_PlayPanel.add (Box.createVerticalStrut(10), m_GBC);
        	
        	JPanel qPane = new JPanel (new GridLayout (1, 6, 5, 5));
            qPane.setOpaque(true);
            qPane.setBorder(null);
            qPane.setPreferredSize(lineSz);
            qPane.setBackground(Color.PINK);
            
            JLabel qLab = new JLabel ("Queue: ");
            qLab.setFont(ahp.M_LabelFont);
            qLab.setHorizontalAlignment(JLabel.TRAILING);
            qLab.setBorder(m_InsetBorder);
            JTextField qAmt = new JTextField (6);
            qAmt.setDropTarget(null);
            qAmt.setEditable(false);
            qAmt.setOpaque(false);
            qAmt.setHorizontalAlignment(JTextField.LEFT);
            qAmt.setBorder(m_InsetBorder);
            qAmt.setBackground(Color.PINK);
            qAmt.setFocusable(false);
            qAmt.setText(df.format(qDeploy.m_Bankroll));
            qAmt.setToolTipText("The amount of BTC which will be deployed to tranches");
            qLab.setLabelFor(qAmt);
            qPane.add (qLab);
            qPane.add (qAmt);

            JLabel rLab = new JLabel ("Ratio: ");
            rLab.setFont(ahp.M_LabelFont);
            rLab.setHorizontalAlignment(JLabel.TRAILING);
            rLab.setBorder(m_InsetBorder);
            JTextField rAmt = new JTextField (6);
            rAmt.setDropTarget(null);
            rAmt.setEditable(false);
            rAmt.setOpaque(false);
            rAmt.setHorizontalAlignment(JTextField.LEFT);
            rAmt.setBorder(m_InsetBorder);
            rAmt.setBackground(Color.PINK);
            rAmt.setFocusable(false);
            // The formatter is shared by the whole method, so fraction digits drop to two only for
            // the ratio and go back to four for the amounts after it. For example, 50.5 shows as
            // "50.50" and not "50.5000".
            df.setMinimumFractionDigits(2);
            rAmt.setText(df.format(qDeploy.m_IBRatio) + " %");
            df.setMinimumFractionDigits(4);
            rAmt.setToolTipText("The minimum IB reserve ratio needed in order to activate this queued deployment");
            rLab.setLabelFor(rAmt);
            qPane.add (rLab);
            qPane.add (rAmt);
            
            JLabel pLab = new JLabel ("Toss: ");
            pLab.setFont(ahp.M_LabelFont);
            pLab.setHorizontalAlignment(JLabel.TRAILING);
            pLab.setBorder(m_InsetBorder);
            JTextField toss = new JTextField (6);
            toss.setDropTarget(null);
            toss.setEditable(false);
            toss.setOpaque(false);
            toss.setHorizontalAlignment(JTextField.LEFT);
            toss.setBorder(m_InsetBorder);
            toss.setBackground(Color.PINK);
            toss.setFocusable(false);
            // A smaller font lets the ten-digit toss value fit in its grid cell.
            toss.setFont(new Font("SansSerif", Font.PLAIN, 8));
            toss.setText(Long.toString(qDeploy.m_Toss));
            toss.setToolTipText("The toss on which you queued this deployment (YYMMDDHHmm)");
            pLab.setLabelFor(toss);
            qPane.add (pLab);
            qPane.add (toss);
            
            m_PlayPanel.add (qPane, m_GBC);
        }
        
        // get the separator & bankroll selector between:
        final JSeparator demark = new JSeparator();
        m_PlayPanel.add (Box.createVerticalStrut(25), m_GBC);
        m_PlayPanel.add (demark, m_GBC);
        m_PlayPanel.add (Box.createVerticalStrut(25), m_GBC);
        
        // and bankroll selector:
        JPanel rollPane = new JPanel (new GridLayout (1, 3, 5, 5));
        rollPane.setOpaque(true);
        rollPane.setBorder(null);
        rollPane.setPreferredSize(lineSz);
        rollPane.setBackground(Color.GREEN.darker());
        
        JLabel rollLab = new JLabel ("Bankroll to use: ");
        rollLab.setFont(ahp.M_LabelFont);
        rollLab.setHorizontalAlignment(JLabel.TRAILING);
        rollLab.setBorder(m_InsetBorder);
        rollLab.setLabelFor(m_Bankroll);
        final Dimension entrySz = new Dimension (30, 20);
        
        JTextField rollAvail = new JTextField (8);
        rollAvail.setDropTarget(null);
        rollAvail.setEditable(false);
        rollAvail.setOpaque(false);
        rollAvail.setHorizontalAlignment(JTextField.LEFT);
        rollAvail.setBorder(m_InsetBorder);
        rollAvail.setBackground(m_Plugin.m_LabelBackColor);
        rollAvail.setFocusable(false);
        rollAvail.setPreferredSize(entrySz);
        rollAvail.setText("( " + df.format(m_BankrollAvail) + " BTC )");
        rollAvail.setToolTipText("The amount of BTC available for betting");
        
        rollPane.add (rollLab);
        rollPane.add (m_Bankroll);
        rollPane.add (rollAvail);
        
        m_PlayPanel.add (rollPane, m_GBC);
        
        // and minimum IB reserve ratio:
        m_PlayPanel.add (Box.createVerticalStrut(15), m_GBC);
        JPanel ratioPane = new JPanel (new GridLayout (1, 3, 5, 5));
        ratioPane.setOpaque(true);
        ratioPane.setBorder(null);
        ratioPane.setPreferredSize(lineSz);
        ratioPane.setBackground(Color.GREEN.darker());
        JLabel ratioLab = new JLabel ("Minimum ratio: ");
        ratioLab.setFont(ahp.M_LabelFont);
        ratioLab.setHorizontalAlignment(JLabel.TRAILING);
        ratioLab.setBorder(m_InsetBorder);
        ratioLab.setLabelFor(m_IBRatio);
        JTextField curRatio = new JTextField (6);
        curRatio.setDropTarget(null);
        curRatio.setEditable(false);
        curRatio.setOpaque(false);
        curRatio.setHorizontalAlignment(JTextField.LEFT);
        curRatio.setBorder(m_InsetBorder);
        curRatio.setBackground(m_Plugin.m_LabelBackColor);
        curRatio.setFocusable(false);
        curRatio.setPreferredSize(entrySz);
        // This is the same shared-formatter switch: the current ratio and the refilled
        // minimum-ratio field use two to four fraction digits, and the bankroll formatting after
        // it uses four again. Both take a '.' before the decimals, as the start action's
        // Float.parseFloat reads the field back.
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
        df.setMinimumFractionDigits(2);
        curRatio.setText("( ratio now: " + df.format(nowRatio.doubleValue()) + "% )");
        curRatio.setToolTipText("If you enter a value higher than this, your deployment will be queued.");
        // The ratio field shows the last accepted required ratio, not the raw text the user typed.
        m_IBRatio.setText(df.format(m_IBRatioReq));
        df.setMinimumFractionDigits(4);
        ratioPane.add (ratioLab);
        ratioPane.add (m_IBRatio);
        ratioPane.add (curRatio);
        
        m_PlayPanel.add (ratioPane, m_GBC);
        
        m_PlayPanel.add (Box.createVerticalGlue(), m_GBC);
        
        // ensure that stop button is right
        if ((!betting) && (m_QueuedDeployments.isEmpty()))
            m_StopButton.setEnabled(false);
        else
            m_StopButton.setEnabled(true);
        
        m_WorkArea.setBorder(null);
        // The viewport is replaced by the newly built panel and then revalidated, so the rebuilt
        // rows lay out.
        m_WorkArea.setViewportView(m_PlayPanel);
        m_WorkArea.revalidate();
        
        revalidate();
    }
    
    /**
     * Set up start betting action.
     */
    private void setStartAction () {
        
        m_StartAction = new AbstractAction("Start Betting") {
            
            public void actionPerformed (ActionEvent ae) {
                
                // TODO: how do we allow both specified amt and full amt when queued deployments exist,
                // since we change the bankroll available when we queue them?  cancel/no cancel query?
                // only recognize queued deployments when bankroll amt = total avail?
                // don't allow both to be specified if queueing involved?
                
                // we always have what we need:
                String amtTxt = m_Bankroll.getText();
                double bankAmt = 0.0;
                final AHomePane ahp = (AHomePane)m_ParentHome;
                // The available amount is re-read at click time, so the upper bound check uses the
                // current balance and not the one shown at display time.
                m_BankrollAvail = ahp.getAvailSBC();
                
                // An amount that will not parse is refused, as a negative one is below; only an
                // amount of 0.0 asks to deploy the whole available bankroll.
                try {
                    
                    bankAmt = Double.parseDouble(amtTxt);
                    
                } catch (NumberFormatException nfe) {
                    
                    Log.error("Illegal starting bankroll amount, " + amtTxt, nfe);
                    bankAmt = -1.0;
                }           
                    
                // Zero passes this check and means "use everything available".
                if (bankAmt < 0.0 || Double.isNaN(bankAmt)) {
                    // complain and barf:
                    m_TabManager.showError("cannot start betting", "invalid bankroll amount", "enter a positive number");
                    return;
                }
                if (bankAmt > m_BankrollAvail) {
                    m_TabManager.showError("cannot start betting", "amount is more than you have available", "enter an amount not more than " + m_BankrollAvail);
                    return;
                }
                
                // get required ratio:
                String ratioTxt = m_IBRatio.getText();
                
                try {
                    
                    // The required ratio is stored before its range check. A parse failure leaves
                    // the previous value in place, and an out-of-range value is reset to 0.0
                    // below.
                    m_IBRatioReq = Float.parseFloat(ratioTxt);
                    
                } catch (NumberFormatException nfe) {
                
                    Log.error("Illegal ratio percentage, " + ratioTxt, nfe);
                    
                    // complain and barf:
                    m_TabManager.showError("cannot start betting", 
                    		"invalid required IB ratio, " + ratioTxt, 
                    		"enter a percentage between 0 and 99");
                    return;
                }
                
                // The accepted range is 0 to 99 inclusive, as the help text and tooltip say.
                if ((m_IBRatioReq < 0.0f) || m_IBRatioReq > 99.0f || Float.isNaN(m_IBRatioReq)) {
                	
                    Log.error("Illegal ratio percentage, " + ratioTxt);
                    
                    // complain and barf:
                    m_TabManager.showError("cannot start betting", 
                    		"invalid required IB ratio, " + ratioTxt, 
                    		"enter a percentage between 0 and 99");
                    m_IBRatioReq = 0.0f;
                    return;
                }
                
                //...and off we go:
                final String sessId = m_TabManager.getLoginPane().getSessionId();
                final String abcId = m_Plugin.getLoginSecrets().getSVMId();
                final ABCClientBlock startBlock = new ABCClientBlock();
                startBlock.setOpcode("REQ_init_betting");
                startBlock.setSessionId(sessId);
                // set on if user wants different
                if (bankAmt != 0.0 && bankAmt != m_BankrollAvail)
                    startBlock.setBankroll(bankAmt);
                // always set ratio
                startBlock.setIBRatio(m_IBRatioReq);               
                // Both buttons stay disabled with a wait cursor until recordStart runs or sending
                // fails, which prevents a second request while one is outstanding.
                m_StopButton.setEnabled(false);
                m_StartButton.setEnabled(false);
                
                setCursor(M_WaitCursor);
                
                // The send runs on its own thread so the event thread does not block while the
                // request goes out.
                Runnable sendStart = new Runnable() {
                    
                    public void run() {
                        final ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
                        // Only a failed send restores the buttons and cursor here; a successful
                        // send leaves that to recordStart.
                        if (!abcListener.sendRequest(startBlock)) {
                            Log.error("Start request failed to ABC Id " + abcId);
                            // fall back if we couldn't send it at all: if failed to send, reset buttons
                            m_TabManager.showError("cannot start betting at ABC " + abcId, "failure sending start message");
                            m_StartButton.setEnabled(true);
                            m_StopButton.setEnabled(true);
                            setCursor(null);
                        }
                    }
                };
                
                (new Thread(sendStart)).start();
                    
            }
        }; // end Start will new abstract action
    }
    
    /** 
     * Set up stop betting action.
     */
    private void setStopAction () {
        
        m_StopAction = new AbstractAction("Stop Betting") {
            
            public void actionPerformed (ActionEvent ae) {
                
                // we always have what we need:
                final String sessId = m_TabManager.getLoginPane().getSessionId();
                final String abcId = m_Plugin.getLoginSecrets().getSVMId();
                final ABCClientBlock stopBlock = new ABCClientBlock();
                stopBlock.setOpcode("REQ_end_betting");
                stopBlock.setSessionId(sessId);
                // The buttons stay locked until recordStop runs or the send fails.
                m_StopButton.setEnabled(false);
                m_StartButton.setEnabled(false);
                
                setCursor(M_WaitCursor);
                
                Runnable sendStop = new Runnable() {
                    
                    public void run() {
                        
                        // we always do send stop request:
                        final ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
                        // If the send fails, both buttons are re-enabled so the user can try stop
                        // again or start instead.
                        if (!abcListener.sendRequest(stopBlock)) {
                            Log.error("Stop request failed to ABC Id " + abcId);
                            m_TabManager.showError("cannot stop betting at ABC " + abcId, "failure sending stop message");
                            // TODO: if failure, now what?  give up?  try again?  disable start then?
                            m_StartButton.setEnabled(true);
                            m_StopButton.setEnabled(true);
                            setCursor(null);
                        }
                    }
                };
                
                (new Thread(sendStop)).start();
            }
        }; // end Stop will new abstract action
        
    }

    /**
     * Record response to start message.
     * 
     * @param betDat betting data block
     */
    public void recordStart (ABCBlock betDat) {
        
        // now we can go on both buttons:
        m_StopButton.setEnabled(true);
        m_StartButton.setEnabled(true);
        setCursor(null);
        
        // here we absorb details:
        if ((betDat == null) || (!betDat.getOpcode().equalsIgnoreCase("REP_betting_init"))) {
            Log.error("recordStart(): not a betting init message");
            
            // TODO: we can't really trust anything here, should just re-query the asset computer?
            return;
        }
        
        // we look OK, absorb the essential details:
        AHomePane ahp = (AHomePane)m_ParentHome;
        ahp.setBettorId(betDat.getBettorId());
        // Available BTC is the account total minus the bankroll the reply says was deployed. For
        // example, 10.0 in the account and 4.0 deployed leave 6.0.
        ahp.setAvailSBC(ahp.getAccountBTC() - betDat.getBankroll());
        
        // now auto-refresh the holdings and market:
        final ATabManager atm = (ATabManager)m_TabManager;
        // Holdings and market orders are re-queried so the other panes show the new tranches.
        atm.queryAcctData(true);
        final MarketPane mp = atm.getMarketPane();
        mp.queryOrders(false);
    }

    /**
     * Record response to stop message.
     * 
     * @param stopDat betting stop message
     */
    public void recordStop (ABCBlock stopDat) {
        
        // here's more buttons:
        m_StopButton.setEnabled(false);
        m_StartButton.setEnabled(true);
        setCursor(null);
        
        // here we absorb details:
        if ((stopDat == null) || (!stopDat.getOpcode().equalsIgnoreCase("REP_betting_ended"))) {
            Log.error("recordStop(): not a betting stop message");
            
            // TODO: we can't really trust anything here, should just re-query the asset computer?
            return;
        }
        
        // we look OK, absorb the essential details:
        
        final AHomePane ahp = (AHomePane)m_ParentHome;
        // put forward updated btc balance
        ahp.setAvailSBC(stopDat.getBTCBalance());
        
        // we presume we're no longer queued
        m_QueuedDeployments.clear();
        
        // The difference must be taken before setAvailVFQ overwrites the old value. For example,
        // an old 2.0 and a reported 2.5 give a 0.5 VFQ bonus.
        final double vfqDiff = stopDat.getVFQTotal() - ahp.getAvailVFQ();
        ahp.setAvailVFQ(stopDat.getVFQTotal());
        
        // now auto-refresh the holdings and market so caller sees updated data:
        final ATabManager atm = (ATabManager)m_TabManager;
        // Holdings and market orders are re-queried after the cash-out so balances shown elsewhere
        // match.
        atm.queryAcctData(true);
        final MarketPane mp = atm.getMarketPane();
        mp.queryOrders(false);
        // The betting state shown here comes with the account details, which may have been
        // fetched before the stop: fetch them again and redraw this pane from them.
        atm.queryPlay();
        // Only a gain is announced; a zero or negative difference shows nothing.
        if (vfqDiff > 0.00)
            m_TabManager.showInfo("You have received a cashout bonus of " + vfqDiff + " VFQ!");
    }
    
    /**
     * Re-enable both buttons.
     */
    public void resetButtons () {
    	// Both buttons are enabled no matter the betting state; prepDisplay sets the stop button
    	// correctly on the next display.
    	m_StopButton.setEnabled(true);
        m_StartButton.setEnabled(true);   
    }

    /**
	 * Take given queue of tranche deployments and cache it for future presentation.
	 * The player may have a number of queued deployments based
	 * on the player-set reserve ratio needed before that queued deployment would be
	 * executed.
	 * 
	 * @param queue queued tranche deployments
	 */
	public void recordDeployments(ArrayList<ABCBlock.QueuedDeploy> queue) {
		
		// The cache is cleared first, so a null or empty queue leaves no queued rows on the next
		// display.
		m_QueuedDeployments.clear();
		
		if ((queue == null) || (queue.isEmpty())) {
			
			return;
		}
		
		for (ABCBlock.QueuedDeploy qEntry : queue) {
			
			// Each entry is copied field by field into this pane's own QueuedDeploy, so the cache
			// holds no reference to the caller's entries.
			QueuedDeploy deploy = new QueuedDeploy();
			deploy.m_Toss = qEntry.m_Toss;
			deploy.m_Bankroll = qEntry.m_Bankroll;
			deploy.m_IBRatio = qEntry.m_IBRatio;
			m_QueuedDeployments.add(deploy);
		}
	}
}
