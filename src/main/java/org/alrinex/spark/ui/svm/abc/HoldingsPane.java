package org.alrinex.spark.ui.svm.abc;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.ABCClientBlock;
import org.alrinex.spark.ABCListener;
import org.alrinex.spark.ABCTranche;
import org.alrinex.spark.SVMBlock;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.TraColRenderer;
import org.alrinex.spark.ui.TrancheRenderer;
import org.alrinex.spark.ui.TrancheSelector;
import org.alrinex.spark.ui.TrancheTableModel;
import org.alrinex.spark.ui.svm.MTabManager;

/**
 * HoldingsPane is the work pane that displays the user's holdings (as
 * retreived from the ABC) in their ABC account.  These holdings include
 * the BTC and IB quantities, and various sub-order values, when they
 * exist.  Cash-out and history buttons can be used to perform actions
 * if a sub-order is selected.
 */
public final class HoldingsPane extends AWorkPane
{
/**
 * Tooltips for the trancheTableModel columns indexed by model index.
 */
    protected final String[] M_TrancheTooltips =
    {
        "Click on a radio button to select a tranche",
        "The unique number of each tranche within your account",
        "The starting amount of BTC with which you funded each tranche",
        "The current quantity of BTC held by each tranche",
        "The current quantity of InsurBucks held by each tranche",
        "The estimated cash-out value, as a percentage of starting funding",
        "The current Martingale betting iteration",
        "The current Martingale betting increment",
        "The number of consecutive losses experienced this Martingale cycle",
        "ID of any open order to buy or sell IB (0 means no order)",
        "Whether the tranche is eligible for bonus IB on losses"
    };
/**
 * Table font used throughout the module.
 */
    public final Font M_TableFont;
// action handlers
    private AbstractAction m_LogoutAction;
    private AbstractAction m_RebalanceAction;
    private AbstractAction m_TopUpAction;
    private AbstractAction m_LiquidateAction;
    private AbstractAction m_HistoryAction;
    private AbstractAction m_RefreshAction;
// panel buttons
    private JButton m_LogoutButton;
    private JButton m_RebalanceButton;
    private JButton m_TopUpButton;
    private JButton m_LiquidateButton;
    private JButton m_HistoryButton;
    private JButton m_RefreshButton;
// panel labels and data
    private JPanel m_HoldingsPanel; // for totals and counts
// table contents listing selectable tranches
    private JTable m_TranchesTable;
// tranche currently selected, if any
    private ABCTranche m_SelTranche;
// topup mode and data
    private boolean m_TopUpMode;
    private double m_TopUpAvail;
    private JTextField m_TopUp;
// internal tracking of overall position - holdings value change vs. start
    private double m_TossPosition;
/**
 * Constructs a new holdings pane.
 * @param client the client wallet plugin reference
 * @param myHome reference to the ABC home pane
 * @param mgr reference to the tab manager
 */
    public HoldingsPane(WalletClient client, AHomePane myHome, ATabManager mgr)
    {
        super(client, myHome, mgr);
        String holdingsTxt =
            "This panel shows various statistics about your ABC account.  If you have "
          + "established any tranches, these will be listed in the table.  See also "
          + "the Config screen for more information.<br/><br/>You may select a tranche "
          + "to TopUp or Liquidate, or view its History.<br/><br/>Use the Refresh button "
          + "after a toss to obtain the latest values.  The Logout button will "
          + "log you out of your ABC account.";
        m_UserInstructs = holdingsTxt;
// initialize the fonts
        M_TableFont = new Font("SansSerif", Font.PLAIN, 13);
// create the table contents using a tranche table model
        m_TranchesTable = mkNewTranchesTable();
        setRebalanceAction();
        m_RebalanceButton = new JButton(m_RebalanceAction);
        m_RebalanceButton.setFont(MTabManager.M_ButtonFont);
        m_RebalanceButton.setToolTipText("Rebalance the BTC vs. IB in the selected tranche");
        // The tranche buttons start disabled until a tranche is selected. Refresh and Logout stay
        // available.
        m_RebalanceButton.setEnabled(false);
        setTopUpAction();
        m_TopUpButton = new JButton(m_TopUpAction);
        m_TopUpButton.setFont(MTabManager.M_ButtonFont);
        m_TopUpButton.setToolTipText("Add more BTC to the selected tranche");
        m_TopUpButton.setEnabled(false);
        setLiquidateAction();
        m_LiquidateButton = new JButton(m_LiquidateAction);
        m_LiquidateButton.setFont(MTabManager.M_ButtonFont);
        m_LiquidateButton.setToolTipText("Cash out the selected tranche");
        m_LiquidateButton.setEnabled(false);
        setHistoryAction();
        m_HistoryButton = new JButton(m_HistoryAction);
        m_HistoryButton.setFont(MTabManager.M_ButtonFont);
        m_HistoryButton.setToolTipText("View history for the selected tranche");
        m_HistoryButton.setEnabled(false);
        setRefreshAction();
        m_RefreshButton = new JButton(m_RefreshAction);
        m_RefreshButton.setFont(MTabManager.M_ButtonFont);
        m_RefreshButton.setToolTipText("Query the game server for latest data");
        m_LogoutAction = new AbstractAction("Logout")
        {
/**
 * Queue and make a transition out of the ABC account.
 * @param ae the AWT action event received
 */
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Cleared as forceLogout does, so a later login starts in the normal holdings view.
                m_TopUpMode = false;
                // The transition is queued first and then carried out.
                m_TabManager.queueTransition(5);
                m_TabManager.makeTransition();
            }
        }; // end of logout action handler
        m_LogoutButton = new JButton(m_LogoutAction);
        m_LogoutButton.setFont(MTabManager.M_ButtonFont);
        m_LogoutButton.setToolTipText("Log out of your ABC account");
// load all the buttons into the button pane
        m_ButtonPane.removeAll();
        m_ButtonPane.add(Box.createHorizontalStrut(5));
        m_ButtonPane.add(Box.createHorizontalStrut(10));
        m_ButtonPane.add(m_TopUpButton);
        m_ButtonPane.add(Box.createHorizontalStrut(10));
        m_ButtonPane.add(m_LiquidateButton);
        m_ButtonPane.add(Box.createHorizontalStrut(10));
        m_ButtonPane.add(m_HistoryButton);
        m_ButtonPane.add(Box.createHorizontalStrut(10));
        m_ButtonPane.add(m_RefreshButton);
        m_ButtonPane.add(Box.createHorizontalStrut(10));
        m_ButtonPane.add(m_LogoutButton);
        m_ButtonPane.add(Box.createHorizontalStrut(5));
// create and set up label values panel
        m_HoldingsPanel = new JPanel();
        m_HoldingsPanel.setOpaque(true);
        m_HoldingsPanel.setBorder(null);
        m_HoldingsPanel.setLayout(new GridLayout(3, 4, 5, 5));
        m_HoldingsPanel.setPreferredSize(new Dimension(460, 65));
        m_HoldingsPanel.setBackground(Color.ORANGE);
// set up the hidden top up entry field
        m_TopUp = new JTextField(8);
        // Removing the drop target stops text from being dragged into the amount field.
        m_TopUp.setDropTarget(null);
        m_TopUp.setHorizontalAlignment(JTextField.LEFT);
        Dimension entrySz = new Dimension(30, 20);
        m_TopUp.setPreferredSize(entrySz);
        // Starts at 0.0 so submitting without typing an amount fails the positive-amount check.
        m_TopUp.setText("0.0");
        m_TopUp.setToolTipText("<html>Enter the specific amount you wish<br/>to deploy to top up a tranche.</html>");
    } // end of constructor

