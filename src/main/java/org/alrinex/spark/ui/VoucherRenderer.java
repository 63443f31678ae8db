package org.alrinex.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLVoucher;

/**
 * Cell renderer for displaying data from a row of a VoucherTableModel.  Seperate cases for format and tooltip are handled
 * by this class, including coloring rows that contain vouchers that expire within the next 30 days. Select and Show
 * vouchers columns are displayed as checkboxes or radio buttons depending on the selection mode.
 *
 */
public final class VoucherRenderer extends JLabel implements TableCellRenderer {

	/**
	 * One label instance paints every cell, so each property set below stays in place until
	 * another call overwrites it.
	 */
	private Border m_Border = null;

    private SimpleDateFormat m_DateFormatter = null;

    private VoucherTableModel m_VoucherModel = null;

    private WalletClient      m_Plugin       = null;

    /**
     * Create a new renderer
     * @param vouchModel VoucherTableModel from which data will be drawn
     * @param plugin WalletClient instance, needed for preferences access
     */
    public VoucherRenderer(VoucherTableModel vouchModel, WalletClient plugin) {
        m_VoucherModel = vouchModel;
        m_Plugin       = plugin;

        setOpaque(true);  // else, background color won't be drawn
        m_Border = new EmptyBorder(5, 3, 5, 3);

        m_DateFormatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
    }

	@Override
	public Component getTableCellRendererComponent(JTable vouchTable,
			Object colValue, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// map tables sorted row (a row of a proxy) to a row on the
		// underlying table model
		int realRow = vouchTable.convertRowIndexToModel(row);

		// No component is returned when the row has no voucher or the cell has no value.
		XMLVoucher voucher = m_VoucherModel.getVoucherAtRow(realRow);
		if (voucher == null) {
			return null;
		}
		if (colValue == null) {
			return null;
		}

		// The signature result affects only the face value column.
		boolean vouchValid = voucher.validateSig(m_VoucherModel.getSigKey());

		setFont(m_Plugin.getWalletTabManager().getHomePane().M_TableFont);

		setForeground(UIManager.getColor("Table.foreground"));

		setHorizontalAlignment(SwingConstants.TRAILING);

		Color offWhite = UIManager.getColor("Table.alternateRowColor");
		// Parity uses the view row, not realRow, so the stripes follow the displayed order after
		// sorting.
		if (row % 2 != 1) {
			setBackground(Color.WHITE);
		} else {
			setBackground(offWhite);
		}

		Date voucherExp = voucher.getExpiration();

		// The expiration is an instant, compared with the current time as it is, in any zone.
		Date now = new Date();
		// The L suffix keeps this in long arithmetic: 30 × 86,400,000 = 2,592,000,000 ms, which is
		// past the int maximum of 2,147,483,647.
		Date thirtyDaysHence = new Date(now.getTime() + 30*86400000L);
		Date tenDaysHence = new Date(now.getTime() + 10*86400000L);
		// Checks run from the nearest deadline outward, so an expired voucher is never shaded as
		// the ten- or thirty-day band.
		if (voucherExp.before(now)) {
			setBackground(Color.RED);
			setForeground(Color.DARK_GRAY);
		} else if (voucherExp.before(tenDaysHence)) {
			setBackground(new Color(0xFEA98D));
		} else if (voucherExp.before(thirtyDaysHence)) {
						setBackground(new Color(0xFEE26F));
		}

		if (colValue instanceof Date) {
			Date expDate = (Date) colValue;
			// Whole days are truncated toward zero, so 36 hours left shows as 1 day.
			long secs = (expDate.getTime() - now.getTime()) / 1000;
			long days = secs / 86400;

			if (expDate.before(now)) {
				setToolTipText("This voucher has expired!");
			} else if (expDate.before(tenDaysHence)) {
				setToolTipText("<html>This voucher expires in "
						+ days
						+ " days."
						+ "<br/>Please revalidate it to prevent loss of value.</html>");
				setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 13));
			}

			else if (expDate.before(thirtyDaysHence)) {
				setToolTipText("<html>This voucher expires in "
						+ days
						+ " days."
						+ "<br/>Please revalidate it to prevent loss of value.</html>");
				setFont(new Font("SansSerif", Font.ITALIC, 13));
			} else {
				setToolTipText("This voucher expires in " + days
						+ " days.");
			}

