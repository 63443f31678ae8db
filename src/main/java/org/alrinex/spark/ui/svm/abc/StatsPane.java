/*
 * Keeps the ABC game statistics taken from "REP_stats" replies and shows them as a read-only grid
 * of label and value pairs in the work area. The Refresh button asks the tab manager to query the
 * stats. A reply passed to recordStats stores each value that passes its check and turns the next
 * toss time into a compact UTC number. It then restarts the home pane countdown and rebuilds the
 * grid through prepDisplay. prepDisplay reads only the stored fields, and the getters hand the
 * same values to other code, each 0 until a valid reply has set it.
 */
package org.alrinex.spark.ui.svm.abc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.MTabManager;

public final class StatsPane extends AWorkPane
{
	private AbstractAction m_RefreshAction;
	private JButton        m_RefreshButton;
	private JPanel         m_StatsPanel;

	/**
	 * Count of betting accounts; 0 is accepted from a reply, unlike the rate and ratio fields.
	 */
	private int m_NumBettors;
	/**
	 * Next toss as a ten-digit yyMMddHHmm number in UTC, or 0 while no toss time has been
	 * received.
	 */
	private long m_NextToss;
	/**
	 * Tosses per hour; only values above 0 are ever stored, so it is either 0 or positive.
	 */
	private byte m_TossRate;
	private double m_IBReserve;
	private double m_VFQRatio;
	private int m_WholenessTosses;
	private SimpleDateFormat m_TossFormatter;
	private SimpleDateFormat m_DateFormatter;
	/**
	 * Seconds between tosses, derived from m_TossRate in recordStats and handed to the countdown.
	 */
	private int m_TossDelta;
	private double m_PosDelta;



	/**
	 * Builds the action, the button row and an empty stats panel; the panel gets its rows only
	 * when prepDisplay runs.
	 */
	public StatsPane(WalletClient plugin, AHomePane home, ATabManager mgr)
	{
		super(plugin, home, mgr);
		String statsTxt =
			"This panel shows various statistics about the ABC game.  To get the latest values, click Refresh.";
		m_UserInstructs = statsTxt;

		// Compact form used to encode the next toss time as a number. The second formatter is only
		// for display.
		m_TossFormatter = new SimpleDateFormat("yyMMddHHmm");
		m_DateFormatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm");

		// Must run before the button is built, because the button takes its text and handler from
		// m_RefreshAction.
		setRefreshAction();
		m_RefreshButton = new JButton(m_RefreshAction);
		m_RefreshButton.setFont(MTabManager.M_ButtonFont);
		m_RefreshButton
			.setToolTipText("Query the game server for latest values");
		m_RefreshButton.setEnabled(true);

		// Clears whatever the inherited button pane held, so only the spacer and Refresh remain.
		m_ButtonPane.removeAll();
		m_ButtonPane.add(Box.createHorizontalStrut(380));
		m_ButtonPane.add(m_RefreshButton);
		// Same background colour that prepDisplay uses for the panel's fields.
		Color back = new Color(0x7000);
		m_ButtonPane.setBackground(back);

		m_StatsPanel = new JPanel();
		m_StatsPanel.setOpaque(true);
		m_StatsPanel.setBorder(null);
		m_StatsPanel.setLayout(new GridBagLayout());
		m_StatsPanel.setPreferredSize(new Dimension(470, 200));
		m_StatsPanel.setBackground(back);
	} // Ctor