/**
 * Prepare the display for showing.  Construct the title and table based on
 * the current live data.
 */
    @Override
    public void prepDisplay()
    {
// set the label and load the table contents
        buildScreenLabel("Holdings for your account, including tranches");
// get the tranche table model for setting query modes
        AHomePane ahp = (AHomePane)m_ParentHome;
        TrancheTableModel ttm = ahp.getTrancheModel();
        // Outside top-up mode every selection is cleared on each display. In top-up mode the
        // selection is kept, so the tranche chosen before entering the mode is still the one
        // topped up.
        if(!m_TopUpMode)
        {
            ttm.setSelectMode(1);
            ttm.deselectAll();  // getting out of top up mode, reset selections
            // With nothing selected this disables the four tranche buttons until the user picks a
            // row.
            trancheSelectChanged();  // to enable buttons
        }
// get the free deployable SBC available
        m_TopUpAvail = ahp.getAvailSBC();
        // The default-locale formatter is used, so the grouping and decimal characters follow the
        // user's locale. Example: 1234.5 may show as "1,234.5000".
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(3);
// clear the old panels....
        m_HoldingsPanel.removeAll();
        if(m_TopUpMode)
        {
// clear the text entry field
            m_TopUp.setText("0.0");
// set up top up label
            JLabel topupLab = new JLabel("BTC to use: ");
            topupLab.setFont(ahp.M_LabelFont);
            topupLab.setHorizontalAlignment(JLabel.TRAILING);
            topupLab.setBorder(m_InsetBorder);
            topupLab.setLabelFor(m_TopUp);
// set up the total amount available
            Dimension entrySz = new Dimension(30, 20);
            JTextField topAvail = new JTextField(8);
            topAvail.setDropTarget(null);
            topAvail.setEditable(false);
            topAvail.setOpaque(false);
            topAvail.setHorizontalAlignment(JTextField.LEFT);
            topAvail.setBorder(m_InsetBorder);
            topAvail.setBackground(m_Plugin.m_LabelBackColor);
            topAvail.setFocusable(false);
            topAvail.setPreferredSize(entrySz);
            topAvail.setText("( " + df.format(m_TopUpAvail) + " BTC )");
            topAvail.setToolTipText("The amount of BTC available for top up");
// reformat the label panel and assemble the new parts
            m_HoldingsPanel.setLayout(new GridLayout(1, 3, 5, 5));
            m_HoldingsPanel.setPreferredSize(new Dimension(460, 25));
            m_HoldingsPanel.add(topupLab);
            m_HoldingsPanel.add(m_TopUp);
            m_HoldingsPanel.add(topAvail);
// disable buttons as needed
            m_LiquidateButton.setEnabled(false);
            m_RebalanceButton.setEnabled(false);
            m_HistoryButton.setEnabled(false);
            // In top-up mode the TopUp button acts as the submit button, so it is usable only when
            // there is BTC to spend.
            if(m_TopUpAvail > 0.0)
            {
                m_TopUpButton.setEnabled(true);
            } // end if have something to spend
            else
            {
                m_TopUpButton.setEnabled(false);
            } // end if no available balance
        } // end if top up mode
        else
        {
// set up the panel grid size and contents
            m_HoldingsPanel.setLayout(new GridLayout(3, 4, 5, 5));
            m_HoldingsPanel.setPreferredSize(new Dimension(460, 65));
// first row. . . .   "SBC:" (free deployable BTC) & value
            JLabel sbcLab = new JLabel("SBC: ");
            sbcLab.setFont(ahp.M_LabelFont);
            sbcLab.setHorizontalAlignment(JLabel.TRAILING);
            sbcLab.setBorder(m_InsetBorder);
            JTextField sbcAmt = new JTextField(8);
            sbcAmt.setDropTarget(null);
            sbcAmt.setEditable(false);
            sbcAmt.setOpaque(false);
            sbcAmt.setHorizontalAlignment(JTextField.LEFT);
            sbcAmt.setBorder(m_InsetBorder);
            sbcAmt.setBackground(m_Plugin.m_LabelBackColor);
            sbcAmt.setFocusable(false);
            sbcAmt.setText(df.format(ahp.getAvailSBC()));
            sbcAmt.setToolTipText("Available for withdrawal or deployment to tranches");
            sbcLab.setLabelFor(sbcAmt);
            m_HoldingsPanel.add(sbcLab);
            m_HoldingsPanel.add(sbcAmt);
// "Position:" (overall tranche value change) & value
            JLabel posLab = new JLabel("Position: ");
            posLab.setFont(ahp.M_LabelFont);
            posLab.setHorizontalAlignment(JLabel.TRAILING);
            posLab.setBorder(m_InsetBorder);
            posLab.setToolTipText("Aggregate of all tranches");
            JTextField pos = new JTextField(8);
            pos.setDropTarget(null);
            pos.setEditable(false);
            pos.setOpaque(false);
            pos.setHorizontalAlignment(JTextField.LEFT);
            pos.setFont(ahp.M_LabelFont);
            pos.setBorder(m_InsetBorder);
            pos.setBackground(m_Plugin.m_LabelBackColor);
            pos.setFocusable(false);
            posLab.setLabelFor(pos);
// pick up the direct data of interest to compute position (estimated)
            double position = 0.0;
            double btcStart = 0.0;
            double btcNow = 0.0;
            double ibNow = 0.0;
            double valNow = 0.0;
            double ibVal = 0.0;
            double posDelta = 0.0;
            TrancheTableModel tModel = ahp.getTrancheModel();
            ATabManager atm = (ATabManager)m_TabManager;
            StatsPane sp = atm.getStatsPane();
            int trancheCnt = tModel.getRowCount();
            if(trancheCnt > 0)
            {
// include any additions to the funding when computing position change
                btcStart = tModel.getBTCStartTotal() + tModel.getBTCAdditionsTotal();
                btcNow = tModel.getBTCTotal();
                ibNow = tModel.getIBTotal();
                // IB quantity is converted to its BTC value using the ratio held by the stats
                // pane. The BTC and IB amounts can then be added.
                ibVal = ibNow * sp.getIBRatio();
                valNow = btcNow + ibVal;
                // Fractional change of current value against funded value. Example: 2.0 BTC held
                // plus IB worth 0.625 BTC gives 2.625. Against a base of 2.5 that is 2.625 / 2.5 -
                // 1 = 0.05, formatted below as "+5.00%".
                position = (valNow / btcStart) - 1.0;
                // A change is reported only when an earlier nonzero position exists and differs
                // from this one. So the first refresh after start or after all tranches are gone
                // shows a zero delta. Example: earlier 0.05 and now 0.07 give a delta of 0.02,
                // shown as "+2.00%".
                if(m_TossPosition != 0.0 && m_TossPosition != position)
                {
                    posDelta = position - m_TossPosition;
                } // end if there is a previously recorded position
                // Remembered across calls so the next prepDisplay can compute the net change since
                // this one.
                m_TossPosition = position;
            } // end if there are tranches on the board
            else    // zero tranches, position is 0
            {
                m_TossPosition = 0.0;
            } // end if no tranches on the board
            // This pattern changes the shared formatter, and it multiplies by 100 for the percent
            // sign. The pattern must be replaced before any BTC amount is formatted with df, as
            // done before the BTC total.
            df.applyPattern("+###0.00##%;-###0.00##%");
            pos.setToolTipText("Net change since previous refresh: " + df.format(posDelta));
            pos.setText(df.format(position));
            // A zero position counts as non-negative and is shown in green.
            if(position < 0.0)
            {
                pos.setForeground(Color.RED);
            } // end if negative percentage
            else
            {
                pos.setForeground(Color.GREEN.darker());
            } // end if positive percentage
            m_HoldingsPanel.add(posLab);
            m_HoldingsPanel.add(pos);
// second row. . . . "BTC total:" and amount (estimated)
            JLabel btcLab = new JLabel("BTC total: ");
            btcLab.setFont(ahp.M_LabelFont);
            btcLab.setHorizontalAlignment(JLabel.TRAILING);
            btcLab.setBorder(m_InsetBorder);
            JTextField btc = new JTextField(8);
            btc.setDropTarget(null);
            btc.setEditable(false);
            btc.setOpaque(false);
            btc.setHorizontalAlignment(JTextField.LEFT);
            btc.setBorder(m_InsetBorder);
            btc.setBackground(m_Plugin.m_LabelBackColor);
            btc.setFocusable(false);
            // Resets df from the percent pattern; the IB and VFQ fields below use this same
            // four-decimal format. Example: 1.5 becomes "1.5000".
            df.applyPattern("###0.0000");
            btc.setText(df.format(btcNow));
            btc.setToolTipText("Total BTC held in tranches");
            btcLab.setLabelFor(btc);
            m_HoldingsPanel.add(btcLab);
            m_HoldingsPanel.add(btc);
// BTC equivalent of IB for current tranches
            JLabel ibLab = new JLabel("IB total: ");
            ibLab.setFont(ahp.M_LabelFont);
            ibLab.setHorizontalAlignment(JLabel.TRAILING);
            ibLab.setBorder(m_InsetBorder);
            JTextField ib = new JTextField(8);
            ib.setDropTarget(null);
            ib.setEditable(false);
            ib.setOpaque(false);
            ib.setHorizontalAlignment(JTextField.LEFT);
            ib.setBorder(m_InsetBorder);
            ib.setBackground(m_Plugin.m_LabelBackColor);
            ib.setFocusable(false);
            ib.setText(df.format(ibNow));
            // The field shows the IB quantity, and the tooltip gives its BTC value at the current
            // ratio.
            ib.setToolTipText("Redemption value: " + df.format(ibVal) + " BTC");
            ibLab.setLabelFor(ib);
            m_HoldingsPanel.add(ibLab);
            m_HoldingsPanel.add(ib);
// set VFQ value and label
            JLabel vfqLab = new JLabel("VFQ: ");
            vfqLab.setFont(ahp.M_LabelFont);
            vfqLab.setHorizontalAlignment(JLabel.TRAILING);
            vfqLab.setBorder(m_InsetBorder);
            JTextField vfqAmt = new JTextField(8);
            vfqAmt.setDropTarget(null);
            vfqAmt.setEditable(false);
            vfqAmt.setOpaque(false);
            vfqAmt.setHorizontalAlignment(JTextField.LEFT);
            vfqAmt.setBorder(m_InsetBorder);
            vfqAmt.setBackground(m_Plugin.m_LabelBackColor);
            vfqAmt.setFocusable(false);
            vfqAmt.setText(df.format(ahp.getAvailVFQ()));
            vfqAmt.setToolTipText("Available for partial payment on IB bought by tranches");
            vfqLab.setLabelFor(vfqAmt);
            m_HoldingsPanel.add(vfqLab);
            m_HoldingsPanel.add(vfqAmt);
// third row. . . . Tranche count and values
            JLabel traLab = new JLabel("Tranches: ");
            traLab.setFont(ahp.M_LabelFont);
            traLab.setHorizontalAlignment(JLabel.TRAILING);
            traLab.setBorder(m_InsetBorder);
            JTextField tCnt = new JTextField(8);
            tCnt.setDropTarget(null);
            tCnt.setEditable(false);
            tCnt.setOpaque(false);
            tCnt.setHorizontalAlignment(JTextField.LEFT);
            tCnt.setBorder(m_InsetBorder);
            tCnt.setBackground(m_Plugin.m_LabelBackColor);
            tCnt.setFocusable(false);
            df.applyPattern("##0");
            tCnt.setText(Integer.toString(trancheCnt));
            if(trancheCnt == 0)
            {
                tCnt.setToolTipText("Your account controls no tranches");
            } // end if no tranches yet
            else    // has tranches
            {
                tCnt.setToolTipText("Number of tranches controlled by your account");
            } // end if has tranche(s)
            traLab.setLabelFor(tCnt);
            m_HoldingsPanel.add(traLab);
            m_HoldingsPanel.add(tCnt);
        } // end if not in top up mode
// put the table and data panel into the main work area
        JScrollPane trancheSelect = new JScrollPane(m_TranchesTable);
        trancheSelect.setOpaque(true);
        trancheSelect.setBorder(null);
// build a blended vertical panel
        JPanel holdPane = new JPanel(new GridBagLayout());
        holdPane.setOpaque(true);
        holdPane.setBorder(null);
        // Shared constraints. REMAINDER puts each added component on its own row, stacking the
        // strut, the holdings panel, the strut and the table vertically.
        m_GBC.fill = GridBagConstraints.NONE;
        m_GBC.gridheight = 4;
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        m_GBC.anchor = GridBagConstraints.NORTH;
        holdPane.add(Box.createVerticalStrut(5), m_GBC);
        holdPane.add(m_HoldingsPanel, m_GBC);
        holdPane.add(Box.createVerticalStrut(10), m_GBC);
        holdPane.add(trancheSelect, m_GBC);
        holdPane.setBackground(new Color(0x008080));
        // A fresh panel and scroll pane are built each time around the same table. Adding the
        // table to the new scroll pane removes it from the old one, since a Swing component has
        // only one parent.
        m_WorkArea.setViewportView(holdPane);
        // Needed after swapping the viewport contents so the new layout is applied.
        revalidate();
    } // end prepDisplay