			setText(m_DateFormatter.format(expDate));
		} else if ((colValue instanceof Double) && (column == 1)) { // Face Value
			Double val = (Double) colValue;

			// Separators follow the default locale. For example, 1234.5 gives "1,234.5" in a US
			// locale, 3 gives "3.0", and 0.123456 gives "0.1235".
			DecimalFormat df = (DecimalFormat) NumberFormat
					.getInstance();
			df.setGroupingSize(3);
			df.setMaximumFractionDigits(4);
			df.setMinimumFractionDigits(1);

			setText(df.format(val.doubleValue()));

			Font bold = new Font("SansSerif", Font.BOLD, 13);
			setFont(bold);

			StringBuilder ttb = new StringBuilder(256); // tool-tip buffer
			ttb.append("<html>");
			ttb.append("Amount: " + df.format(voucher.getQuantity()) + " ");
			ttb.append(voucher.getUnits() + " of ");
			ttb.append(voucher.getAsset() + ".<br/>");
			ttb.append("Serial number: " + voucher.getSerialNumber() + ".<br/>");
			ttb.append("Generation since minting: "
					+ voucher.getGeneration());
			ttb.append(".<br/>");
			if (vouchValid) {
				ttb.append("Signature is valid.");
			} else {
				// On the face value cell, an invalid signature overrides any expiry shading with
				// red.
				setBackground(Color.RED);
				ttb.append("Signature is invalid!");
			}
			ttb.append("</html>");
			setToolTipText(ttb.toString());
		} else if (colValue instanceof Double && column == 2) { // estimated equivalent column

			Double val = (Double) colValue;

			DecimalFormat df = (DecimalFormat) NumberFormat
					.getInstance();
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);
			df.setGroupingSize(3);

			setText(df.format(val.doubleValue()));

			String currPref = m_Plugin.getUserPreferences()
					.getValueCurrency();

			StringBuilder ttb = new StringBuilder(256); // tool-tip buffer
			ttb.append("<html>");
			ttb.append("Equivalent: " + df.format(val.doubleValue()) + " ");
			ttb.append(currPref + ".<br/>");
			ttb.append("Note: this is an estimated value<br/>");
			ttb.append("based on available exchange rates.<br/>");
			ttb.append("The true value of your voucher is<br/>");
			ttb.append("reflected in the Value column.");
			ttb.append("</html>");
			setToolTipText(ttb.toString());
			Font itFont = new Font("SansSerif", Font.ITALIC, 13);
			setFont(itFont);
		} else if (colValue instanceof JCheckBox) {  // select mode column
			JCheckBox cb = (JCheckBox) colValue;
			// select mode 1: multiple selection
			if (m_VoucherModel.getSelectMode() == 1) {
				cb.setToolTipText("<html>Click here to include this voucher<br/>in your list of selected vouchers</html>");
				cb.setText(" ");
				cb.setOpaque(true);
				cb.setHorizontalAlignment(SwingConstants.CENTER);
				if (row % 2 != 1) {
					cb.setBackground(Color.WHITE);
				} else {
					cb.setBackground(offWhite);
				}
				return cb;
			} else {
				return null;
			}

		} else if (colValue instanceof JRadioButton) {  // show voucher column
			JRadioButton rb = (JRadioButton) colValue;
			// select mode 2: single selection
			if (m_VoucherModel.getSelectMode() == 2) {
				rb.setToolTipText("Click here to select this voucher");
				rb.setText(" ");
				rb.setOpaque(true);
				rb.setHorizontalAlignment(SwingConstants.CENTER);
				if (row % 2 != 1) {
					rb.setBackground(Color.WHITE);
				} else {
					rb.setBackground(offWhite);
				}
				return rb;
			} else {
				return null;
			}
		} else {
			Log.error("Unexpected column type in voucher renderer, "
					+ colValue.getClass());
			setText("column type error");
		}
		// The padding border is applied only on paths that return this label.
		setBorder(m_Border);
		return this;

	}

}