	/**
	 * Rebuilds the whole grid on every call, so repeated calls never stack rows. Each statistic
	 * adds a label with firstItemConstraints and then its field with lastItemConstraints; the
	 * order matters because both mutate the shared m_GBC.
	 */
	@Override
	public void prepDisplay()
	{
		buildScreenLabel("Global ABC game statistics");
		AHomePane ahp = (AHomePane) m_ParentHome;

		Color back = new Color(0x7000);
		Color front = new Color(0xeeee33);
		// These four-digit settings are replaced by the percent pattern applied before the first
		// format call.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		df.setMaximumFractionDigits(4);
		df.setMinimumFractionDigits(4);
		df.setGroupingSize(3);

		m_StatsPanel.removeAll();
		m_GBC.anchor = GridBagConstraints.NORTH;
		m_GBC.gridheight = 13;
		m_GBC.gridwidth = GridBagConstraints.REMAINDER;
		m_GBC.fill = GridBagConstraints.HORIZONTAL;

		// The leading and trailing glue take up spare height above and below the rows.
		m_StatsPanel.add(Box.createVerticalGlue(), m_GBC);

		JLabel betLab = new JLabel("Number of bettors: ");
		betLab.setFont(ahp.M_LabelFont);
		betLab.setHorizontalAlignment(SwingConstants.TRAILING);
		betLab.setBorder(m_InsetBorder);
		betLab.setForeground(front);

		JTextField bCnt = new JTextField(8);
		bCnt.setDropTarget(null);
		bCnt.setEditable(false);
		bCnt.setOpaque(false);
		bCnt.setHorizontalAlignment(SwingConstants.LEFT);
		bCnt.setBorder(m_InsetBorder);
		bCnt.setBackground(back);
		bCnt.setForeground(front);
		bCnt.setFocusable(false);

		bCnt.setText(Integer.toString(m_NumBettors));
		bCnt.setToolTipText("The number of accounts currently betting");
		bCnt.setFont(ahp.M_LabelFont);

		betLab.setLabelFor(bCnt);

		firstItemConstraints(m_GBC);
		m_StatsPanel.add(betLab, m_GBC);

		lastItemConstraints(m_GBC);
		m_StatsPanel.add(bCnt, m_GBC);
		m_StatsPanel.add(Box.createVerticalStrut(17), m_GBC);

		JLabel ntLab = new JLabel("Next toss: ");
		ntLab.setFont(ahp.M_LabelFont);
		ntLab.setHorizontalAlignment(SwingConstants.TRAILING);
		ntLab.setBorder(m_InsetBorder);
		ntLab.setForeground(front);

		JTextField nt = new JTextField(10);
		nt.setDropTarget(null);
		nt.setEditable(false);
		nt.setOpaque(false);
		nt.setHorizontalAlignment(SwingConstants.LEFT);
		nt.setBorder(m_InsetBorder);
		nt.setBackground(back);
		nt.setForeground(front);
		nt.setFocusable(false);
		nt.setFont(ahp.M_LabelFont);

		Long nToss = null;
		Date tossTime = null;
		// A stored 0 means no toss time has arrived yet, so "--unknown--" is shown instead.
		if (m_NextToss > 0)
		{
			nToss = new Long(m_NextToss);

			try
			{
				// Parses the stored number back into a Date only to build the tooltip. The field
				// shows the raw ten digits, and if parsing fails it stays blank and only the error
				// is logged.
				tossTime = m_TossFormatter.parse(nToss.toString());
				nt.setText(nToss.toString());

				Date tossAt = ahp.localUTCdate(tossTime);
				nt.setToolTipText("Next scheduled toss ("
					+ m_DateFormatter.format(tossAt) + ")");
			}

			catch (ParseException pe)
			{
				Log.error("Invalid toss data format, " + nToss, pe);
			}
		}
		else
		{
			nt.setText("--unknown--");
		}
		ntLab.setLabelFor(nt);

		firstItemConstraints(m_GBC);
		m_StatsPanel.add(ntLab, m_GBC);

		lastItemConstraints(m_GBC);
		m_StatsPanel.add(nt, m_GBC);
		m_StatsPanel.add(Box.createVerticalStrut(17), m_GBC);

		JLabel rateLab = new JLabel("Tosses per hour: ");
		rateLab.setFont(ahp.M_LabelFont);
		rateLab.setHorizontalAlignment(SwingConstants.TRAILING);
		rateLab.setBorder(m_InsetBorder);
		rateLab.setForeground(front);

		JTextField tRate = new JTextField(8);
		tRate.setDropTarget(null);
		tRate.setEditable(false);
		tRate.setOpaque(false);
		tRate.setHorizontalAlignment(SwingConstants.LEFT);
		tRate.setBorder(m_InsetBorder);
		tRate.setBackground(back);
		tRate.setForeground(front);
		tRate.setFocusable(false);
		tRate.setFont(ahp.M_LabelFont);

		int tMin = 0;
		// Integer division gives whole minutes: a rate of 4 gives 15, and a rate of 7 gives 8. A
		// rate of 0 leaves the tooltip reading "Every 0 minutes".
		if (m_TossRate > 0)
		{
			tMin = 60/m_TossRate;
		}
		tRate.setText(Byte.toString(m_TossRate));
		tRate.setToolTipText("Every " + tMin + " minutes");
		rateLab.setLabelFor(tRate);

		firstItemConstraints(m_GBC);
		m_StatsPanel.add(rateLab, m_GBC);

		lastItemConstraints(m_GBC);
		m_StatsPanel.add(tRate, m_GBC);
		m_StatsPanel.add(Box.createVerticalStrut(17), m_GBC);

		JLabel ratioLab = new JLabel("IB backing ratio: ");
		ratioLab.setFont(ahp.M_LabelFont);
		ratioLab.setHorizontalAlignment(SwingConstants.TRAILING);
		ratioLab.setBorder(m_InsetBorder);
		ratioLab.setForeground(front);
		ratioLab.setToolTipText("The reserve status of InsurBucks");

		JTextField ratio = new JTextField(6);
		ratio.setDropTarget(null);
		ratio.setEditable(false);
		ratio.setOpaque(false);
		ratio.setHorizontalAlignment(SwingConstants.LEFT);
		ratio.setBorder(m_InsetBorder);
		ratio.setBackground(back);
		ratio.setForeground(front);
		ratio.setFocusable(false);
		ratio.setFont(ahp.M_LabelFont);
		// The percent pattern multiplies by 100 and keeps two to four decimals, so 0.5 shows as
		// 50.00% and 0.123456 as 12.3456%.
		df.applyPattern("##0.00##%");
		ratio.setText(df.format(m_IBReserve));
		ratio.setToolTipText("The percentage of BTC backing each unit of IB");
		ratioLab.setLabelFor(ratio);

		firstItemConstraints(m_GBC);
		m_StatsPanel.add(ratioLab, m_GBC);

		lastItemConstraints(m_GBC);
		m_StatsPanel.add(ratio, m_GBC);
		m_StatsPanel.add(Box.createVerticalStrut(17), m_GBC);

		JLabel vRatioLab = new JLabel("VFQ bonus ratio: ");
		vRatioLab.setFont(ahp.M_LabelFont);
		vRatioLab.setHorizontalAlignment(SwingConstants.TRAILING);
		vRatioLab.setBorder(m_InsetBorder);
		vRatioLab.setForeground(front);
		vRatioLab.setToolTipText("The percentage of VFQ in the bonus pool for each unit of IB");

		JTextField vRatio = new JTextField(6);
		vRatio.setDropTarget(null);
		vRatio.setEditable(false);
		vRatio.setOpaque(false);
		vRatio.setHorizontalAlignment(SwingConstants.LEFT);
		vRatio.setBorder(m_InsetBorder);
		vRatio.setBackground(back);
		vRatio.setForeground(front);
		vRatio.setFocusable(false);
		vRatio.setFont(ahp.M_LabelFont);
		// df still carries the percent pattern, so the VFQ ratio is also shown as a percentage.
		vRatio.setText(df.format(m_VFQRatio));
		vRatio
			.setToolTipText("<html>If eligible, on cashout you would receive a special VFQ bonus"
				+ "<br/>of this figure multiplied by the quantity of IB in your account.</html>");
		vRatioLab.setLabelFor(vRatio);

		firstItemConstraints(m_GBC);
		m_StatsPanel.add(vRatioLab, m_GBC);

		lastItemConstraints(m_GBC);
		m_StatsPanel.add(vRatio, m_GBC);
		m_StatsPanel.add(Box.createVerticalStrut(17), m_GBC);

		JLabel wholeLab = new JLabel("Default wholeness tosses: ");
		wholeLab.setFont(ahp.M_LabelFont);
		wholeLab.setHorizontalAlignment(SwingConstants.TRAILING);
		wholeLab.setBorder(m_InsetBorder);
		wholeLab.setForeground(front);

		JTextField wholeness = new JTextField(4);
		wholeness.setDropTarget(null);
		wholeness.setEditable(false);
		wholeness.setOpaque(false);
		wholeness.setHorizontalAlignment(SwingConstants.LEFT);
		wholeness.setBorder(m_InsetBorder);
		wholeness.setBackground(back);
		wholeness.setForeground(front);
		wholeness.setFocusable(false);
		wholeness.setFont(ahp.M_LabelFont);
		wholeness.setText(Integer.toString(m_WholenessTosses));
		wholeness
			.setToolTipText("The number of tosses an account must bet between wholeness bonus awards");
		wholeLab.setLabelFor(wholeness);

		firstItemConstraints(m_GBC);
		m_StatsPanel.add(wholeLab, m_GBC);

		lastItemConstraints(m_GBC);
		m_StatsPanel.add(wholeness, m_GBC);
		m_StatsPanel.add(Box.createVerticalGlue(), m_GBC);

		// Puts the rebuilt panel into the scroll area and revalidates so the new rows are laid
		// out.
		m_WorkArea.setViewportView(m_StatsPanel);
		revalidate();
	} // prepDisplay()