/**
 * Builds the holdings pane table contents, but does not add the
 * table to anything.
 * @return reference to the new table
 */
    private JTable mkNewTranchesTable()
    {
// obtain a reference to the table model as shared with the ABC home pane
        AHomePane ahp = (AHomePane)m_ParentHome;
        final TrancheTableModel ttm = ahp.getTrancheModel();
        // A missing model leaves the pane with a null table.
        if(ttm == null)
        {
            Log.error("Null tranche table model, cannot build table");
            return null;
        } // end if no model
// create the new table.....
        JTable newTab = new JTable(ttm)
        {
/**
 * Use the tranche table model tooltip array for providing useful information
 * about the different columns in this table.
 * @return the custom table header
 */
            @Override
            protected JTableHeader createDefaultTableHeader()
            {
                return new JTableHeader(columnModel)
                {
                    @Override
                    public String getToolTipText(MouseEvent e)
                    {
                        Point point = e.getPoint();
                        // Maps the column under the mouse from view to model index, so tooltips
                        // stay with their columns after the user drags columns around. The tooltip
                        // array needs one entry per model column.
                        int index = columnModel.getColumnIndexAtX(point.x);
                        int realIndex = columnModel.getColumn(index).getModelIndex();
                        return M_TrancheTooltips[realIndex];
                    }
                }; // end of custom table header
            } // end table header creation
/**
 * Any cell except the select column is uneditable; in addition, if the
 * table is in display-only mode, then all cells are uneditable.
 * @param row the row index in question
 * @param col the column index in question
 * @return true if the cell is editable, false otherwise
 */
            @Override
            public boolean isCellEditable(int row, int col)
            {
                // Only the radio-button column can be edited, and only while the model's select
                // mode is nonzero. Mode 0 makes the table display-only.
                if(convertColumnIndexToModel(col) == 0
                && ttm.getSelectMode() != 0)
                {
                    return true;
                } // end if select column
                else
                {
                    return false;
                } // end if other columns
            } // end isCellEditable
        }; // end custom table
// make the table select individual rows, not cells
        newTab.setCellSelectionEnabled(false);
        newTab.setPreferredScrollableViewportSize(new Dimension(460, 140));
        newTab.setFillsViewportHeight(true);
// enable column-sensitive renderers
        TrancheRenderer tr = new TrancheRenderer(ttm, m_Plugin);
        // One renderer is registered per value class. Which one a column gets depends on the class
        // the model reports for that column.
        newTab.setDefaultRenderer(JRadioButton.class, tr);
        newTab.setDefaultRenderer(Double.class, tr);
        newTab.setDefaultRenderer(Float.class, tr);
        newTab.setDefaultRenderer(Integer.class, tr);
        newTab.setDefaultRenderer(Byte.class, tr);
        newTab.setDefaultRenderer(Boolean.class, tr);
// configure the columns in the table
        configTableColumns(newTab);
// use default comparators for sorting table contents
        newTab.setAutoCreateRowSorter(true);
// defaults for columns must be re-established after changing comparators
        newTab.setAutoCreateColumnsFromModel(true);
// enable a listener to look for new data
        newTab.setRowHeight(20);
        newTab.setIntercellSpacing(new Dimension(2, 2));
        newTab.setShowGrid(true);
        newTab.setGridColor(UIManager.getColor("TableHeader.background"));
        ttm.addTableModelListener(newTab);
        return newTab;
    } // end of mkNewTranchesTable

