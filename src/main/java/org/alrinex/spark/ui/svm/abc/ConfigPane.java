/*
 * Shows an ABC account's figures and settings in a scrolling Swing form, and sends the user's
 * edits back to the server. recordDetails decodes a REP_account_details block into the fields,
 * rebuilds the sale and purchase policy lists, informs the play and history panes, and then calls
 * prepDisplay. prepDisplay discards and rebuilds every row of the form from those fields, the home
 * pane's tranche model and the stats pane. The update button's action checks the entry fields and
 * dropdown selections and calls sendConfigMods on a new thread. recordChanges takes a
 * REP_details_config block, lists the values that differ in a dialog, and rebuilds the form. The
 * update button stays disabled until the first prepDisplay has filled the entries and dropdowns.
 */
package org.alrinex.spark.ui.svm.abc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.ABCClientBlock;
import org.alrinex.spark.ABCListener;
import org.alrinex.spark.DiscountPolicy;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.TrancheTableModel;
import org.alrinex.spark.ui.svm.MTabManager;

/**
 * An extension of {@link AWorkPane} for displaying an active ABC account's 
 * configuration, and (if defined) some point-in-time statistics about the 
 * account.
 * <p>This panel also provides for limited in-place updates of account 
 * configuration parameters.</p>
 *
 */
public final class ConfigPane extends AWorkPane
{
    //==========================================================================
    //------------------------------------------------------- CLASS INSTANCE LEVEL
    //
    // Instance Attributes ---------------------------------------------
    private AbstractAction m_UpdateAction;
    /**
     * Disabled in the constructor and enabled only at the end of prepDisplay, so it cannot be
     * clicked while the entries are blank and the dropdowns hold no items.
     */
    private JButton m_UpdateButton;
    /**
     * Emptied and refilled on every prepDisplay call, then set as the work area's viewport view.
     * The read-only rows are new components on each rebuild. The entry fields, dropdowns and
     * checkbox are fields of this class and are reused.
     */
    private JPanel m_ConfigPanel;
    /**
     * Copied from the last account details block. It selects the status text, the bankroll text,
     * the basis of the profit figure and several tooltips.
     */
    private boolean m_Active;
    /**
     * Together with the additions and subtractions it gives prepDisplay's bankNet = bankroll +
     * additions - subtractions; for example, 1.0 + 0.2 - 0.1 = 1.1. bankNet is used only when this
     * value is above zero.
     */
    private double m_Bankroll;
    private double m_Additions;
    private double m_Subtractions;
    private double m_BTCChipStart;
    /**
     * Pre-fills the new tranche size entry. recordChanges compares it with the incoming value to
     * decide whether a tranche size line goes into its dialog.
     */
    private float m_TrancheSize;
    /**
     * The first, last, high and low toss fields hold yyMMddHHmm digit strings as longs, and 0 means
     * none.
     */
    private long m_FirstToss;
    private long m_LastToss;
    /**
     * Shown with the four-decimal pattern in the High value row; the low value is shown the same
     * way.
     */
    private double m_HighValue;
    private long m_HighToss;
    private double m_LowValue;
    private long m_LowToss;
    /**
     * Number of tosses between wholeness checks. recordDetails replaces a zero from the server
     * with the stats pane default. prepDisplay treats a negative value as ineligible and computes
     * a next check toss only when the value is positive.
     */
    private int m_WholenessTosses;
    /**
     * Same digit form as the toss fields, with 0 meaning never checked. The next-check estimate
     * counts forward from the later of this value and the first toss.
     */
    private long m_LastWhChkToss;
    /**
     * Held in percent units: the form appends a '%' to the plain number instead of using a percent
     * pattern, so 12.5 shows as +12.50%. The stop loss works the same way.
     */
    private float m_ProfitTarget;
    private float m_StopLoss;
    /**
     * A policy id, not a list index. It is 0 when the block gave no id, the id could not be
     * parsed, or no listed sale policy carries it. The purchase policy field follows the same
     * rules.
     */
    private int m_SalePolicy;
    private int m_PurchPolicy;
    /**
     * Last VFQ setting reported by the server. recordChanges compares the new block against it.
     * The checkbox holds the user's pending choice, which may differ.
     */
    private boolean m_VFQPolicy;
    /**
     * Converts between Dates and toss ids written as yyMMddHHmm digits, both when displaying
     * tosses and when estimating the next wholeness check.
     */
    private SimpleDateFormat m_TossFormatter;
    private SimpleDateFormat m_DateFormatter;
    /**
     * Sale policies in the order the server listed them. The sale dropdown is filled in this same
     * order, so the index the update action reads from the dropdown points directly into this list
     * in sendConfigMods. The purchase list works the same way.
     */
    private ArrayList<DiscountPolicy> m_SDiscPolicies;
    private ArrayList<DiscountPolicy> m_PDiscPolicies;
    /**
     * Kept as fields, unlike the read-only rows, so the update action can read them later. Each
     * prepDisplay call re-fills them from the current values, which discards any edits that were
     * not sent.
     */
    private JTextField m_NewProfitTarget;
    private JTextField m_NewStopLoss;
    private JTextField m_NewTrancheSize;
    /**
     * Each item is a "name: specification" string. The update action reads back only the selected
     * index.
     */
    private JComboBox<String> m_SaleDiscDropdown;
    private JComboBox<String> m_PurchDiscDropdown;
    /**
     * recordDetails sets it from the server value. Its state when the send thread runs is what
     * goes to the server.
     */
    private JCheckBox m_UseVFQ;

    /**
     * Standard constructor for a configuration pane
     * 
     * @param plugin
     *   ref to plugin being used for this SVM
     * @param home
     *   home nav panel
     * @param mgr
     *   associated Tab manager
     */
    public ConfigPane(WalletClient plugin, AHomePane home, ATabManager mgr)
    {
        super(plugin, home, mgr);
        
        // A single border instance is shared by every label and read-only field that prepDisplay
        // creates.
        m_InsetBorder = new EmptyBorder(3, 5, 3, 5);
        m_UserInstructs = "This panel shows various statistics about your ABC "
            + "account and its configuration and results.<br/><br/>"
            + "You may make changes to the items in the bottom section.";
        
        // Variety of formatters for formatting tosses/dates for display
        m_TossFormatter = new SimpleDateFormat("yyMMddHHmm", Locale.US);
        m_DateFormatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.US);
        
        // Arrays to hold master list of active discount policies
        m_SDiscPolicies = new ArrayList<DiscountPolicy>();
        m_PDiscPolicies = new ArrayList<DiscountPolicy>();
        
        // Update action to send config changes to server
        setUpdateAction();
        
        // Button to trigger the Update action
        m_UpdateButton = new JButton(m_UpdateAction);
        m_UpdateButton.setFont(MTabManager.M_ButtonFont);
        m_UpdateButton.setToolTipText("Submit any changes you "
            + "have made above");
        // Stays off until prepDisplay has populated the entries and dropdowns the action reads.
        m_UpdateButton.setEnabled(false);
                
        // Set up button panel
        m_ButtonPane.removeAll();
        m_ButtonPane.add(Box.createHorizontalStrut(320));
        m_ButtonPane.add(m_UpdateButton);      
        
        // Panel within scroll pane, will hold all the above
        m_ConfigPanel = new JPanel();
        m_ConfigPanel.setOpaque(true);
        m_ConfigPanel.setBorder(null);
        m_ConfigPanel.setLayout( new GridBagLayout() );
        // The fixed preferred size is what the surrounding scroll area measures against when the
        // form is taller than the view.
        m_ConfigPanel.setPreferredSize( new Dimension(460, 680) );
        m_ConfigPanel.setBackground( Color.CYAN.darker() );
        
        // New profit target entry
        Dimension entrySz = new Dimension(60, 20);
        m_NewProfitTarget = new JTextField(6);
        // Clearing the drop target stops text from being dragged into the entry. Every read-only
        // field built in prepDisplay does the same.
        m_NewProfitTarget.setDropTarget(null);
        m_NewProfitTarget.setHorizontalAlignment(JTextField.LEFT);
        m_NewProfitTarget.setToolTipText("Specify new profit target (0 with "
            + "Stop also 0 means none)");
        m_NewProfitTarget.setPreferredSize(entrySz);
        
        // New stop loss entry value
        m_NewStopLoss = new JTextField(6);
        m_NewStopLoss.setDropTarget(null);
        m_NewStopLoss.setHorizontalAlignment(JTextField.LEFT);
        m_NewStopLoss.setToolTipText("Specify new stop loss level (0 with "
            + "Target also 0 means none)");
        m_NewStopLoss.setPreferredSize(entrySz);
        