	/**
	 * The query flag false is passed unchanged; the stats reply is expected back through
	 * recordStats.
	 */
	private void setRefreshAction()
	{
		m_RefreshAction = new AbstractAction("Refresh")
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				ATabManager atm = (ATabManager) m_TabManager;
				atm.queryStats(false);
			}
		};
	} // setRefreshAction


	/**
	 * RELATIVE makes the component the next-to-last in its row, so the label sits left of its
	 * field. NONE keeps the label at its preferred size. A null argument is ignored.
	 */
	private void firstItemConstraints(GridBagConstraints gbc)
	{
		if (gbc == null)
		{
			return;
		}
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.fill = GridBagConstraints.NONE;
	} // firstItemConstraints


	/**
	 * REMAINDER closes the row and HORIZONTAL stretches the field. These settings stay in m_GBC,
	 * so the strut or glue added next also spans a full row.
	 */
	private void lastItemConstraints(GridBagConstraints gbc)
	{
		if (gbc == null)
		{
			return;
		}
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
	} // lastItemConstraints


	/**
	 * Anything other than a "REP_stats" reply (opcode compared ignoring case), including null, is
	 * logged and leaves all state untouched. Otherwise each value that fails its check keeps its
	 * previous value, and the display is rebuilt at the end.
	 */
	public void recordStats(ABCBlock stats)
	{
		if ((stats != null)
			&& (stats.getOpcode().equalsIgnoreCase("REP_stats")))
		{
			if (stats.getBettorCount() >= 0)
			{
				m_NumBettors = stats.getBettorCount();
			}
			// The rate is stored before the next-toss branch so that m_TossDelta below uses the
			// new rate.
			if (stats.getTossRate() > 0)
			{
				m_TossRate = stats.getTossRate();
			}
			if (stats.getNextToss() > 0)
			{
				// The server time is shifted back by the zone and DST offsets in effect at the
				// toss time, so the stored value is UTC. prepDisplay() turns it back into local
				// time with localUTCdate().
				Date tossTime = new Date(stats.getNextToss());
				// The Calendar uses the default zone, so the offsets are those in effect at the
				// toss instant. For example, a +1 h zone under DST subtracts 7,200,000 ms in
				// total.
				Calendar cal = Calendar.getInstance();
				cal.setTime(tossTime);
				int gmtOffsetMillis = cal.get(Calendar.ZONE_OFFSET);
				int dstOffsetMillis = cal.get(Calendar.DST_OFFSET);

				Date utc = new Date(tossTime.getTime() - gmtOffsetMillis
					- dstOffsetMillis);
				// Seconds and milliseconds are dropped by the format.
				String nToss = m_TossFormatter.format(utc);
				// Parsed as a long because the ten digits overflow an int once the two-digit year
				// is 22 or more: 2201010000 is above 2,147,483,647.
				m_NextToss = Long.parseLong(nToss);

				// interval between tosses, in seconds; kept as it was while no toss rate is known
				if (m_TossRate > 0)
				{
					// Truncates like the tooltip: a rate of 4 gives 900 s and a rate of 7 gives
					// 480 s.
					m_TossDelta = (60/m_TossRate) * 60;
				}

				// The full interval and the server's toss seconds are passed together to the home
				// pane countdown.
				int curVal = stats.getTossSeconds();
				AHomePane ahp = (AHomePane) m_ParentHome;
				ahp.initCountdown(m_TossDelta, curVal);

				JProgressBar countDown = ahp.getCountdown();
				// The countdown may not exist yet; its tooltip shows the compact UTC number, not
				// local time.
				if (countDown != null)
				{
					countDown.setToolTipText("Time until toss " + m_NextToss);
				}
			}
			if (stats.getIBRatio() > 0)
			{
				m_IBReserve = stats.getIBRatio();
			}
			if (stats.getVFQRatio() > 0)
			{
				m_VFQRatio = stats.getVFQRatio();
			}
			// Stored with no check, so 0 or a negative value from the server replaces the old one.
			m_WholenessTosses = stats.getWholenessTosses();
			prepDisplay();
		}
		else
		{
			Log.error("recordStats(): not a stats reply message");
		}
	} // recordStats


	/**
	 * Stores the given delta and rebuilds the display.
	 */
	public void recordTossDelta(double delta)
	{
		m_PosDelta = delta;
		prepDisplay();
	} // recordTossDelta


	public double getIBRatio()
	{
		return m_IBReserve;
	} // getIBRatio


	public double getVFQRatio()
	{
		return m_VFQRatio;
	} // getVFQRatio


	/**
	 * Seconds between tosses, or 0 before any reply carried both a rate and a toss time.
	 */
	public int getTossDelta()
	{
		return m_TossDelta;
	} // getTossDelta


	public byte getTossRate()
	{
		return m_TossRate;
	} // getTossRate


	/**
	 * The compact yyMMddHHmm UTC number, not epoch milliseconds; 0 when unknown.
	 */
	public long getNextToss()
	{
		return m_NextToss;
	} // getNextToss


	public int getWholenessTosses()
	{
		return m_WholenessTosses;
	} // getWholenessTosses

} // eof StatsPane.java