/**
 * Configures the columns of the tranches table as desired.  This is required
 * because we are using a tableModel that already exists which is not the
 * default.
 * @param tab the table to configure
 */
    private void configTableColumns(JTable tab)
    {
        TableColumnModel tcm = tab.getColumnModel();
        // Column 0 holds the selection radio buttons. Its editor is what lets a click change the
        // model's selected tranche.
        TableColumn tc = tcm.getColumn(0);
        tc.setMaxWidth(25);
// set the custom tranche selector to use the TrancheTableModel
        AHomePane ahp = (AHomePane)m_ParentHome;
        TrancheTableModel ttm = ahp.getTrancheModel();
        TrancheSelector ts = new TrancheSelector(m_Plugin, ttm);
        tc.setCellEditor(ts);
        // One header renderer instance is shared by every column header.
        TraColRenderer tcr = new TraColRenderer();
        tc.setHeaderRenderer(tcr);
        tc = tcm.getColumn(1);
        tc.setMinWidth(25);
        tc.setMaxWidth(30);
        tc.setHeaderRenderer(tcr);
        tc = tcm.getColumn(2);
        tc.setMinWidth(50);
        tc.setHeaderRenderer(tcr);
        tc = tcm.getColumn(3);
        tc.setMinWidth(50);
        tc.setHeaderRenderer(tcr);
        tc = tcm.getColumn(4);
        tc.setMinWidth(50);
        tc.setHeaderRenderer(tcr);
        tc = tcm.getColumn(5);
        tc.setMinWidth(70);
        tc.setHeaderRenderer(tcr);
        tc = tcm.getColumn(6);
        tc.setMinWidth(25);
        tc.setMaxWidth(25);
        tc.setHeaderRenderer(tcr);
        tc = tcm.getColumn(7);
        tc.setMinWidth(50);
        tc.setHeaderRenderer(tcr);
        tc = tcm.getColumn(8);
        tc.setMinWidth(20);
        tc.setMaxWidth(25);
        tc.setHeaderRenderer(tcr);
        tc = tcm.getColumn(9);
        tc.setMinWidth(45);
        tc.setHeaderRenderer(tcr);
        tc = tcm.getColumn(10);
        tc.setMinWidth(35);
        tc.setMaxWidth(35);
        tc.setHeaderRenderer(tcr);
    } // end configTableColumns