        // New tranche size entry
        m_NewTrancheSize = new JTextField(6);
        m_NewTrancheSize.setDropTarget(null);
        m_NewTrancheSize.setHorizontalAlignment(JTextField.LEFT);
        m_NewTrancheSize.setToolTipText("Specify new tranche size and "
            + "click Update");
        m_NewTrancheSize.setPreferredSize(entrySz);
        
        // Dropdown entries for discount policies
        Dimension polSz = new Dimension(450, 25);
        m_SaleDiscDropdown = new JComboBox<String>();
        m_SaleDiscDropdown.setDropTarget(null);
        m_SaleDiscDropdown.setPreferredSize(polSz);
        m_SaleDiscDropdown.setToolTipText("Select a new sale policy from the "
            + "list and click Update");
        m_PurchDiscDropdown = new JComboBox<String>();
        m_PurchDiscDropdown.setDropTarget(null);
        m_PurchDiscDropdown.setPreferredSize(polSz);
        m_PurchDiscDropdown.setToolTipText("Select a new purchase policy from "
            + "the list and click Update");
        
        // Option for constructing IB with VFQ discount
        m_UseVFQ = new JCheckBox("Utilize VFQ", false);
        m_UseVFQ.setToolTipText("<html><b>Note:</b> if you set this flag while "
            + "betting, then to be eligible <br>for VFQ bonuses when you stop "
            + "betting, you must either:<br>1. Bet continuously for 4000 "
            + "tosses (about 333 hours), -or-<br>2. Achieve a net profit level "
            + "of +38.2%.<br>(You must also reach one or the other criterion "
            + "before<br>you can turn this setting off, while playing.)</html>");
    }

    /**
     * Overridden prep method to ensure the pane reflects current account state
     */
    @Override
    public void prepDisplay()
    {
        // Rebuilds the whole form from the fields. recordDetails and recordChanges call it after
        // updating the fields. A single DecimalFormat is re-patterned several times on the way
        // down the form, so moving a row to a different place can change how its numbers are
        // formatted.
        buildScreenLabel("Configuration for your account");
        
        // Ref to parent pane - needed for fonts
        AHomePane ahp = (AHomePane)m_ParentHome;
        
        // Formatting for numbers
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(3);
        
        // Clear the config panel and add first component - glue to anchor top
        m_ConfigPanel.removeAll();
        m_GBC.anchor = GridBagConstraints.NORTH;
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        m_GBC.fill = GridBagConstraints.HORIZONTAL;
        m_GBC.gridheight = 32;
        m_ConfigPanel.add( Box.createVerticalGlue(), m_GBC );
        
        // Are we currently betting? label and status
        JLabel actLab = new JLabel("Actively betting: ");
        actLab.setFont(ahp.M_LabelFont);
        actLab.setHorizontalAlignment(JLabel.TRAILING);
        actLab.setBorder(m_InsetBorder);
        JTextField actFld = new JTextField(3);
        actFld.setDropTarget(null);
        actFld.setEditable(false);
        actFld.setOpaque(false);
        actFld.setHorizontalAlignment(JTextField.LEFT);
        actFld.setBorder(m_InsetBorder);
        actFld.setBackground(m_Plugin.m_LabelBackColor);
        actFld.setFocusable(false);
        // The Yes/No text and its tooltip both come from the account details block, not from the
        // tranche model.
        if (m_Active)
        {
            actFld.setText("Yes");
            actFld.setToolTipText("Your account is currently betting");
        }
        else
        {
            actFld.setText("No");
            actFld.setToolTipText("Your account is not betting");
        }
        actLab.setLabelFor(actFld);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(actLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(actFld, m_GBC);
        
        // Bettor Id
        JLabel betLab = new JLabel("Bettor ID: ");
        betLab.setFont(ahp.M_LabelFont);
        betLab.setHorizontalAlignment(JLabel.TRAILING);
        betLab.setBorder(m_InsetBorder);
        JTextField bId = new JTextField(8);
        bId.setDropTarget(null);
        bId.setEditable(false);
        bId.setOpaque(false);
        bId.setHorizontalAlignment(JTextField.LEFT);
        bId.setBorder(m_InsetBorder);
        bId.setBackground(m_Plugin.m_LabelBackColor);
        bId.setFocusable(false);
        // The home pane holds the id that recordDetails stored. A value of 0 gets the not-betting
        // tooltip.
        Integer betId = new Integer( ahp.getBettorId() );
        bId.setText( betId.toString() );
        if ( betId.intValue() == 0 )
        {
            bId.setToolTipText("Your account is not currently betting");
        }
        else
        {
            bId.setToolTipText("Bettor ID currently assigned to your account");
        }
        betLab.setLabelFor(bId);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(betLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(bId, m_GBC);
        
        // If we are betting, the IB amounts should be current
        // (if a Play display is active)
        double position = 0.0;
        double btcNow = 0.0;
        double ibNow = 0.0;
        double valNow = 0.0;
        double bankNet = 0.0;
        // bankNet stays 0 when there is no positive bankroll, which also makes the active profit
        // figure equal to the current value.
        if (m_Bankroll > 0.0)
        {
            bankNet = m_Bankroll + m_Additions - m_Subtractions;
        }
        // The tranche count decides which way position is computed and is also shown in the
        // bankroll text.
        TrancheTableModel tModel = ahp.getTrancheModel();
        int trancheCnt = tModel.getRowCount();
        ATabManager atm = (ATabManager)m_TabManager;
        StatsPane sp= atm.getStatsPane();
        // Example with tranches: bankNet 1.1, 0.9 BTC, 100 IB and an IB ratio of 0.003 give ibVal
        // 0.3, valNow 1.2 and position 1.2 / 1.1 - 1 ≈ 0.0909.
        if (trancheCnt > 0)
        {
            btcNow = tModel.getBTCTotal();
            ibNow = tModel.getIBTotal();
            double ibVal = ibNow * sp.getIBRatio();
            valNow = btcNow + ibVal;
            position = (valNow / bankNet) - 1;
        }
        else
        {
            // If no tranches, but we have a bankroll amount then there must be
            // some cash, and there must have been some expenses for overall
            // there might be a loss if expenses exceeded any payouts
            double sum = m_Bankroll + m_Additions;
            // Example with no tranches: bankroll 1.0, no additions and subtractions of 0.8 give
            // sum 1.0 and position 0.8 - 1 = -0.2, shown later as -20.00%. A zero sum leaves
            // position at 0.
            if (sum > 0.0)
            {
                position = (m_Subtractions / sum) - 1;
            }
        }
        double posDiff = 0.0;
        if (m_Active)
        {
            // With the example values, 1.2 - 1.1 = 0.1 BTC.
            posDiff = valNow - bankNet;
        }
        else
        {
            posDiff = (-bankNet);
        }

        // Status - before/where we are betting, or results last session
        JLabel statLab = new JLabel("Status: ");
        statLab.setFont(ahp.M_LabelFont);
        statLab.setHorizontalAlignment(JLabel.TRAILING);
        statLab.setBorder(m_InsetBorder);
        statLab.setToolTipText("Summary of results since you last started play");
        JTextField statFld = new JTextField(16);
        statFld.setDropTarget(null);
        statFld.setEditable(false);
        statFld.setOpaque(false);
        statFld.setHorizontalAlignment(JTextField.LEFT);
        statFld.setBorder(m_InsetBorder);
        statFld.setBackground(m_Plugin.m_LabelBackColor);
        statFld.setFocusable(false);
        statLab.setLabelFor(statFld);
        // The branch order matters. An active account never reaches the toss tests. Testing
        // m_LastToss == 0 first keeps an account with no tosses, where last and low toss are both
        // 0, from reading as a stop-loss hit. When the last toss equals both the low and the high
        // toss, the stop-loss text wins.
        StringBuffer statRes = new StringBuffer(128);
        // The status line uses two decimals, so a stop loss of -10.5 reads "Hit stop loss of
        // -10.50%". The four-decimal setting is restored for the rows that follow.
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        if (m_Active)
        {
            statRes.append("To view performance, use Hist page");
            statFld.setToolTipText("Also see high/low values and tosses (below) "
                + "for more details");
        }
        else if (m_LastToss == 0)
        {
            statRes.append("No results yet");
            statFld.setToolTipText("Use Start Betting on Play screen to play");
        }
        else if (m_LastToss == m_LowToss)
        {
            statRes.append("Hit stop loss of ");
            statRes.append(df.format(m_StopLoss) + "%");
            statFld.setForeground(Color.RED);
            statFld.setToolTipText("Sorry, better luck next time!");
        }
        else if (m_LastToss == m_HighToss)
        {
            statRes.append("Hit profit target of ");
            statRes.append(df.format(m_ProfitTarget) + "%");
            statFld.setForeground(Color.GREEN.darker());
            statFld.setToolTipText("Congratulations!");
        }
        else
        {
            statRes.append("Cashed out on toss " + m_LastToss);
            statFld.setToolTipText("Use Start Betting on Play screen to "
                + "resume play");
        }
        statFld.setText( statRes.toString() );
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(statLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(statFld, m_GBC);
        
        // Bankroll, as appropriate
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        JLabel bankLab = new JLabel("Bankroll: ");
        bankLab.setFont(ahp.M_LabelFont);
        bankLab.setHorizontalAlignment(JLabel.TRAILING);
        bankLab.setBorder(m_InsetBorder);
        bankLab.setToolTipText("Total amount you committed at start of betting,"
            + " plus any additions, less any subtractions");
        JTextField bankFld = new JTextField(12);
        bankFld.setDropTarget(null);
        bankFld.setEditable(false);
        bankFld.setOpaque(false);
        bankFld.setHorizontalAlignment(JTextField.LEFT);
        bankFld.setBorder(m_InsetBorder);
        bankFld.setBackground(m_Plugin.m_LabelBackColor);
        bankFld.setFocusable(false);
        // The bankroll row uses this pattern, so a bankNet of 1.1 shows as "1.1000 (across 3
        // tranches)" when there are three tranches.
        df.applyPattern("####0.0000");
        if (m_Active)
        {
            bankFld.setText(df.format(bankNet) + " (across " +
                trancheCnt + " tranches)");
        }
        else
        {
            bankFld.setText("No bankroll presently deployed");
        }
        // The present-value tooltip appears only when tranches exist, because valNow stays 0
        // otherwise.
        if (trancheCnt > 0)
        {
            bankFld.setToolTipText("Total present value: " +
                df.format(valNow) + " BTC");
        }
        bankLab.setLabelFor(bankFld);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(bankLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(bankFld, m_GBC);
        
        // Profit/Loss in BTC
        JLabel posLab = new JLabel("Profit or Loss: ");
        posLab.setFont(ahp.M_LabelFont);
        posLab.setHorizontalAlignment(JLabel.TRAILING);
        posLab.setBorder(m_InsetBorder);
        posLab.setToolTipText("Net return on bankroll to date");
        JTextField pos = new JTextField(12);
        pos.setDropTarget(null);
        pos.setEditable(false);
        pos.setOpaque(false);
        pos.setHorizontalAlignment(JTextField.LEFT);
        pos.setBorder(m_InsetBorder);
        pos.setBackground(m_Plugin.m_LabelBackColor);
        pos.setFocusable(false);
        // The BTC difference must be formatted before the pattern switches. The signed percent
        // pattern multiplies by 100 because of its '%', so 0.1 and 0.0909 together read "0.1000
        // (+9.0909%)".
        String cellTxt = df.format(posDiff) + " (";
        df.applyPattern("+###0.00##%;-###0.00##%");
        cellTxt += df.format(position) + ")";
        pos.setText(cellTxt);
        // A position of exactly zero counts as a gain and is shown in green.
        if (position < 0.0)
        {
            pos.setForeground(Color.RED);
            if (m_Active)
            {
                pos.setToolTipText("Approximate net loss");
            }
            else
            {
                pos.setToolTipText("Approximate loss on last betting session");
            }
        }
        else
        {
            pos.setForeground(Color.GREEN.darker());
            if (m_Active)
            {
                pos.setToolTipText("Approximate net gain");
            }
            else
            {
                pos.setToolTipText("Approximate gain on last betting session");
            }
        }
        posLab.setLabelFor(pos);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(posLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(pos, m_GBC);
        
        // Current BTC total in tranches
        JLabel btcLab = new JLabel("BTC total: ");
        btcLab.setFont(ahp.M_LabelFont);
        btcLab.setHorizontalAlignment(JLabel.TRAILING);
        btcLab.setBorder(m_InsetBorder);
        JTextField btc = new JTextField(12);
        btc.setDropTarget(null);
        btc.setEditable(false);
        btc.setOpaque(false);
        btc.setHorizontalAlignment(JTextField.LEFT);
        btc.setBorder(m_InsetBorder);
        btc.setBackground(m_Plugin.m_LabelBackColor);
        btc.setFocusable(false);
        // This four-decimal pattern stays in force for the BTC, IB, low and high value rows and
        // for the wholeness hours tooltip.
        df.applyPattern("###0.0000");
        btc.setText(df.format(btcNow));
        btc.setToolTipText("Total BTC held in tranches");
        btcLab.setLabelFor(btc);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(btcLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(btc, m_GBC);
        
        // Current IB total in tranches
        JLabel ibLab = new JLabel("IB total: ");
        ibLab.setFont(ahp.M_LabelFont);
        ibLab.setHorizontalAlignment(JLabel.TRAILING);
        ibLab.setBorder(m_InsetBorder);
        JTextField ib = new JTextField(12);
        ib.setDropTarget(null);
        ib.setEditable(false);
        ib.setOpaque(false);
        ib.setHorizontalAlignment(JTextField.LEFT);
        ib.setBorder(m_InsetBorder);
        ib.setBackground(m_Plugin.m_LabelBackColor);
        ib.setFocusable(false);
        ib.setText(df.format(ibNow));
        ib.setToolTipText("Total IB held in tranches");
        ibLab.setLabelFor(ib);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(ibLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(ib, m_GBC);
        
        // First toss to which a tranche was deployed
        JLabel ftLab = new JLabel("First toss: ");
        ftLab.setFont(ahp.M_LabelFont);
        ftLab.setHorizontalAlignment(JLabel.TRAILING);
        ftLab.setBorder(m_InsetBorder);
        JTextField ft = new JTextField(30);
        ft.setDropTarget(null);
        ft.setEditable(false);
        ft.setOpaque(false);
        ft.setHorizontalAlignment(JTextField.LEFT);
        ft.setBorder(m_InsetBorder);
        ft.setBackground(m_Plugin.m_LabelBackColor);
        ft.setFocusable(false);
        // These three holders are reused by each later toss row. Each row overwrites them before
        // reading.
        Long toss = null;
        Date tossTime = null;
        Date tossAt = null;
        // A positive toss id is parsed back into a Date from its digits, passed through the home
        // pane's localUTCdate, and shown next to the raw id. On a ParseException only a log entry
        // is made, and the field stays empty instead of showing "--none--".
        if (m_FirstToss > 0)
        {   
            toss = new Long(m_FirstToss);
            try
            {
                tossTime = m_TossFormatter.parse(toss.toString());
                tossAt =  ahp.localUTCdate(tossTime);
                ft.setText(toss + " (" + m_DateFormatter.format(tossAt) + ")");
            }
            catch (ParseException pe)
            {
                Log.error("Invalid toss data format, " + toss, pe);
            }
        }
        else
        {
            ft.setText("--none--");
        }
        ft.setToolTipText("First toss on which your account bet");
        ftLab.setLabelFor(ft);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(ftLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(ft, m_GBC);
        
        // Last toss to which a tranche was deployed
        JLabel ltLab = new JLabel("Last toss: ");
        ltLab.setFont(ahp.M_LabelFont);
        ltLab.setHorizontalAlignment(JLabel.TRAILING);
        ltLab.setBorder(m_InsetBorder);
        JTextField lt = new JTextField(30);
        lt.setDropTarget(null);
        lt.setEditable(false);
        lt.setOpaque(false);
        lt.setHorizontalAlignment(JTextField.LEFT);
        lt.setBorder(m_InsetBorder);
        lt.setBackground(m_Plugin.m_LabelBackColor);
        lt.setFocusable(false);
        if (m_LastToss > 0)
        {   
            // Same parse-and-display path as the first toss row.
            toss = new Long(m_LastToss);
            try
            {
                tossTime = m_TossFormatter.parse(toss.toString());
                tossAt =  ahp.localUTCdate(tossTime);
                lt.setText(toss + " (" + m_DateFormatter.format(tossAt) + ")");
            }
            catch (ParseException pe)
            {
                Log.error("Invalid toss data format, " + toss, pe);
            }
        }
        else
        {
            lt.setText("--none--");
        }
        if (m_Active)
        {
            lt.setToolTipText("Most recent toss on which your account bet");
        }
        else
        {
            lt.setToolTipText("Last toss on which your account was betting");
        }
        ltLab.setLabelFor(lt);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(ltLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(lt, m_GBC);
        
        // Lowest value state - during play or last played
        JLabel lowLab = new JLabel("Low value: ");
        lowLab.setFont(ahp.M_LabelFont);
        lowLab.setHorizontalAlignment(JLabel.TRAILING);
        lowLab.setBorder(m_InsetBorder);
        JTextField low = new JTextField(12);
        low.setDropTarget(null);
        low.setEditable(false);
        low.setOpaque(false);
        low.setHorizontalAlignment(JTextField.LEFT);
        low.setBorder(m_InsetBorder);
        low.setBackground(m_Plugin.m_LabelBackColor);
        low.setFocusable(false);
        low.setText( df.format(m_LowValue) );
        low.setToolTipText("Lowest valuation seen during betting (in BTC)");
        lowLab.setLabelFor(low);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(lowLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(low, m_GBC);
        
        // Time of lowest value state - during play or last played
        JLabel lowTossLab = new JLabel("Low toss: ");
        lowTossLab.setFont(ahp.M_LabelFont);
        lowTossLab.setHorizontalAlignment(JLabel.TRAILING);
        lowTossLab.setBorder(m_InsetBorder);
        JTextField lowValToss = new JTextField(30);
        lowValToss.setDropTarget(null);
        lowValToss.setEditable(false);
        lowValToss.setOpaque(false);
        lowValToss.setHorizontalAlignment(JTextField.LEFT);
        lowValToss.setBorder(m_InsetBorder);
        lowValToss.setBackground(m_Plugin.m_LabelBackColor);
        lowValToss.setFocusable(false);
        if (m_LowToss > 0)
        {   
            // Same parse-and-display path as the first toss row. A low toss of 0 shows "--none--".
            toss = new Long(m_LowToss);
            try
            {
                tossTime = m_TossFormatter.parse(toss.toString());
                tossAt =  ahp.localUTCdate(tossTime);
                lowValToss.setText(toss + " (" +
                    m_DateFormatter.format(tossAt) + ")");
            }
            catch (ParseException pe)
            {
                Log.error("Invalid toss data format, " + toss, pe);
            }
        }
        else
        {
            lowValToss.setText("--none--");
        }
        lowValToss.setToolTipText("Time of toss at which low value occurred");
        lowTossLab.setLabelFor(lowValToss);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(lowTossLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(lowValToss, m_GBC);
        
        // Highest value state - during play or last played
        JLabel highLab = new JLabel("High value: ");
        highLab.setFont(ahp.M_LabelFont);
        highLab.setHorizontalAlignment(JLabel.TRAILING);
        highLab.setBorder(m_InsetBorder);
        JTextField high = new JTextField(12);
        high.setDropTarget(null);
        high.setEditable(false);
        high.setOpaque(false);
        high.setHorizontalAlignment(JTextField.LEFT);
        high.setBorder(m_InsetBorder);
        high.setBackground(m_Plugin.m_LabelBackColor);
        high.setFocusable(false);
        high.setText( df.format(m_HighValue) );
        high.setToolTipText("Highest valuation seen during betting (in BTC)");
        highLab.setLabelFor(high);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(highLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(high, m_GBC);      
        
        // Time of highest value state - during play or last played
        JLabel highTossLab = new JLabel("High toss: ");
        highTossLab.setFont(ahp.M_LabelFont);
        highTossLab.setHorizontalAlignment(JLabel.TRAILING);
        highTossLab.setBorder(m_InsetBorder);
        JTextField highValToss = new JTextField(30);
        highValToss.setDropTarget(null);
        highValToss.setEditable(false);
        highValToss.setOpaque(false);
        highValToss.setHorizontalAlignment(JTextField.LEFT);
        highValToss.setBorder(m_InsetBorder);
        highValToss.setBackground(m_Plugin.m_LabelBackColor);
        highValToss.setFocusable(false);
        if (m_HighToss > 0)
        {   
            // Same parse-and-display path as the low toss row.
            toss = new Long(m_HighToss);
            try
            {
                tossTime = m_TossFormatter.parse(toss.toString());
                tossAt =  ahp.localUTCdate(tossTime);
                highValToss.setText(toss + " (" +
                    m_DateFormatter.format(tossAt) + ")");
            }
            catch (ParseException pe)
            {
                Log.error("Invalid toss data format, " + toss, pe);
            }
        }
        else
        {
            highValToss.setText("--none--");
        }
        highValToss.setToolTipText("Time of toss at which high value occurred");
        highTossLab.setLabelFor(highValToss);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(highTossLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(highValToss, m_GBC);

        // Number of tosses required to be eligible for a wholeness bonus
        JLabel whLab = new JLabel("Wholeness bonus every: ");
        whLab.setFont(ahp.M_LabelFont);
        whLab.setHorizontalAlignment(JLabel.TRAILING);
        whLab.setBorder(m_InsetBorder);
        whLab.setToolTipText("Number of tosses your account must bet in "
            + "order to be eligible");
        JTextField whTosses = new JTextField(4);
        whTosses.setDropTarget(null);
        whTosses.setEditable(false);
        whTosses.setOpaque(false);
        whTosses.setHorizontalAlignment(JTextField.LEFT);
        whTosses.setBorder(m_InsetBorder);
        whTosses.setBackground(m_Plugin.m_LabelBackColor);
        whTosses.setFocusable(false);
        whTosses.setText(m_WholenessTosses + " tosses");
        // The hours come from tosses divided by the stats pane's toss rate. For example, 4000
        // tosses at a rate of 12 gives 333.3333 hours. A zero count still takes this branch and
        // shows 0.0000 hours.
        if (m_WholenessTosses > -1)
        {
            float hours = ( (float)m_WholenessTosses / sp.getTossRate() );
            whTosses.setToolTipText("Equals " + df.format(hours) + " hours; "
                + "may differ from system default");
        }
        else
        {
            whTosses.setToolTipText("Your account is ineligible for wholeness bonuses");
        }
        whLab.setLabelFor(whTosses);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(whLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(whTosses, m_GBC);
        
        // Last toss at which a wholeness check was made 
        JLabel lwhLab = new JLabel("Last wholeness check: ");
        lwhLab.setFont(ahp.M_LabelFont);
        lwhLab.setHorizontalAlignment(JLabel.TRAILING);
        lwhLab.setBorder(m_InsetBorder);
        lwhLab.setToolTipText("The last time your account was checked for a "
            + "wholeness bonus");
        JTextField lastWhToss = new JTextField(8);
        lastWhToss.setDropTarget(null);
        lastWhToss.setEditable(false);
        lastWhToss.setOpaque(false);
        lastWhToss.setHorizontalAlignment(JTextField.LEFT);
        lastWhToss.setBorder(m_InsetBorder);
        lastWhToss.setBackground(m_Plugin.m_LabelBackColor);
        lastWhToss.setFocusable(false);
        // Only an exact 0 is shown as never checked. Any other value goes through the toss parser.
        if (m_LastWhChkToss == 0)
        {
            lastWhToss.setText("0 (never)");
        }
        else
        {
            Long wToss = new Long(m_LastWhChkToss);
            try
            {
                tossTime = m_TossFormatter.parse(wToss.toString());
                tossAt =  ahp.localUTCdate(tossTime);
                lastWhToss.setText(wToss + " (" +
                    m_DateFormatter.format(tossAt) + ")");
            }
            catch (ParseException pe)
            {
                Log.error("Invalid toss data format, " + wToss, pe);
            }
        }
        // An inactive account gets the tosses-needed tooltip. An active account with a positive
        // count gets an estimated next check toss. An active account with zero or a negative count
        // is reported as ineligible.
        if (!m_Active)
        {
            lastWhToss.setToolTipText("Your account must be betting for " +
                m_WholenessTosses + " tosses to be eligible");
        }
        else if (m_WholenessTosses > 0)
        {
            // Taking the maximum of two yyMMddHHmm digit values picks the later toss within one
            // century. With a toss rate of 12 the step is 3600000 / 12 = 300000 ms per toss, so
            // 4000 tosses add 1,200,000,000 ms, about 333 hours. The resulting time is formatted
            // back into toss digits.
            long refToss = Math.max(m_LastWhChkToss, m_FirstToss);
            // This parse overload reports failure through the ParsePosition instead of throwing,
            // so it needs no try block.
            ParsePosition parsepos = new ParsePosition(0);
            Date lastTossTime = m_TossFormatter.parse(
                Long.toString(refToss), parsepos);
            long tossesHence = lastTossTime.getTime() + 
                (( 3600000L / sp.getTossRate() ) * m_WholenessTosses);
            Date eligibleToss = new Date(tossesHence);
            String tossStr = m_TossFormatter.format(eligibleToss);
            long wholenessToss = Long.parseLong(tossStr);
            lastWhToss.setToolTipText("Next wholeness check should be on toss " +
                wholenessToss);
        }
        else
        {
            lastWhToss.setToolTipText("Your account is ineligible for wholeness bonuses");
        }
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(lwhLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(lastWhToss, m_GBC);
        
        // Demarcation line
        JSeparator demark = new JSeparator();
        demark.setToolTipText("You may change values below this line");
        m_ConfigPanel.add(demark, m_GBC);
        
        // Intervening space for clarity
        m_ConfigPanel.add(Box.createVerticalStrut(5), m_GBC);
        
        // Current profit target - during play or last played
        JLabel profLab = new JLabel("Profit target: ");
        profLab.setFont(ahp.M_LabelFont);
        profLab.setHorizontalAlignment(JLabel.TRAILING);
        profLab.setBorder(m_InsetBorder);
        JTextField profTarg = new JTextField(6);
        profTarg.setDropTarget(null);
        profTarg.setEditable(false);
        profTarg.setOpaque(false);
        profTarg.setHorizontalAlignment(JTextField.LEFT);
        profTarg.setBorder(m_InsetBorder);
        profTarg.setBackground(m_Plugin.m_LabelBackColor);
        profTarg.setFocusable(false);
        // The signed pattern is reused for the stop loss and for pre-filling both entry fields, so
        // those fields show an explicit '+' or '-'. From here on a '.' separates the decimals, as
        // the update action's Float.parseFloat reads them back from the entry fields.
        df.applyPattern("+##0.00##;-##0.00##");
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
        profTarg.setText(df.format(m_ProfitTarget) + "%");
        profTarg.setToolTipText("Upper bound at which your account will "
            + "stop betting and cash out (0.0 means none set)");
        profLab.setLabelFor(profTarg);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(profLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(profTarg, m_GBC);
        
        // New profit target entry value
        JLabel nProfLab = new JLabel("New target: ");
        nProfLab.setFont(ahp.M_LabelFont);
        nProfLab.setHorizontalAlignment(JLabel.TRAILING);
        nProfLab.setBorder(m_InsetBorder);
        nProfLab.setLabelFor(m_NewProfitTarget);
        // Pre-filled with the signed pattern and root symbols, so a 12.5 target becomes "+12.50"
        // with no '%', which Float.parseFloat accepts. The stop entry is filled the same way, for
        // example -7.125 becomes "-7.125".
        m_NewProfitTarget.setText(df.format(m_ProfitTarget));
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(nProfLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(m_NewProfitTarget, m_GBC);
        
        // Current stop loss entry - during play or last played
        JLabel stopLab = new JLabel("Stop loss: ");
        stopLab.setFont(ahp.M_LabelFont);
        stopLab.setHorizontalAlignment(JLabel.TRAILING);
        stopLab.setBorder(m_InsetBorder);
        JTextField stop = new JTextField(6);
        stop.setDropTarget(null);
        stop.setEditable(false);
        stop.setOpaque(false);
        stop.setHorizontalAlignment(JTextField.LEFT);
        stop.setBorder(m_InsetBorder);
        stop.setBackground(m_Plugin.m_LabelBackColor);
        stopLab.setLabelFor(stop);
        stop.setText(df.format(m_StopLoss) + "%");
        stop.setToolTipText("Lower bound at which your account will "
            + "stop betting and cash out (0.0 means none set)");
        stopLab.setLabelFor(stop);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(stopLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(stop, m_GBC);
        
        JLabel nStopLab = new JLabel("New stop: ");
        nStopLab.setFont(ahp.M_LabelFont);
        nStopLab.setHorizontalAlignment(JLabel.TRAILING);
        nStopLab.setBorder(m_InsetBorder);
        m_NewStopLoss.setText(df.format(m_StopLoss));
        nStopLab.setLabelFor(m_NewStopLoss);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(nStopLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(m_NewStopLoss, m_GBC);
        
        // Sale Discount policy ID - during play or last played
        JLabel saleLab = new JLabel("IB Sale Policy: ");
        saleLab.setFont(ahp.M_LabelFont);
        saleLab.setHorizontalAlignment(JLabel.TRAILING);
        saleLab.setBorder(m_InsetBorder);
        JTextField sPolicy = new JTextField(8);
        sPolicy.setDropTarget(null);
        sPolicy.setEditable(false);
        sPolicy.setOpaque(false);
        sPolicy.setHorizontalAlignment(JTextField.LEFT);
        sPolicy.setBorder(m_InsetBorder);
        sPolicy.setBackground(m_Plugin.m_LabelBackColor);
        sPolicy.setFocusable(false);
        // The id is looked up in the current sale list. An id of 0 with no matching policy shows
        // "--none--". A policy with an empty specification gets the immediate-settlement tooltip.
        DiscountPolicy salePol = findPolicy(m_SalePolicy, "sale");
        if (salePol != null)
        {
            sPolicy.setText(salePol.getName());
            if ( salePol.getSpecification().isEmpty() )
            {
                sPolicy.setToolTipText("(immediate settlement on next toss)");
            }
            else
            {
                sPolicy.setToolTipText( salePol.getSpecification() );
            }
        }
        else
        {
            sPolicy.setText("--none--");
            sPolicy.setToolTipText("not found");
        }
        saleLab.setLabelFor(sPolicy);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(saleLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(sPolicy, m_GBC); 
        
        // New Sale Policy Dropdown
        JLabel nSpolLab = new JLabel("New Sale Policy: ");
        nSpolLab.setFont(ahp.M_LabelFont);
        nSpolLab.setHorizontalAlignment(JLabel.TRAILING);
        nSpolLab.setBorder(m_InsetBorder);
        // Cleared and refilled in list order on every rebuild, so the item positions match
        // m_SDiscPolicies when sendConfigMods turns the selected index back into a policy.
        m_SaleDiscDropdown.removeAllItems();
        for (DiscountPolicy spol : m_SDiscPolicies)
        {
            String thisPol = spol.getName() + ": " +
                spol.getSpecification();
            m_SaleDiscDropdown.addItem(thisPol);
        }
        // The selection is made by building the same "name: specification" string used for the
        // items. When no current policy is found, the combo box keeps its default selection, which
        // is the first item added.
        if (salePol != null)
        {
            m_SaleDiscDropdown.setSelectedItem(salePol.getName() + ": " + 
                salePol.getSpecification());
        }
        nSpolLab.setLabelFor(m_SaleDiscDropdown);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(nSpolLab, m_GBC);
        lastItemConstraints(m_GBC);
        // The strut takes up the rest of the label's row, so the dropdown is placed on its own
        // full-width row below the label. The purchase dropdown is laid out the same way.
        m_ConfigPanel.add(Box.createHorizontalStrut(50), m_GBC);
        m_ConfigPanel.add(m_SaleDiscDropdown, m_GBC);
        
        // Purchase Discount policy ID - during play or last played
        JLabel purchLab = new JLabel("IB Purchase Policy: ");
        purchLab.setFont(ahp.M_LabelFont);
        purchLab.setHorizontalAlignment(JLabel.TRAILING);
        purchLab.setBorder(m_InsetBorder);
        JTextField pPolicy = new JTextField(8);
        pPolicy.setDropTarget(null);
        pPolicy.setEditable(false);
        pPolicy.setOpaque(false);
        pPolicy.setHorizontalAlignment(JTextField.LEFT);
        pPolicy.setBorder(m_InsetBorder);
        pPolicy.setBackground(m_Plugin.m_LabelBackColor);
        pPolicy.setFocusable(false);
        // The purchase row repeats the sale row's lookup, text and tooltip rules against
        // m_PDiscPolicies.
        DiscountPolicy purchPol = findPolicy(m_PurchPolicy, "purchase");
        if (purchPol != null)
        {
            pPolicy.setText(purchPol.getName());
            if ( purchPol.getSpecification().isEmpty() )
            {
                pPolicy.setToolTipText("(immediate settlement on next toss)");
            }
            else
            {
                pPolicy.setToolTipText( purchPol.getSpecification() );
            }
        }
        else
        {
            pPolicy.setText("--none--");
            pPolicy.setToolTipText("not found");
        }
        purchLab.setLabelFor(pPolicy);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(purchLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(pPolicy, m_GBC);
        
        // New Purchase Policy Dropdown
        JLabel nPpolLab = new JLabel("New Purchase Policy: ");
        nPpolLab.setFont(ahp.M_LabelFont);
        nPpolLab.setHorizontalAlignment(JLabel.TRAILING);
        nPpolLab.setBorder(m_InsetBorder);
        // The purchase items are rebuilt in list order so their indices match m_PDiscPolicies, in
        // the same way as the sale dropdown.
        m_PurchDiscDropdown.removeAllItems();
        for (DiscountPolicy ppol : m_PDiscPolicies)
        {
            String thisPol = ppol.getName() + ": " +
                ppol.getSpecification();
            m_PurchDiscDropdown.addItem(thisPol);
        }
        if (purchPol != null)
        {
            m_PurchDiscDropdown.setSelectedItem(purchPol.getName() + ": " + 
                purchPol.getSpecification());
        }
        nPpolLab.setLabelFor(m_PurchDiscDropdown);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(nPpolLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(Box.createHorizontalStrut(50), m_GBC);
        m_ConfigPanel.add(m_PurchDiscDropdown, m_GBC);
        
        // Current tranche size - during play or last played
        JLabel tSizeLab = new JLabel("Tranche size: ");
        tSizeLab.setFont(ahp.M_LabelFont);
        tSizeLab.setHorizontalAlignment(JLabel.TRAILING);
        tSizeLab.setBorder(m_InsetBorder);
        JTextField tSize = new JTextField(8);
        tSize.setDropTarget(null);
        tSize.setEditable(false);
        tSize.setOpaque(false);
        tSize.setHorizontalAlignment(JTextField.LEFT);
        tSize.setBorder(m_InsetBorder);
        tSize.setBackground(m_Plugin.m_LabelBackColor);
        tSize.setFocusable(false);
        // The root symbols set earlier still apply after this pattern change, so a tranche size of
        // 0.01 shows as "0.0100" and is pre-filled in a form Float.parseFloat can read.
        df.applyPattern("###0.0000");
        tSize.setText(df.format(m_TrancheSize));
        tSize.setToolTipText("Amount of BTC deployed to each new tranche");
        tSizeLab.setLabelFor(tSize);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(tSizeLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(tSize, m_GBC);

        // New tranche size entry value (if applicable)
        JLabel nSzLab = new JLabel("New tranche size: ");
        nSzLab.setFont(ahp.M_LabelFont);
        nSzLab.setHorizontalAlignment(JLabel.TRAILING);
        nSzLab.setBorder(m_InsetBorder);
        m_NewTrancheSize.setText(df.format(m_TrancheSize));
        nSzLab.setLabelFor(m_NewTrancheSize);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(nSzLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(m_NewTrancheSize, m_GBC);
        
        // VFQ for IB issues
        JLabel vfqLab = new JLabel("VFQ bleed-in setting: ");
        vfqLab.setFont(ahp.M_LabelFont);
        vfqLab.setHorizontalAlignment(JLabel.TRAILING);
        vfqLab.setBorder(m_InsetBorder);
        vfqLab.setLabelFor(m_UseVFQ);
        vfqLab.setToolTipText("Check this box to apply your VFQ balance to pay "
            + "for a portion of your IB purchases");
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(vfqLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(m_UseVFQ);
        
        // Finally, glue to occupy remaining space
        m_ConfigPanel.add( Box.createVerticalGlue(), m_GBC );
        
        // Show the config panel in the scroll area
        m_WorkArea.setViewportView(m_ConfigPanel);
        
        // Enable update button
        m_UpdateButton.setEnabled(true);
        
        // Revalidating makes Swing lay out the new set of rows again.
        this.revalidate();
    }
    
    /**
     * Defines the user action to be taken when update settings button pushed
     */
    private void setUpdateAction()
    {
        // The action checks its inputs in a fixed order: the target and stop must parse, they must
        // pass the relation test, the tranche size must parse and be positive, and both dropdowns
        // must have a selection. Each failure shows an error through the tab manager and returns
        // before anything is sent.
        m_UpdateAction = new AbstractAction("Update Settings")
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Pull out the values for new profit target and new stop loss
                // limit, clean up whitespace, and convert to float
                String newTarg = m_NewProfitTarget.getText();
                Float nTarg = null;
                try
                {
                    // Strip whitespace via parsing
                    nTarg = Float.parseFloat(newTarg);
                }
                catch (NumberFormatException nfe)
                {
                    Log.error("Illegal profit target value, " + newTarg, nfe);
                    m_TabManager.showError("cannot set new profit target", 
                        newTarg + " is an illegal value",
                        "enter a valid percentage");
                    return;
                }
                float newProfitTarget = nTarg.floatValue();
                
                String newStop = m_NewStopLoss.getText();
                Float nStop = null;
                try
                {
                    nStop = Float.parseFloat(newStop);
                }
                catch (NumberFormatException nfe)
                {
                    Log.error("Illegal stop loss value, " + newStop, nfe);
                    m_TabManager.showError("cannot set new stop loss",
                        newStop + " is an illegal value",
                        "enter a valid percentage");
                    return;
                }
                float newStopLoss = nStop.floatValue();
                
                // Validate new values make sense
                if ((newProfitTarget == 0 && newStopLoss == 0) 
                  || !(newProfitTarget <= newStopLoss) )
                {
                    // The tranche size is read only after the exit values have passed, so an error
                    // in the target or stop is reported first.
                    String newTSz = m_NewTrancheSize.getText();
                    Float nTsz = null;
                    try
                    {
                        nTsz = Float.parseFloat(newTSz);
                    }
                    catch (NumberFormatException nfe)
                    {
                        Log.error("Illegal tranche size value, " + newTSz, nfe);
                        m_TabManager.showError("cannot set new tranche size",
                            newTSz + " is an illegal value",
                            "enter a positive number");
                        return;
                    }
                    float newTrancheSize = nTsz.floatValue();
                    // Zero and negative sizes such as "0" or "-0.01" are rejected after parsing
                    // has succeeded.
                    if (newTrancheSize <= 0)
                    {
                        Log.error("Illegal tranche size value, " + newTSz);
                        m_TabManager.showError("cannot set new tranche size",
                            newTSz + " is an illegal value",
                            "enter a positive number");
                        return;
                    }
                    
                    // getSelectedIndex returns -1 when a dropdown has no selection, which is the
                    // case when the server listed no policies of that type.
                    int newSalePolicy = m_SaleDiscDropdown.getSelectedIndex();
                    int newPurchPolicy = m_PurchDiscDropdown.getSelectedIndex();
                    if (newSalePolicy < 0 || newPurchPolicy < 0)
                    {
                        m_TabManager.showError("cannot update account config",
                            "no discount policy selected");
                        return;
                    }
                    
                    // All OK, send request to server via separate thread
                    Runnable sendMods = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The checkbox is read when the thread runs, not at the moment of the
                            // click. The other five values are the locals captured above.
                            if ( !sendConfigMods(newProfitTarget, newStopLoss,
                              newTrancheSize, newSalePolicy, newPurchPolicy,
                              m_UseVFQ.isSelected()) )
                            {
                                Log.error("Unable to send account config "
                                    + "update to ABC server");
                            }
                        }
                    };
                    new Thread(sendMods).start();
                }
                else
                {
                    m_TabManager.showError("cannot set new exit targets",
                        "profit target cannot be less than stop",
                        "enter stop below target, or target above stop");
                    return;
                }
            }
        };
    }
    
    /**
     * Looks up the specified policy among those pulled from the server
     * 
     * @param pId
     *   the policy id to look for
     * @param type
     *   the type of policy to look under: sale|purchase
     * @return
     *   the discount policy found, or null if not found
     */
    public DiscountPolicy findPolicy(int pId, String type)
    {
        // Scans the list for the given type and returns the first policy whose id equals pId
        // narrowed to a short, so an int such as 65539 compares as 3. A negative id, a null or
        // empty type, or any type other than exactly "sale" or "purchase" returns null.
        DiscountPolicy dPol = null;
        if (pId < 0 || type == null || type.isEmpty())
        {
            return dPol;
        }
        
        if (type.equals("sale"))
        {
            for (DiscountPolicy pol : m_SDiscPolicies)
            {
                if (pol.getPolicyId() == (short)pId)
                {
                    dPol = pol;
                    break;
                }
            }
        }
        else if (type.equals("purchase"))
        {
            for (DiscountPolicy pol : m_PDiscPolicies)
            {
                if (pol.getPolicyId() == (short)pId)
                {
                    dPol = pol;
                    break;
                }
            }
        }
        
        return dPol;
    }

    /**
     * Sets properties for the first item in a group
     * 
     * @param gbc
     *   the layout to modify 
     */
    private void firstItemConstraints(GridBagConstraints gbc)
    {
        // RELATIVE width places the label in the next-to-last cell of its row, and NONE keeps it
        // at its preferred size. The following lastItemConstraints call completes the row. A null
        // argument leaves everything unchanged.
        if (gbc == null)
        {
            return;
        }
        else
        {
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            gbc.fill = GridBagConstraints.NONE;
        }
    }
    
    /**
     * Sets properties for the last item in a group
     * 
     * @param gbc
     *   the layout to modify 
     */
    private void lastItemConstraints(GridBagConstraints gbc)
    {
        if (gbc == null)
        {
            return;
        }
        else
        {
            // REMAINDER ends the row at this component, and HORIZONTAL stretches it across the
            // remaining width.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
        }
    }
    
    /**
     * Records account details from specified block.
     * If successful, also updates associated fields on related tabs if they
     * have been accessed thus far during runtime (since they need initial
     * values).
     * <p>It also sets up the Bettor ID, the number of tosses on which
     * a wholeness check is triggered, and the client's current VFQ utilization
     * setting.</p>
     * 
     * @param accData
     *   the message containing all the appropriate settings or account details
     */
    public void recordDetails(ABCBlock accData)
    {
        // Only a non-null block whose opcode matches REP_account_details, ignoring case, is
        // applied. Any other block is logged and the pane is left unchanged.
        if ( accData != null
          && accData.getOpcode().equalsIgnoreCase("REP_account_details"))
        {      
            AHomePane ahp = (AHomePane)m_ParentHome;
            // The bettor id is stored on the home pane before prepDisplay runs, because the Bettor
            // ID row reads it from there.
            ahp.setBettorId( accData.getBettorId() );
            
            m_Active = accData.isActive();
            m_Bankroll = accData.getBankroll();
            m_Additions = accData.getAdditions();
            m_Subtractions = accData.getSubtractions();
            m_BTCChipStart = accData.getBTCChipStart();
            m_TrancheSize = accData.getTrancheSize();
            m_VFQPolicy = accData.isVFQUsed();
            // Resetting the checkbox to the server value discards any pending change to the tick.
            m_UseVFQ.setSelected(m_VFQPolicy);
            m_FirstToss = accData.getFirstToss();
            m_LastToss = accData.getLastToss();
            m_HighValue = accData.getHighValue();
            m_HighToss = accData.getHighToss();
            m_LowValue = accData.getLowValue();
            m_LowToss = accData.getLowToss();
            m_WholenessTosses = accData.getWholenessTosses();
            // If not set on a config message but there is a default, use that
            if (m_WholenessTosses == 0)
            {
                ATabManager atm = (ATabManager) m_TabManager;
                StatsPane sp= atm.getStatsPane();
                m_WholenessTosses = sp.getWholenessTosses();
            }
            m_LastWhChkToss = accData.getLastWhChkToss();
            m_ProfitTarget = accData.getProfitTarget();
            m_StopLoss = accData.getStopLoss();
            
            // Gather up the full list of discount policies returned
            ArrayList<ABCBlock.DiscountPolicy> allDiscPols = 
                accData.getDiscountPolicies();
            // An empty policy list leaves the earlier policies and dropdown entries in place. A
            // non-empty list replaces both lists completely, so stale entries do not remain.
            if ( !allDiscPols.isEmpty() )
            {
                // Server provided a complete set, clear out any we've got
                m_SDiscPolicies.clear();
                m_PDiscPolicies.clear();
            }
            for (ABCBlock.DiscountPolicy discPol : allDiscPols)
            {
                DiscountPolicy dPol = new DiscountPolicy();
                dPol.setPolicyId(discPol.m_PolicyId);
                dPol.setType(discPol.m_Type);
                dPol.setName(discPol.m_Name);
                dPol.setSpecification(discPol.m_Spec);
                // Any type other than exactly "sale", including an unknown type, is added to the
                // purchase list.
                if ( dPol.getType().equals("sale") )
                {
                    m_SDiscPolicies.add(dPol);
                }
                else
                {
                    m_PDiscPolicies.add(dPol);
                }
            }
                        
            // Sale and purchase discount policies for IB are broken out into
            // two list fields to be parsed out
            String purchPol = accData.getPurchPolicy();
            String salePol = accData.getSalePolicy();
            // Resetting to 0 first means that a string with no "##", or one whose id fails to
            // parse, leaves the policy at 0.
            m_PurchPolicy = 0;
            m_SalePolicy = 0;
            String delim = "##";
            int dIdx = purchPol.indexOf(delim);
            if (dIdx != -1)
            {
                String pPol = purchPol.substring(0, dIdx);
                try
                {
                    // The text is trimmed before parsing, so " 12 ##x" still gives 12. An id not
                    // found in the new list is logged and set back to 0.
                    Short polId = Short.parseShort(pPol.trim());
                    m_PurchPolicy = polId.shortValue();
                    // Check if this is a known/active policy
                    DiscountPolicy policy = findPolicy(m_PurchPolicy, "purchase");
                    if (policy == null)
                    {
                        Log.error("Unknown purchase policy set, " + polId);
                        m_PurchPolicy = 0;
                    }
                }
                catch (NumberFormatException nfe)
                {
                    Log.error("Could not parse out purch policy Id from " + 
                        purchPol, nfe);
                }
            }
            dIdx = salePol.indexOf(delim);
            if (dIdx != -1)
            {
                String sPol = salePol.substring(0, dIdx);
                try
                {
                    Short polId = Short.parseShort(sPol.trim());
                    m_SalePolicy = polId.shortValue(); 
                    // Check if this is a known/active policy
                    DiscountPolicy policy = findPolicy(m_SalePolicy, "sale");
                    if (policy == null)
                    {
                        Log.error("Unknown sale policy set, " + polId);
                        m_SalePolicy = 0;
                    }
                }
                catch (NumberFormatException nfe)
                {
                    Log.error("Could not parse out sale policy Id from " + 
                        salePol, nfe);
                }
            }
            
            // Pass on message to play pane for storing queued deployments
            ATabManager atm = (ATabManager) m_TabManager;
            // The queued deployments are passed on only when the play pane exists. The history
            // pane gets the toss range only when it exists.
            ArrayList<ABCBlock.QueuedDeploy> deployQ = accData.
                getQueuedDeployments();
            PlayPane pp = atm.getPlayPane();
            if ( pp != null ) pp.recordDeployments(deployQ);
            
            // Notify the history pane of the range of available tosses, if it
            // has been instantiated
            HistoryPane hp = atm.getHistoryPane();
            if ( hp != null)
            {
                hp.configTossRange(m_FirstToss, m_LastToss);
            }
            
            // The account details are fully decoded - display them
            prepDisplay();
        }
        else
        {
            Log.error("recordDetails(): not an account details message");
        }
    }
    
    /**
     * Records configuration values from specific details config block.
     * Assumes the fields were viewable prior to this, so recalculates and
     * resets the relevant values on-pane, with appropriate notification to the
     * user of the exact updated values.
     * 
     * @param accData
     *   the message containing all the appropriate settings or account details
     */
    public void recordChanges(ABCBlock accData)
    {
        // Only a non-null block whose opcode matches REP_details_config, ignoring case, is
        // applied. Any other block is only logged.
        if ( accData != null
          && accData.getOpcode().equalsIgnoreCase("REP_details_config"))
        {      
            // Check what fields have been updated
            boolean tSizeUpd = false;
            // Each numeric value is compared exactly. Any difference counts as an update and
            // replaces the stored value.
            float newTSz = accData.getTrancheSize();
            if ( newTSz != m_TrancheSize )
            {
                tSizeUpd = true;
                m_TrancheSize = newTSz;
            }
            
            boolean profTargUpd = false;
            float newProfTarg = accData.getProfitTarget();
            if ( newProfTarg != m_ProfitTarget )
            {
                profTargUpd = true;
                m_ProfitTarget = newProfTarg;
            }
            
            boolean stopUpd = false;
            float newStop = accData.getStopLoss();
            if ( newStop != m_StopLoss )
            {
                stopUpd = true;
                m_StopLoss = newStop;
            }
            
            boolean sPolUpd = false;
            // The incoming sale policy is matched as an "id##specification" string. For example,
            // "3##spec" matches the listed sale policy with id 3 and the specification "spec".
            // When nothing matches, the error is logged and m_SalePolicy is left unchanged.
            String newSPol = accData.getSalePolicy();
            DiscountPolicy existSPol = null;
            for (DiscountPolicy dp : m_SDiscPolicies)
            {
                String fullPolicy = dp.getPolicyId() + "##" +
                    dp.getSpecification();
                if ( fullPolicy.equals(newSPol) )
                {
                    existSPol = dp;
                    break;
                }
            }
            if (existSPol == null)
            {
                Log.error("New sale discount policy not found, " + newSPol);
            }   
            else if ( m_SalePolicy != existSPol.getPolicyId() )
            {
                m_SalePolicy = existSPol.getPolicyId();
                sPolUpd = true;
            }
            
            boolean pPolUpd = false;
            // The purchase policy uses the same match as the sale policy, against m_PDiscPolicies.
            String newPPol = accData.getPurchPolicy();
            DiscountPolicy existPPol = null;
            for (DiscountPolicy dp : m_PDiscPolicies)
            {
                String fullPolicy = dp.getPolicyId() + "##" +
                    dp.getSpecification();
                if ( fullPolicy.equals(newPPol) )
                {
                    existPPol = dp;
                    break;
                }
            }
            if (existPPol == null)
            {
                Log.error("New purchase discount policy not found, " + newPPol);
            }   
            else if ( m_PurchPolicy != existPPol.getPolicyId() )
            {
                m_PurchPolicy = existPPol.getPolicyId();
                pPolUpd = true;
            }

            // VFQ is compared with the last server value, not with the checkbox, so a tick that
            // was never sent does not count as a change.
            boolean oldVFQPolicy = m_VFQPolicy;
            m_VFQPolicy = accData.isVFQUsed();
            boolean vfqUpd = ( oldVFQPolicy != m_VFQPolicy );
            
            // Build dialog message with values that were recorded, and
            // redraw the pane
            Object confStack[] = new Object[7];
            // Seven slots hold the header plus the six possible change lines. JOptionPane shows
            // each element of the array as its own line.
            int confCnt = 0;
            confStack[confCnt++] = "The following configuration values "
                + "have been updated:";
            // This formatter uses default-locale symbols with grouping, so a tranche size of 0.05
            // shows as "0.0500" and a target of 12.5 as "12.5000%".
            DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
            df.setMaximumFractionDigits(4);
            df.setMinimumFractionDigits(4);
            df.setGroupingSize(3);
            if ( tSizeUpd )
            {
                confStack[confCnt++] = "Tranche size: " +
                    df.format(m_TrancheSize);
            }
            if (profTargUpd)
            {
                confStack[confCnt++] = "Profit target: " +
                df.format(m_ProfitTarget) + "%";
            }
            if (stopUpd)
            {
                confStack[confCnt++] = "Stop loss: " +
                df.format(m_StopLoss) + "%"; 
            }
            if (sPolUpd)
            {
                String disc = "Sale discount policy: " +
                    m_SalePolicy + "##";
                // existSPol is set whenever sPolUpd is true. An empty specification is shown as
                // "default (immediate)".
                String spec = existSPol.getSpecification();
                if ( !spec.isEmpty() )
                {
                    disc = disc + spec;
                }
                else
                {
                    disc = disc + "default (immediate)";
                }
                confStack[confCnt++] = disc;
            }
            if (pPolUpd)
            {
                String purch = "Purchase discount policy: " +
                    m_PurchPolicy + "##";
                String spec = existPPol.getSpecification();
                if ( !spec.isEmpty() )
                {
                    purch = purch + spec;
                }
                else
                {
                    purch = purch + "default (immediate)";
                }
                confStack[confCnt++] = purch;
            }
            if (vfqUpd)
            {
                confStack[confCnt++] = "VFQ utilization policy: " + 
                    Boolean.toString(m_VFQPolicy);
            }
            // Show the changes if there were any, otherwise say there were none
            if ( tSizeUpd || profTargUpd || stopUpd || 
                 sPolUpd || pPolUpd || vfqUpd )
            {
                // The dialog appears only when at least one value changed. Otherwise the tab
                // manager shows a short notice.
                JOptionPane.showMessageDialog(this, confStack,
                    "Information", JOptionPane.INFORMATION_MESSAGE);
            }
            else
            {
                m_TabManager.showInfo("No config changes recorded");
            }
            
            // The rebuild also re-fills the entry fields and dropdown selections with the newly
            // stored values.
            prepDisplay();
        }
        else
        {
            Log.error("recordChanges(): not an details config message");
        }
    }
    
    /**
     * Sends a request to the server for the client's current configuration.
     * 
     * @param synchronous
     *   true if the request should be sent synchronously, false to send it
     *   asynchronously
     * @return
     *   true if request sent successfully, false otherwise
     */
    public boolean queryAcctConfig(boolean synchronous)
    {
        // Generate a REQ_account_details to the server
        String sessId = m_TabManager.getLoginPane().getSessionId();
        // The ABC id is used only in the error messages below.
        String abcId = m_Plugin.getLoginSecrets().getSVMId();
        ABCClientBlock confBlock = new ABCClientBlock();
        confBlock.setOpcode("REQ_account_details");
        confBlock.setSessionId(sessId);
        
        ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
        // The caller picks between the blocking send and the asynchronous one. Both failure paths
        // log, show an error and return false.
        if (synchronous)
        {
            if ( !abcListener.sendRequest(confBlock) )
            {
                Log.error("Account config request failed to ABC Id " + abcId);
                m_TabManager.showError("cannot get account config at ABC "
                    + abcId, "failure sending config request message");
                return false;
            }
        }
        else
        {
            if ( !abcListener.sendAsyncRequest(confBlock) )
            {
                Log.error("Account config request failed to ABC Id " + abcId);
                m_TabManager.showError("cannot get account config at ABC "
                    + abcId, "failure sending config request message");
                return false;
            }
        }
        return true;
    }
    
    /** 
     * Sends a request to the server updating client configuration
     * 
     * @param newProfTarget
     *   the new profit target
     * @param newStopLoss
     *   the new stop loss limit
     * @param newTrancheSize
     *   the new tranche size
     * @param newSalePolicy
     *   index into list of sale policies of policy to set
     * @param newPurchPolicy
     *   index in list of purchase policies of a policy to set
     * @param newVfqPolicy
     *   whether or not to utilize VFQ deck balance to offset new tranche costs
     * @return
     *   true if request sent successfully, false otherwise
     */
    private boolean sendConfigMods(float newProfTarget, float newStopLoss,
      float newTrancheSize, int newSalePolicy, int newPurchPolicy,
      boolean newVfqPolicy)
    {
        // The dropdown indices are turned into policies by their position in the lists. This
        // relies on prepDisplay having filled the dropdowns in list order.
        String sessId = m_TabManager.getLoginPane().getSessionId();
        String abcId = m_Plugin.getLoginSecrets().getSVMId();
        ABCClientBlock confBlock = new ABCClientBlock();
        confBlock.setOpcode("REQ_config_details");
        confBlock.setSessionId(sessId);
        confBlock.setTrancheSize(newTrancheSize);
        confBlock.setProfitTarget(newProfTarget);
        confBlock.setStopLoss(newStopLoss);
        // A sale or purchase policy is sent as 2 values joined by "##":
        // the policy id and the discount specification itself
        DiscountPolicy sPolicy = m_SDiscPolicies.get(newSalePolicy);
        // Each policy goes out as "<policyId>##<specification>", the form recordChanges compares
        // the reply against.
        confBlock.setSalePolicy(sPolicy.getPolicyId() + "##" +
            sPolicy.getSpecification());
        // Built the same way as the sale policy, from the purchase list.
        DiscountPolicy pPolicy = m_PDiscPolicies.get(newPurchPolicy);
        confBlock.setPurchPolicy(pPolicy.getPolicyId() + "##" +
            pPolicy.getSpecification());
        confBlock.setUseVFQ(newVfqPolicy);
        
        ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
        // The send is synchronous; the update action calls this method from its own thread.
        if ( !abcListener.sendRequest(confBlock) )
        {
            Log.error("Config mod request failed to ABC Id " + abcId);
            m_TabManager.showError("cannot update account config at ABC "
                + abcId, "failure sending config update message");
            return false;
        }
        return true;
    }
    
    /**
     * Reports back whether or not this account is currently betting.
     * 
     * @return
     *  true if currently in a betting state, false if not
     */
    public boolean isBetting()
    {
        // Reflects the last account details block, not the current tranche model.
        return m_Active;
    }
    
    /**
     * Returns the current list of active sale discount policies
     * <p>Be sure to check its size before using it!</p>
     * 
     * @return
     *  possibly empty ArrayList of {@link DiscountPolicy DiscountPolicy} 
     *  objects describing an active sale discount policy, each item an object 
     *  complete with description
     */
    public ArrayList<DiscountPolicy> getSalePolicies()
    {
        // Returns the field itself, so the caller sees later clears and refills made by
        // recordDetails.
        return m_SDiscPolicies;
    }    
        
    /**
     * Returns the current list of active purchase discount policies
     * <p>Be sure to check its size before using it!</p>
     * 
     * @return
     *  possibly empty ArrayList of {@link DiscountPolicy DiscountPolicy} 
     *  objects describing an active purchase discount policy, each item an object 
     *  complete with description
     */
    public ArrayList<DiscountPolicy> getPurchPolicies()
    {
        // Returns the field itself, so the caller sees later clears and refills made by
        // recordDetails.
        return m_PDiscPolicies;        
    }
    
    /**
     * Returns the first toss on which this account invested
     * 
     * @return
     *  tranche first toss time stamp, or 0 if not yet betting
     */
    public long getFirstToss()
    {
        // The value is in the yyMMddHHmm digit form that the history pane also receives.
        return m_FirstToss;
    }
    
    /**
     * Returns the last toss on which this account bet
     * 
     * @return
     *  tranche last toss time stamp, or 0 if not yet betting
     */
    public long getLastToss()
    {
        return m_LastToss;
    }
    
    /**
     * Returns the account's present bankroll values
     * 
     * @return
     *  bankroll amount, in BTC, or zero if not betting
     */
    public double getBankroll()
    {
        // Returns the raw starting bankroll, not the bankNet figure that includes additions and
        // subtractions.
        return m_Bankroll;
    }
    
    /**
     * Returns the account's present cumulative credits to date
     * 
     * @return
     *  credit amount, in BTC, or zero if not betting or if no credits 
     */
    public double getAdditions()
    {
        return m_Additions;
    }
    
    /**
     * Returns the account's present cumulative debits to date
     * 
     * @return
     *  debit amount, in BTC, or zero if not betting or if no debits
     */
    public double getSubtractions()
    {
        return m_Subtractions;
    }

} // end ConfigPane class