/**
 * Records the selection of a tranche from the list, by setting the button
 * enable states.
 */
    public void trancheSelectChanged()
    {
        AHomePane ahp = (AHomePane)m_ParentHome;
        TrancheTableModel ttm = ahp.getTrancheModel();
        // The selection is read from the model, not from the table's row selection. Button states
        // follow the radio-button choice.
        m_SelTranche = ttm.getSelectedTranche();
        if(m_SelTranche == null)
        {
            m_RebalanceButton.setEnabled(false);
            m_TopUpButton.setEnabled(false);
            m_LiquidateButton.setEnabled(false);
            m_HistoryButton.setEnabled(false);
        } // end if no tranche selected
        else
        {
            m_RebalanceButton.setEnabled(true);
            m_TopUpButton.setEnabled(true);
            m_LiquidateButton.setEnabled(true);
            m_HistoryButton.setEnabled(true);
        } // end if a real tranche is selected
    } // end trancheSelectChanged

/**
 * Rebalance is used to rebalance the BTC and InsurBucks held by the
 * selected tranche to roughly the same value.
 */
    private void setRebalanceAction()
    {
        m_RebalanceAction = new AbstractAction("Rebalance")
        {
/**
 * Sends a tranche modification messages to the ABC, asking it to rebalance
 * the selected tranche.
 * @param ae the action event that initiated this handler
 */
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                String abcId = m_Plugin.getLoginSecrets().getSVMId();
                String err = "cannot rebalance tranche at ABC " + abcId;
                if(m_SelTranche == null)
                {
                    m_TabManager.showError(err, "no tranche selected", "select one of your tranches and try again");
                    return;
                } // end if no selection
                String sessId = m_TabManager.getLoginPane().getSessionId();
                ABCClientBlock traBlock = new ABCClientBlock();
                traBlock.setOpcode("REQ_modify_tranche");
                traBlock.setSessionId(sessId);
                traBlock.setTrancheId(m_SelTranche.getTrancheId());
                traBlock.setMod("topup");   // sent without a top up amount
                ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
                // The wait cursor is cleared by recordTrancheMod when the reply arrives, or below
                // when the request cannot be sent.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                if(!abcListener.sendAsyncRequest(traBlock))
                {
                    Log.error("Tranche mod request failed to ABC Id " + abcId);
                    setCursor(null);
                    m_TabManager.showError(err,
                                           "failure sending tranche modification message");
                } // end if apparent failure to send tranche mod. message
            } // end actionPerformed
        }; // end rebalance action handler
    } // end rebalanceAction setup

/**
 * TopUp is used to add more of the free SBC available to invest in
 * IB for the currently selected tranche.  The amount must be positive
 * and not more than the SBC available.
 */
    private void setTopUpAction()
    {
        m_TopUpAction = new AbstractAction("TopUp")
        {
/**
 * Gets the selected tranche, if any.  If none, prompts the user to
 * make a selection.  If a tranche is selected, then this method
 * prompts the user for the desired amount, verifies the sanity of
 * that amount, and makes a tranche modification request to add the
 * additional funds.
 * @param ae the action event that initiated this handler
 */
            @Override
            public void actionPerformed(ActionEvent ae)
            {
// if not already in topup mode, get the details and change the screen
                if(!m_TopUpMode)
                {
                    // TopUp takes two clicks. The first switches the display to the amount entry,
                    // and the second validates the amount and sends it.
                    if(m_TopUpAvail <= 0.0)
                    {
                        m_TabManager.showError("cannot top up selected tranche",
                                               "you do not have any BTC available",
                                               "add money from your wallet or liquidate one or more tranches");
                        return;
                    } // end if no SBC
                    else
                    {
                        m_TopUpMode = true;
                        prepDisplay();
                    } // end if something to use
                } // end if not in topup mode, details needed
                else    // in topup mode, do the actual top up
                {
                    String abcId = m_Plugin.getLoginSecrets().getSVMId();
                    String err = "cannot top up tranche at ABC " + abcId;
                    if(m_SelTranche == null)
                    {
                        m_TabManager.showError(err, "no tranche selected", "select one of your tranches and try again");
                        return;
                    } // end if no selection
                    // An order ID of 0 means the tranche has no open order, and top-up is refused
                    // until any open order settles.
                    if(m_SelTranche.getOrderId() != 0)
                    {
                        m_TabManager.showError(err, "this tranche has an open market order", "wait for order to settle first");
                        return;
                    } // end if tranche has an open order pending
                    String amtTxt = m_TopUp.getText();
                    double topAmt = 0.0;
                    AHomePane ahp = (AHomePane)m_ParentHome;
                    // Re-read at submit time, so the limit checked is the current free balance and
                    // not the one shown when the entry field appeared.
                    m_TopUpAvail = ahp.getAvailSBC();
                    try
                    {
                        // An unparseable entry leaves topAmt at 0.0, and the next check then
                        // rejects it as non-positive.
                        topAmt = Double.parseDouble(amtTxt);
                    } // end try
                    catch(NumberFormatException nfe)
                    {
                        Log.error("Illegal topup amount, " + amtTxt, nfe);
                        // handled in next if block
                    } // end catch
                    // On any rejection top-up mode stays set, so the entry field remains for the
                    // user to correct.
                    if(topAmt <= 0.0 || Double.isNaN(topAmt))
                    {
                        m_TabManager.showError(err, "invalid top up amount", "enter a positive number");
                        return;
                    } // end if zero or negative
                    if(topAmt > m_TopUpAvail)
                    {
                            m_TabManager.showError(err,
                                                   "amount is more than you have available",
                                                   "enter an amount not more than " + m_TopUpAvail);
                            return;
                    } // end if amount illegal
                    // Cleared before sending, so the next display returns to the normal view
                    // whether or not the send succeeds.
                    m_TopUpMode = false;
// finally. . . . . have a valid amount
                    String sessId = m_TabManager.getLoginPane().getSessionId();
                    ABCClientBlock traBlock = new ABCClientBlock();
                    traBlock.setOpcode("REQ_modify_tranche");
                    traBlock.setSessionId(sessId);
                    traBlock.setTrancheId(m_SelTranche.getTrancheId());
                    traBlock.setMod("topup");
                    traBlock.setTopUp(topAmt);
                    ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    if(!abcListener.sendAsyncRequest(traBlock))
                    {
                        Log.error("Tranche mod request failed to ABC Id " + abcId);
                        setCursor(null);
                        m_TabManager.showError(err,
                                               "failure sending tranche modification message");
                    } // end if apparent failure to send tranche mod. message
                } // end if need to send topup amount to ABC
            } // end actionPerformed
        }; // end TopUp action handler
    } // end setTopUpAction

/**
 * Liquidate is used to cash out the selected tranche.
 */
    private void setLiquidateAction()
    {
        m_LiquidateAction = new AbstractAction("Liquidate")
        {
/**
 * Gets the selected tranche, if any.  If none, prompts the user to
 * make a selection.  If a tranche is selected, then this method
 * sends a message to the ABC to liquidate that tranche.
 * @param ae the action event that initiated this handler
 */
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Any other action abandons a top-up in progress, so the next display shows the
                // normal view.
                m_TopUpMode = false;
                String abcId = m_Plugin.getLoginSecrets().getSVMId();
                String err = "cannot liquidate tranche at ABC " + abcId;
                if(m_SelTranche == null)
                {
                    m_TabManager.showError(err, "no tranche selected", "select one of your tranches and try again");
                    return;
                } // end if no selection
                String sessId = m_TabManager.getLoginPane().getSessionId();
                ABCClientBlock traBlock = new ABCClientBlock();
                traBlock.setOpcode("REQ_modify_tranche");
                traBlock.setSessionId(sessId);
                traBlock.setTrancheId(m_SelTranche.getTrancheId());
                traBlock.setMod("liquidate");
                ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                if(!abcListener.sendAsyncRequest(traBlock))
                {
                    Log.error("Tranche liq. request failed to ABC Id " + abcId);
                    setCursor(null);
                    m_TabManager.showError(err,
                                           "failure sending tranche liquidation message");
                } // end if apparent failure to send tranche mod. message
            } // end actionPerformed
        }; // end liquidate action handler
    } // end setLiquidateAction

/**
 * History is used to view the tranche's recent IB/BTC valuation, and
 * betting history.  It triggers a transition to the history pane to
 * perform the actual functions.
 */
    private void setHistoryAction()
    {
        m_HistoryAction = new AbstractAction("History")
        {
/**
 * Nothing happens unless there is a valid tranche selected.
 * @param ae the action event that initiated this handler
 */
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_TopUpMode = false;
                if(m_SelTranche == null)
                {
                    m_TabManager.showError("cannot examine tranche value history",
                                           "no tranche selected",
                                           "select one of your tranches and try again");
                    return;
                } // end if no selection
                ATabManager atm = (ATabManager)m_TabManager;
                HistoryPane hPane = atm.getHistoryPane();
                hPane.setHistMode(false);
                // The history pane is set up before the transition so it has the tranche ID when
                // it is shown.
                hPane.setTrancheId(m_SelTranche.getTrancheId());
                m_TabManager.queueTransition(11);
                m_TabManager.makeTransition();
            } // end actionPerformed
        }; // end history action handler
    } // end setHistoryAction

/**
 * Refresh is used to query the ABC for the latest account data.
 */
    private void setRefreshAction()
    {
        m_RefreshAction = new AbstractAction("Refresh")
        {
/**
 * Forces a new set of data queries to the ABC for my balances and tranches.
 * @param ae the action event that initiated this handler
 */
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_TopUpMode = false;
                final ATabManager atm = (ATabManager)m_TabManager;
                Runnable doSync = new Runnable()
                {
/**
 * The actual function executes in another thread so the user can get back to work.
 */
                    @Override
                    public void run()
                    {
                        // Runs on a new thread so the event dispatch thread is not held while the
                        // ABC answers.
                        atm.queryAcctData(true);
                    } // end run
                }; // end of thread
                new Thread(doSync).start();
            } // end actionPerformed
        }; // end refresh action handler
    } // end setRefreshAction

/**
 * Records the BTC, IB, and VFQ balances received from the ABC.
 * @param balData the data block with the balances
 */
    public void recordBalances(ABCBlock balData)
    {
        // A null block or any other opcode is logged and ignored. The opcode match ignores case.
        if(balData != null
        && balData.getOpcode().equalsIgnoreCase("REP_balances"))
        {
            AHomePane ahp = (AHomePane)m_ParentHome;
            ahp.setAccountBTC(balData.getBTCTotal());
            ahp.setAccountIB(balData.getIBTotal());
            ahp.setBettorId(balData.getBettorId());
            ahp.setAvailVFQ(balData.getVFQTotal());
// compute the free funds available also
            TrancheTableModel tModel = ahp.getTrancheModel();
            double trancheBTC = tModel.getBTCTotal();
            // Free BTC is the account total minus what the tranches hold, floored at zero.
            // Example: 2.5 total with 1.8 in tranches leaves 0.7. With 3.0 in tranches it gives
            // 0.0, not a negative amount.
            ahp.setAvailSBC(Math.max(0.0, balData.getBTCTotal() - trancheBTC));
        } // end if real balances message
        else
        {
            Log.error("recordBalances(): not a balances message");
        } // end if not a balances message
    } // end recordBalances

/**
 * Records the tranche data received from the ABC.
 * @param trancheData the tranche data block
 */
    public void recordTranches(ABCBlock trancheData)
    {
        if(trancheData != null
        && trancheData.getOpcode().equalsIgnoreCase("REP_tranches"))
        {
            AHomePane ahp = (AHomePane)m_ParentHome;
            // In a tranches reply the free balance comes from the reply itself, not from a
            // subtraction.
            ahp.setAvailSBC(trancheData.getBTCBalance());
            ArrayList<ABCBlock.Tranche> traList = trancheData.getTranches();
            ArrayList<ABCTranche> tranches = new ArrayList<ABCTranche>(Math.max(1, traList.size()));
            TrancheTableModel tModel = ahp.getTrancheModel();
// create a client-side tranche block from the data received
            double traBTC = 0.0;
            // Each server tranche record is copied field by field into a client-side tranche
            // before the model is updated in one merge.
            for(ABCBlock.Tranche tra : traList)
            {
                ABCTranche abcTra = new ABCTranche();
                abcTra.setTrancheId(tra.m_TrancheId);
                abcTra.setBTCChipBalance(tra.m_BTC);
                traBTC += tra.m_BTC;
                abcTra.setIBBalance(tra.m_IB);
                abcTra.setBTCStart(tra.m_StartBTC);
                abcTra.setBTCAdditions(tra.m_Additions);
                abcTra.setActive(tra.m_Active);
                abcTra.setIteration(tra.m_Iteration);
                abcTra.setBetIncrement(tra.m_BetIncrement);
                abcTra.setLossCount(tra.m_Losses);
                abcTra.setOrderId(tra.m_OpenOrder);
                abcTra.setSubsidized(tra.m_Bonus);
                tranches.add(abcTra);
            } // end of loop to record each tranche
            tModel.mergeTranches(tranches);
            // Account BTC is rebuilt as the tranche BTC plus the free balance. Example: tranches
            // holding 1.2 and 0.8 with 0.5 free give 2.5.
            ahp.setAccountBTC(traBTC + trancheData.getBTCBalance());
        } // end if real tranches message
        else
        {
            Log.error("recordTranches(): not a tranches message");
        } // end if not a tranches message
    } // end recordTranches

/**
 * Update the screen to reflect the new tranche modification settings, by
 * sending new requests for my orders and account data.
 * @param traMod the tranche modification reply
 */
    public void recordTrancheMod(ABCBlock traMod)
    {
        // Cleared before the opcode check, so even an unexpected reply restores the normal cursor.
        setCursor(null);
        if(traMod != null
        && traMod.getOpcode().equalsIgnoreCase("REP_tranche_modified"))
        {
            AHomePane ahp = (AHomePane)m_ParentHome;
            // Free BTC is taken straight from the reply. The thread started below then re-queries
            // orders and account data for the rest.
            ahp.setAvailSBC(traMod.getBTCBalance());
            m_TopUpMode = false;
            final ATabManager atm = (ATabManager)m_TabManager;
            Runnable doUpdate = new Runnable()
            {
/**
 * The actual function executes in another thread so the user can get back to work.
 */
                @Override
                public void run()
                {
                    MarketPane mp = atm.getMarketPane();
                    // Runs off the event dispatch thread so the screen stays responsive while the
                    // queries wait for the ABC.
                    mp.queryOrders(false);
                    atm.queryAcctData(true);
                } // end runnable action
            }; // end of thread subclass
            new Thread(doUpdate).start();
// the run method will continue processing in a separate thread
        } // end if real tranche modification
        else
        {
            Log.error("recordTrancheMod(): not a tranche mod message");
        } // end if not a tranche modification
    } // end recordTrancheMod

/**
 * Clear the top up flag and record a forced logout.
 */
    public void forceLogout()
    {
        // Cleared so a later login starts in the normal holdings view and not the top-up entry.
        m_TopUpMode = false;
        SVMBlock forceLog = new SVMBlock();
        forceLog.setOpcode("REP_logged_out");
        m_TabManager.getLoginPane().recordLogout(forceLog);
    } // end forceLogout

/**
 * Returns the table used to display contents of this pane.
 * @return the holdings table
 */
    public JTable getTranchesTable() { return m_TranchesTable; }

/**
 * Returns the tranche that is currently selected.
 * @return the selected tranche, or null if none selected
 */
    public ABCTranche getSelectedTranche() { return m_SelTranche; }
} // end HoldingsPane
