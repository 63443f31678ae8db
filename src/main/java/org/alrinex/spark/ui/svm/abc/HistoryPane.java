/*
 * Builds a work pane where the user chooses whether history covers the whole account or one
 * tranche, an optional toss range on two sliders, and which series to show, then graphs the
 * history data in a popup window. The Graph button asks the tab manager for history;
 * recordAcctHistory or recordTrancheHistory stores the reply, may reset the sliders, and schedules
 * graphAcctHistory or graphTrancheHistory on the Swing event thread, which create or reuse an
 * AccountGraph or TrancheGraph window. Each window's painting first calls getXscaling,
 * getYPercentScaling and getYValueScaling, which fill the shared fields m_StartIdx, m_EndIdx,
 * m_GraphWidth and m_MaxYPct that the drawing then reads. Series are plotted as percentages of a
 * bank, with y measured downward from m_MaxYPct plus 100. setHistMode must be called before
 * prepDisplay and before a reply is graphed, because the mode picks the panel's rows, the list
 * scanned and the window used.
 */
package org.alrinex.spark.ui.svm.abc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.ABCBlock.AccountHistory;
import org.alrinex.spark.ABCBlock.TrancheHistory;
import org.alrinex.spark.ABCTranche;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.MTabManager;

public final class HistoryPane
    extends AWorkPane
{
    /**
     * Pixel gaps, both set to 50 in the constructor, between the window edges and the graph box;
     * the axes, the labels and the x origin of both popups are laid out from them.
     */
    private final int M_HorizMargins;
    private final int M_VertMargins;

    private AbstractAction m_GraphAction;
    private JButton        m_GraphButton;
    private AbstractAction m_RedrawAction;
    private JButton        m_RedrawButton;

    private JPanel                               m_HistPanel;
    /**
     * True when history is for the whole account, false for the tranche m_TrancheId; it selects
     * which list, window size and checkbox rows are used.
     */
    private boolean                              m_HistMode;
    /**
     * -1 until setTrancheId is called; shown in the panel's mode row and in the tranche window's
     * title.
     */
    private int                                  m_TrancheId = -1;
    /**
     * Replaced by each reply; its first and last entries give the toss range for the sliders.
     */
    private ArrayList<AccountHistory>            m_AcctHistory;
    private ArrayList<TrancheHistory>            m_TrancheHistory;

    private JRadioButton m_AllTosses;
    private JRadioButton m_RangeTosses;
    private ButtonGroup  m_TossesGroup;

    /**
     * Disabled unless Range is chosen; both span 0 to last minus first toss and are set together
     * by setTossRange.
     */
    private JSlider   m_StartToss;
    private JSlider   m_EndToss;
    /** Toss at slider value 0: a slider holds a toss's offset from the first toss of the range. */
    private long      m_TossBase;

    private JCheckBox m_ShowStops;
    private JCheckBox m_ShowTrancheCnt;
    private JCheckBox m_ShowBTCChips;
    private JCheckBox m_ShowIBValue;
    private JCheckBox m_ShowTotalValue;
    private JCheckBox m_ShowVFQ;
    private JCheckBox m_ShowAdditions;
    private JCheckBox m_ShowSubtractions;
    private JCheckBox m_ShowIBRatio;
    private JCheckBox m_ShowSubsidy;

    private DecimalFormat m_Df;

    private Color m_HistBack;
    private Font  m_DefaultFont;
    /**
     * Set by getXscaling when there are more entries than pixels across the graph box.
     */
    private boolean m_XScrolling;
    private int m_AcctX;
    private int m_AcctY;
    private int m_TrancheX;
    private int m_TrancheY;
    /**
     * Pixel width of the graph area: the window width, or the two margins plus one pixel per entry
     * when the entries overflow; read by the popups to place the axes.
     */
    private int m_GraphWidth;
    /**
     * Indices into the active history list of the first and last entry to graph, set by
     * numGraphedTosses on every paint.
     */
    private int m_StartIdx;
    private int m_EndIdx;
    /**
     * Largest graphed percent, at least 100, set by getYPercentScaling on every paint; each y
     * coordinate is measured down from m_MaxYPct plus 100.
     */
    private double m_MaxYPct;
    private double m_MaxYValue;
    /**
     * The open popups, null when none is open; PopupCloser clears them on close so the next graph
     * builds a new window.
     */
    private AccountGraph m_AcctHistPopup;
    private TrancheGraph m_TrancheHistPopup;

    /** Colours of the IB value series and of the points where value was added. */
    private static final Color M_LightGreen = new Color( 144, 238, 144 );
    private static final Color M_AddedColor = new Color( 0, 128, 0 );

    /** Add a point to a series' line; the first graphed entry starts it afresh at each paint. */
    private static void plot( GeneralPath line, boolean first, double x, double y )
    {
        // Starting with reset() lets a path kept between paints, as the account window's fields
        // are, be drawn again without stacking the previous paint's line under the new one.
        if ( first )
        {
            line.reset();
            line.moveTo( x, y );
        }
        else
            line.lineTo( x, y );
    }

    /** Mark a point at which something happened to the value. */
    private static void mark( GeneralPath points, double x, double y )
    {
        // A 6-pixel circle centred on the point; false keeps it a separate subpath instead of
        // joining it to the previous circle.
        points.append( new Ellipse2D.Double( x - 3, y - 3, 6, 6 ), false );
    }

    /** Draw a series in its colour when its checkbox is ticked. */
    private static void drawSeries( Graphics2D g2, JCheckBox shown, GeneralPath series, Color color )
    {
        // The callers compute every series whether or not its box is ticked, so only the drawing
        // is skipped here, and ticking a box then pressing Redraw shows it.
        if ( shown.isSelected() )
        {
            g2.setPaint( color );
            g2.draw( series );
        }
    }

    /**
     * Closing either popup removes it from the plugin's list and nulls the field that held it, so
     * Redraw does nothing for a closed window and Graph builds a fresh one.
     */
    private class PopupCloser
        extends WindowAdapter
    {
        @Override
        public void windowClosing( WindowEvent we )
        {
            JFrame popup = ( JFrame )we.getWindow();
            m_Plugin.deregisterPopup( popup );
            // Identity comparison finds which field holds the closing window.
            if ( popup == m_AcctHistPopup )
                m_AcctHistPopup = null;
            else if ( popup == m_TrancheHistPopup )
                m_TrancheHistPopup = null;
        }
    }

    //===================================================================
    /**
     * Class that generates a popup window, of the configured account graph
     * size, where the account history data is graphed. 
     */
    protected class AccountGraph
        extends JFrame
    {
        /**
         * Caps a label's line height in pixels; M_MinFontSize is the smallest point size pickFont
         * will shrink to.
         */
        private final int M_MaxLabelHeight;
        private final int M_MinFontSize;
        private JPanel       m_GraphPane;
        private JScrollPane  m_ScrollPane;
        /**
         * m_ScaleX is pixels per entry along x, m_RtScaleY pixels per percent along y, m_LtScaleY
         * pixels per unit of total value; all three are recomputed on every paint.
         */
        private double       m_ScaleX;
        private double       m_LtScaleY;
        private double       m_RtScaleY;
        private BasicStroke  m_SolidStroke;
        private FontMetrics  m_FontMetrics;
        private Font         m_HorizFont;
        private Font         m_VertFont;

        /**
         * One path per series, sized in init() to the history length and rebuilt there, so each
         * Graph or Redraw starts from empty paths.
         */
        private GeneralPath m_PctValue;
        private GeneralPath m_BTCChipValue;
        private GeneralPath m_IBRatio;
        private GeneralPath m_IBValue;
        private GeneralPath m_VFQValue;

        private GeneralPath m_BottomStop;
        private GeneralPath m_TopStop;
        private GeneralPath m_TrancheCnt;
        private GeneralPath m_Axes;

        /**
         * Graphics of the inner panel, fetched anew on each paint and disposed at its end.
         */
        private Graphics2D m_G2;

        /**
         * Construct a graphing window to draw the account history
         * @param title of the window
         */
        public AccountGraph( String title )
        {
            super( title );
            // Marks the enclosing pane opaque, not this window.
            HistoryPane.this.setOpaque( true );
            M_MaxLabelHeight = 15;
            M_MinFontSize    = 6;
            // Closing disposes the window, and PopupCloser then drops the pane's reference to it.
            setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
            setBackground( Color.WHITE );
            addWindowListener( new PopupCloser() );
            m_SolidStroke = new BasicStroke( 1.0f );

            m_GraphPane = new JPanel();
            m_GraphPane.setBorder( null );
            m_GraphPane.setOpaque( true );

            m_ScrollPane = new JScrollPane( m_GraphPane );
            m_ScrollPane.setBorder( null );
            m_ScrollPane.setOpaque( true );
            // The height fits the window, so only the horizontal bar can appear, once the graph is
            // wider than the window.
            m_ScrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER );
            m_ScrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        }

        /**
         * Prepare data and other resources 
         */
        public void init()
        {
            // Must run before paint: it sizes the paths to the current list, resets m_GraphWidth
            // to the window width and installs the scroll pane as the content pane.
            int sz = m_AcctHistory.size();
            m_GraphWidth = m_AcctX;
            // sz is only an initial capacity; the paths grow as points are added.
            m_PctValue = new GeneralPath( GeneralPath.WIND_EVEN_ODD, sz );
            m_BTCChipValue = new GeneralPath( GeneralPath.WIND_EVEN_ODD, sz );
            m_IBRatio = new GeneralPath( GeneralPath.WIND_EVEN_ODD, sz );
            m_IBValue = new GeneralPath( GeneralPath.WIND_EVEN_ODD, sz );
            m_VFQValue = new GeneralPath( GeneralPath.WIND_EVEN_ODD, sz );

            m_BottomStop = new GeneralPath( GeneralPath.WIND_EVEN_ODD, 10 );
            m_TopStop    = new GeneralPath( GeneralPath.WIND_EVEN_ODD, 10 );
            m_TrancheCnt = new GeneralPath( GeneralPath.WIND_EVEN_ODD, 5 );
            m_Axes       = new GeneralPath( GeneralPath.WIND_EVEN_ODD, 4 );

            // Sizing both the frame and the scroll pane keeps pack() in graphAcctHistory at
            // m_AcctX by m_AcctY.
            Dimension dim = new Dimension( m_AcctX, m_AcctY );
            setSize( dim );
            m_ScrollPane.setPreferredSize( dim );
            setContentPane( m_ScrollPane );
        }

        @Override
        public void paint( Graphics g )
        {
            Log.debug( "In paint()" );
            //  the graph pane has no graphics until it is displayable
            m_G2 = ( Graphics2D )m_GraphPane.getGraphics();
            if ( m_G2 == null )
            {
                Log.debug( "m_G2 null!" );
                return;
            }
            m_G2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                   RenderingHints.VALUE_ANTIALIAS_ON );
            m_G2.setStroke( m_SolidStroke );
            m_G2.setFont( m_DefaultFont );

            setVisible( true );
            // Order matters: getXscaling sets m_StartIdx, m_EndIdx and m_GraphWidth, and
            // getYPercentScaling sets m_MaxYPct, before the axes and points below read them.
            m_ScaleX = getXscaling();
            m_RtScaleY = getYPercentScaling();
            m_LtScaleY = getYValueScaling();

            Dimension graphDim = new Dimension( m_GraphWidth, m_AcctY );
            Log.debug( "Dim for graph = "+ graphDim );
            // The inner panel's preferred width decides whether the scroll pane shows its
            // horizontal bar.
            m_GraphPane.setPreferredSize( graphDim );
            m_G2.scale( 1.0, 1.0 );
            if ( m_Axes == null )
            {
                Log.debug( "Scaled 1:1 but m_Axes null" );
                m_G2.dispose();
                return;
            }
            // Left, bottom and right sides of the box; with 50-pixel margins and a 700-pixel
            // height the bottom edge is at y = 600, which is where a total value of 0 percent of
            // the bank lands.
            m_Axes.moveTo( M_HorizMargins, M_VertMargins );
            m_Axes.lineTo( M_HorizMargins, m_AcctY - 2*M_VertMargins );
            m_Axes.lineTo( m_GraphWidth - M_HorizMargins, m_AcctY - 2*M_VertMargins );
            m_Axes.lineTo( m_GraphWidth - M_HorizMargins, M_VertMargins );
            m_G2.setPaint( Color.BLACK );
            m_G2.draw( m_Axes );

            //  Show Y labels on right as % of starting value, and gradations
            m_Df.setMinimumFractionDigits( 0 );
            m_Df.setMaximumFractionDigits( 0 );
            // With no fraction digits now, an m_MaxYPct of 135.6 gives " +136%".
            String topYrt = " +" + m_Df.format( m_MaxYPct ) + "%";
            // pickFont shrinks from the current 20-point font until this label fits the 40 pixels
            // right of the box, and keeps the smaller font in m_HorizFont whenever it shrinks.
            m_FontMetrics = pickFont( m_G2, topYrt, M_HorizMargins - 10 );
            m_G2.setFont( m_HorizFont );
            int lnHeight = m_FontMetrics.getHeight();
            // A third of the line height is added to each label's y so the text sits lower against
            // the position it marks.
            lnHeight /= 3;
            int labX = m_GraphWidth - M_HorizMargins;
            int labY = M_VertMargins + lnHeight;
            m_G2.drawString( topYrt, labX, labY );
            // The percent label area: 700 minus three margins gives 550 pixels.
            int ySpace = m_AcctY - 3*M_VertMargins;
            String botYrt = " -100.0%";
            labY = ySpace + M_VertMargins + lnHeight;
            m_G2.drawString( botYrt, labX, labY );
            //  find site of 0%
            String zeroY = " +0.0%";
            // Fraction of ySpace above the 0 percent label: an m_MaxYPct of 100 gives 0.5, so the
            // label sits round(550 * 0.5) = 275 pixels down plus lnHeight.
            double zeroLoc = m_MaxYPct / ( m_MaxYPct + 100 );
            labY = ( int )Math.round( ySpace * zeroLoc ) + lnHeight;
            m_G2.drawString( zeroY, labX, labY );
            // Ten steps between the top margin and the 0 percent label: with that label at 275
            // this is (275 - 50) / 10 = 22 pixels per step.
            int pixInterval = (labY - lnHeight - M_VertMargins)/10;
            int pixDiff = 0;
            double yCnt = 0;
            String tick = null;
            // Writes a label every 10 percent down from the top: with m_MaxYPct 100 the loop runs
            // ten times, writing +90% at y 72 through +0% at y 270, each plus lnHeight.
            while ( yCnt < m_MaxYPct )
            {
                yCnt += 10;
                pixDiff += pixInterval;
                labY = M_VertMargins + pixDiff + lnHeight;
                tick = " +" + m_Df.format( m_MaxYPct - yCnt ) + "%";
                m_G2.drawString( tick, labX, labY );
            }
            // Back to four fraction digits, the setting the constructor gives the shared format
            // for debug output.
            m_Df.setMinimumFractionDigits( 4 );
            m_Df.setMaximumFractionDigits( 4 );
            m_G2.setFont( m_DefaultFont );

            //  Vertical Y label, its font derived from the horizontal
            //  font selected by pickFont()
            String labelY = "Value in percent";
            // Refits the font to this label's length against the label area's height; the vertical
            // font below is derived from the resulting m_HorizFont.
            m_FontMetrics = pickFont( m_G2, labelY, ySpace );
            m_VertFont = genVertFont();
            m_G2.setFont( m_VertFont );
            // Near the right window edge, M_MaxLabelHeight in from m_AcctX; the rotated text runs
            // downward from one text width above mid-height.
            labX = m_AcctX - M_MaxLabelHeight;
            labY = (m_AcctY / 2) - m_FontMetrics.stringWidth( labelY );
            m_G2.drawString( labelY, labX, labY );
            m_G2.setFont( m_HorizFont );

            // The config pane's bankroll is the base every account percentage is measured against.
            ATabManager atm = ( ATabManager )m_TabManager;
            ConfigPane cp = atm.getConfigPane();

            // Saved so the scale applied for the total value line can be undone before the other
            // series, which carry pixel coordinates.
            AffineTransform unscaled = m_G2.getTransform();
            //  total value as percent of the bankroll, in black
            if ( m_ShowTotalValue.isSelected() )
            {
                // Under this scale the path below holds entries along x and percent along y, and
                // the graphics converts both to pixels.
                m_G2.scale( m_ScaleX, m_RtScaleY );
                Log.debug( "Using scale " + m_Df.format( m_ScaleX ) +
                        ", " + m_Df.format( m_RtScaleY ) );

                double totVal;
                double startBank = cp.getBankroll();
                double totBank;
                double value;
                Long pixY, pixX;
                // y is measured down from m_MaxYPct plus 100, so larger values plot higher.
                double yInterval = m_MaxYPct + 100.0;
                    
                for ( AccountHistory aHist : m_AcctHistory )
                {
                    // Entries before m_StartIdx are skipped and the loop stops after m_EndIdx.
                    int histIdx = m_AcctHistory.indexOf( aHist );
                    if ( histIdx < m_StartIdx) continue;
                    if ( histIdx > m_EndIdx ) break;
                    // Total value: plain and chip balances plus the IB balance times its ratio;
                    // for example 1.0 + 0.2 + 0.5 * 0.8 = 1.6.
                    totVal = aHist.m_BtcBal + aHist.m_BtcChipBal + ( aHist.m_IBBal * aHist.m_IBRatio );
                    // Each entry's bank is the configured bankroll plus the additions less the
                    // subtractions that entry holds, which are totals to its toss, as
                    // getMaxYPercent reckons it.
                    totBank = startBank + aHist.m_Additions - aHist.m_Subtractions;
                    // Value as a percent of the entry's bank, so 100 means total value equals the
                    // bank.
                    value = totVal / totBank * 100.0;
                    //  generate an x,y coordinate point
                    pixY = Math.round( yInterval - value );
                    // The left margin divided by the x scale puts the first entry at the box's
                    // left edge once scaled: with m_ScaleX 3.0, round(50 / 3.0) = 17 units, drawn
                    // at 51 pixels, and each later entry adds one unit, 3 pixels.
                    pixX = Math.round( M_HorizMargins / m_ScaleX ) +
                            ( histIdx - m_StartIdx );
                    // The first graphed entry begins the line and each later one extends it.
                    if ( histIdx == m_StartIdx )
                    {
                        m_PctValue.moveTo( pixX.intValue(), pixY.intValue() );
                    }
                    else
                    {
                        m_PctValue.lineTo( pixX.intValue(), pixY.intValue() ); 
                    }
                }
                m_G2.setPaint( Color.BLACK );
                m_G2.draw( m_PctValue );
            }

            // Back to unscaled pixels: the series below multiply by the scales themselves, so the
            // circle marks keep a fixed 6-pixel size.
            m_G2.setTransform( unscaled );
            //  the other series, in percent on the same axes and in the loop form of the total
            //  value above: BTC chips and IB value of each entry's bank, VFQ of its first balance
            double top = m_MaxYPct + 100.0;
            double startBank = cp.getBankroll();
            // firstVFQ comes from the first graphed entry; prevAdds and prevSubs hold the previous
            // entry's running totals so a rise can be seen.
            double firstVFQ = 0.0;
            double prevAdds = 0.0;
            double prevSubs = 0.0;
            // The marks are built fresh on each paint instead of being kept in fields.
            GeneralPath adds = new GeneralPath();
            GeneralPath subs = new GeneralPath();
            for ( AccountHistory aHist : m_AcctHistory )
            {
                int histIdx = m_AcctHistory.indexOf( aHist );
                if ( histIdx < m_StartIdx ) continue;
                if ( histIdx > m_EndIdx ) break;
                // Passed to plot so each series path is reset and restarted at the first graphed
                // entry.
                boolean first = ( histIdx == m_StartIdx );
                // The same x as the total value line, converted to pixels here: with m_ScaleX 3.0
                // the third graphed entry lands at (17 + 2) * 3.0 = 57.
                double x = ( Math.round( M_HorizMargins / m_ScaleX ) + ( histIdx - m_StartIdx ) ) * m_ScaleX;
                double bank = startBank + aHist.m_Additions - aHist.m_Subtractions;
                double totVal = aHist.m_BtcBal + aHist.m_BtcChipBal + ( aHist.m_IBBal * aHist.m_IBRatio );
                // Pixel y of the total value line at this entry, where the addition and
                // subtraction marks are placed.
                double valueY = ( top - totVal / bank * 100.0 ) * m_RtScaleY;
                plot( m_BTCChipValue, first, x, ( top - aHist.m_BtcChipBal / bank * 100.0 ) * m_RtScaleY );
                plot( m_IBValue, first, x, ( top - aHist.m_IBBal * aHist.m_IBRatio / bank * 100.0 ) * m_RtScaleY );
                // The ratio is drawn as a percentage, so a ratio of 1.0 plots at the same height
                // as a total value of 100 percent.
                plot( m_IBRatio, first, x, ( top - aHist.m_IBRatio * 100.0 ) * m_RtScaleY );
                // The top stop sits m_ProfitTarget percent above 100 and the bottom stop
                // m_StopLoss percent below it: a target of 20 and a loss of 30 give lines at 120
                // and 70 percent.
                plot( m_TopStop, first, x, ( top - 100.0 - aHist.m_ProfitTarget ) * m_RtScaleY );
                plot( m_BottomStop, first, x, ( top - 100.0 + aHist.m_StopLoss ) * m_RtScaleY );
                // The tranche count uses one percent unit per tranche, so 5 tranches plot at the 5
                // percent height.
                plot( m_TrancheCnt, first, x, ( top - aHist.m_TrancheCount ) * m_RtScaleY );
                // VFQ is measured against its own balance at the first graphed entry, which
                // therefore plots at 100; when that first balance is not above zero there is no
                // base and VFQ is not plotted.
                if ( first )
                    firstVFQ = aHist.m_VFQBal;
                if ( firstVFQ > 0 )
                    plot( m_VFQValue, first, x, ( top - aHist.m_VFQBal / firstVFQ * 100.0 ) * m_RtScaleY );
                // Additions and subtractions are running totals, so a rise over the previous entry
                // marks a change at this toss; since the previous totals start at zero, a first
                // graphed entry that already holds additions is marked too.
                if ( aHist.m_Additions > prevAdds )
                    mark( adds, x, valueY );
                if ( aHist.m_Subtractions > prevSubs )
                    mark( subs, x, valueY );
                prevAdds = aHist.m_Additions;
                prevSubs = aHist.m_Subtractions;
            }
            // Draw order decides overlap: later series paint over earlier ones.
            drawSeries( m_G2, m_ShowBTCChips, m_BTCChipValue, Color.BLUE );
            drawSeries( m_G2, m_ShowIBValue, m_IBValue, M_LightGreen );
            drawSeries( m_G2, m_ShowVFQ, m_VFQValue, Color.MAGENTA );
            drawSeries( m_G2, m_ShowIBRatio, m_IBRatio, Color.YELLOW );
            drawSeries( m_G2, m_ShowStops, m_TopStop, Color.RED );
            drawSeries( m_G2, m_ShowStops, m_BottomStop, Color.RED );
            drawSeries( m_G2, m_ShowTrancheCnt, m_TrancheCnt, Color.GRAY );
            drawSeries( m_G2, m_ShowAdditions, adds, M_AddedColor );
            drawSeries( m_G2, m_ShowSubtractions, subs, Color.ORANGE );
            // Disposes the graphics fetched at the start of this paint.
            m_G2.dispose();

            Log.debug( "AHist: paint() completed" );
        }

        /**
         * Resize a font to make it as large as possible given the restrictions
         * on the parent Component.
         * @param g2 Graphics object of Component to display into
         * @param strText value which must be displayed
         * @param width maximum width available for the text
         * @return FontMetrics object of tuned font
         */
        private FontMetrics pickFont( Graphics2D g2, String strText, int width )
        {
            // The loop steps the size down one point at a time until both limits are met or
            // M_MinFontSize is reached, so a long string may still end up wider than width.
            boolean fontFits = false;

            Font font = g2.getFont();
            FontMetrics fontMetrics = g2.getFontMetrics();
            int size = font.getSize();
            String name = font.getName();
            int style = font.getStyle();

            while ( ! fontFits )
            {
                // Fits when the line height is at most M_MaxLabelHeight and the string is no wider
                // than width.
                if ( ( fontMetrics.getHeight() <= M_MaxLabelHeight ) &&
                     ( fontMetrics.stringWidth( strText ) <= width ) )
                {
                    fontFits = true;
                }
                else if ( size <= M_MinFontSize )
                {
                    fontFits = true;
                }
                else
                {
                    // Each shrink stores the trial font in m_HorizFont, so after the loop it holds
                    // the last size tried; when the starting font already fits, m_HorizFont keeps
                    // whatever it held before.
                    g2.setFont( m_HorizFont = new Font( name, style, --size ) );
                    fontMetrics = g2.getFontMetrics();
                    // The graphics gets its original font back; only the returned metrics and
                    // m_HorizFont carry the fitted size.
                    g2.setFont( font );
                }
            }
            return fontMetrics;
        }

        /**
         * Generate a vertically oriented version of the currently active
         * horizontal font.
         * @return the vertical font, null if no Horiz font set
         */
        private Font genVertFont()
        {
            // m_HorizFont is null until pickFont has shrunk a font at least once, and then there
            // is nothing to rotate.
            if ( m_HorizFont == null )
            {
                Log.error( "No horizontal font, cannot generate matching vertical" );
                return null;
            }

            AffineTransform fontAT = new AffineTransform();
            // A quarter turn in screen coordinates, where y grows downward, makes the text run
            // from top to bottom.
            fontAT.rotate( Math.PI / 2 );
            return m_HorizFont.deriveFont( fontAT );
        }
    }

    //===================================================================
    /**
     * Class that generates a popup window, of the configured tranche graph
     * size, where the tranche history data is graphed. 
     */
    protected class TrancheGraph
        extends JFrame
    {
        public TrancheGraph( String title )
        {
            super( title );

            // Closes like the account window: disposed, then dropped by PopupCloser.
            setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
            setSize( new Dimension( m_TrancheX, m_TrancheY ) );
            // The graph is the content pane's own painting, so each repaint of the window, a
            // redraw or a reused window's new tranche, draws it whole.
            setContentPane( new JPanel()
            {
                @Override
                protected void paintComponent( Graphics g )
                {
                    super.paintComponent( g );
                    drawGraph( g );
                }
            } );
            // pack() keeps this size, as the account graph's scroll pane keeps its own.
            getContentPane().setPreferredSize( new Dimension( m_TrancheX, m_TrancheY ) );
            // Starts at the window width; getXscaling widens it when the entries do not fit.
            m_GraphWidth = m_TrancheX;
            addWindowListener( new PopupCloser() );
            setBackground( Color.WHITE.darker() );
            // Shown at once; graphTrancheHistory then packs and repaints it.
            setVisible( true );
        }

        private void drawGraph( Graphics g )
        {
            // These calls also set the shared range indices, m_GraphWidth and m_MaxYPct, which
            // the axes, labels and data points below read.
            double scaleX = HistoryPane.this.getXscaling();
            double rtScaleY = HistoryPane.this.getYPercentScaling();
            HistoryPane.this.getYValueScaling();

            // A copy of the graphics, so the antialiasing, stroke, font and scale set here stay
            // out of the panel's own painting; it is disposed at the end.
            Graphics2D g2 = ( Graphics2D )g.create();
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON );
            g2.setStroke( new BasicStroke( 1.0f ) );
            g2.setFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
            // The right side of the box stops at the visible panel width when m_GraphWidth is
            // wider, since this window has no scroll pane: a 1500-pixel graph in a 1000-pixel-wide
            // panel puts it at 950.
            int right = Math.min( m_GraphWidth, getContentPane().getWidth() ) - M_HorizMargins;
            GeneralPath axes = new GeneralPath();
            axes.moveTo( M_HorizMargins, M_VertMargins );
            axes.lineTo( M_HorizMargins, m_TrancheY - 2*M_VertMargins );
            axes.lineTo( right, m_TrancheY - 2*M_VertMargins );
            axes.lineTo( right, M_VertMargins );
            g2.setPaint( Color.BLACK );
            g2.draw( axes );

            //  Y labels on the right as % of starting value, as on the account graph
            m_Df.setMinimumFractionDigits( 0 );
            m_Df.setMaximumFractionDigits( 0 );
            int lnHeight = g2.getFontMetrics().getHeight() / 3;
            // 700 minus three 50-pixel margins leaves 550 pixels for the labels.
            int ySpace = m_TrancheY - 3*M_VertMargins;
            g2.drawString( " +" + m_Df.format( m_MaxYPct ) + "%", right, M_VertMargins + lnHeight );
            g2.drawString( " -100.0%", right, ySpace + M_VertMargins + lnHeight );
            // Only the top, 0 and -100 labels are drawn here; with m_MaxYPct 150 the 0 label sits
            // at round(550 * 0.6) = 330 plus lnHeight.
            double zeroLoc = m_MaxYPct / ( m_MaxYPct + 100 );
            g2.drawString( " +0.0%", right, ( int )Math.round( ySpace * zeroLoc ) + lnHeight );
            m_Df.setMinimumFractionDigits( 4 );
            m_Df.setMaximumFractionDigits( 4 );

            ATabManager atm = ( ATabManager )m_TabManager;
            // The holdings pane's selected tranche supplies the starting BTC; without one, only
            // the axes and labels are drawn.
            ABCTranche tranche = atm.getHoldingsPane().getSelectedTranche();
            //  each series in percent of the tranche's funding; the total value in units of
            //  entries along x and percent along y, drawn scaled as on the account graph
            if ( tranche != null )
            {
                // prevAdds holds the previous entry's running additions, starting from zero.
                double top = m_MaxYPct + 100.0;
                double prevAdds = 0.0;
                // All paths are rebuilt on each paint, so a redraw never stacks old lines.
                GeneralPath pctValue = new GeneralPath( GeneralPath.WIND_EVEN_ODD, m_TrancheHistory.size() );
                GeneralPath chips = new GeneralPath();
                GeneralPath ibValue = new GeneralPath();
                GeneralPath ibRatio = new GeneralPath();
                GeneralPath adds = new GeneralPath();
                GeneralPath bonus = new GeneralPath();
                for ( TrancheHistory tHist : m_TrancheHistory )
                {
                    int histIdx = m_TrancheHistory.indexOf( tHist );
                    if ( histIdx < m_StartIdx ) continue;
                    if ( histIdx > m_EndIdx ) break;
                    boolean first = ( histIdx == m_StartIdx );
                    // pixX counts entries for the scaled total value line; x is in pixels for the
                    // other series.
                    long pixX = Math.round( M_HorizMargins / scaleX ) + ( histIdx - m_StartIdx );
                    double x = pixX * scaleX;
                    // The tranche bank counts additions only, as in getMaxYPercent
                    double bank = tranche.getBTCStart() + tHist.m_Additions;
                    double totVal = tHist.m_BtcBal + tHist.m_BtcChipBal + ( tHist.m_IBBal * tHist.m_IBRatio );
                    double value = totVal / bank * 100.0;
                    double valueY = ( top - value ) * rtScaleY;
                    // With m_MaxYPct 150, a value of 120 percent gives y = 130 units, drawn at 130
                    // * rtScaleY pixels under the scale applied below.
                    plot( pctValue, first, pixX, Math.round( top - value ) );
                    plot( chips, first, x, ( top - tHist.m_BtcChipBal / bank * 100.0 ) * rtScaleY );
                    plot( ibValue, first, x, ( top - tHist.m_IBBal * tHist.m_IBRatio / bank * 100.0 ) * rtScaleY );
                    plot( ibRatio, first, x, ( top - tHist.m_IBRatio * 100.0 ) * rtScaleY );
                    // A rise in the running additions marks the toss where value was added.
                    if ( tHist.m_Additions > prevAdds )
                        mark( adds, x, valueY );
                    // Each entry flagged m_Bonus gets a subsidy mark on the total value line.
                    if ( tHist.m_Bonus )
                        mark( bonus, x, valueY );
                    prevAdds = tHist.m_Additions;
                }
                // Only the total value line is drawn under the scale; the transform is restored
                // before the pixel-coordinate series.
                AffineTransform unscaled = g2.getTransform();
                g2.scale( scaleX, rtScaleY );
                drawSeries( g2, m_ShowTotalValue, pctValue, Color.BLACK );
                g2.setTransform( unscaled );
                drawSeries( g2, m_ShowBTCChips, chips, Color.BLUE );
                drawSeries( g2, m_ShowIBValue, ibValue, M_LightGreen );
                drawSeries( g2, m_ShowIBRatio, ibRatio, Color.YELLOW );
                drawSeries( g2, m_ShowAdditions, adds, M_AddedColor );
                // The subsidy marks follow m_ShowSubsidy, which prepDisplay shows only in tranche
                // mode.
                drawSeries( g2, m_ShowSubsidy, bonus, Color.ORANGE );
            }
            g2.dispose();
            Log.debug( "THist: paint() completed" );
        }
    }

    //===================================================================
    public HistoryPane( WalletClient plugin, AHomePane home, ATabManager mgr )
    {
        super( plugin, home, mgr );
        
        // Inset used around the labels, fields and radio buttons.
        m_InsetBorder = new EmptyBorder( 3, 5, 3, 5 );
        // Popup sizes in pixels; the scaling methods measure against one pair or the other
        // depending on the mode.
        m_TrancheX = 1000;
        m_AcctX = 1000;
        m_TrancheY = 700;
        m_AcctY = 700;
        M_HorizMargins = 50;
        M_VertMargins  = 50;
        // Starting font for the account graph; pickFont shrinks label fonts down from its 20
        // points.
        m_DefaultFont  = new Font( "SansSerif", Font.PLAIN, 20 );
        
        String histTxt =
          "This panel is used to select the data ranges and configuration " +
          "options for retrieving historical value data from the server, " +
          "and graphing it in a popup window.  This can be done for your " +
          "entire account, or for an individual tranche.  Note that if your " +
          "account is not currently betting, then any history data will " +
          "refer to the previous betting session.<br/><br/>To " +
          "graph all available data, select All tosses.  To zoom in on a " +
          "subset, select Range and use the sliders to estimate the starting " +
          "and ending tosses.  Tosses are shown in YYMMDDHHmm format.<br/><br/>Use " +
          "the checkboxes to configure which data you want displayed.  " +
          "The Graph button will query the ABC game server for your " +
          "history data, and generate the graph in a separate window.  " +
          "The Redraw button will update the graph according to your " +
          "checkbox settings, but does not refresh history data from the " +
          "server.";
        m_UserInstructs = histTxt;
        
        // Both radio buttons report to this pane's actionPerformed, which enables the sliders only
        // for Range.
        m_AllTosses = new JRadioButton( "All", true );
        m_AllTosses.setBorder( m_InsetBorder );
        m_AllTosses.setSelected( true );
        m_AllTosses.addActionListener( this );
        m_RangeTosses = new JRadioButton( "Range (use sliders)", false );
        m_RangeTosses.setBorder( m_InsetBorder );
        m_RangeTosses.setSelected( false );
        m_RangeTosses.addActionListener( this );
        // The group makes the two choices exclusive.
        m_TossesGroup = new ButtonGroup();
        m_TossesGroup.add( m_AllTosses );
        m_TossesGroup.add( m_RangeTosses );

        //  Configure end point sliders from the config pane's toss range
        ConfigPane cp = mgr.getConfigPane();
        // With no config pane both ends stay 0, giving a 0..0 slider. prepDisplay checks for a
        // range ending at toss 0 to tell the user no range is known yet.
        long firstT = 0;
        long lastT = 0;
        if ( cp != null )
        {
            firstT = cp.getFirstToss();
            lastT = cp.getLastToss();
        }
        m_StartToss = new JSlider();
        m_StartToss.setToolTipText( "Select starting toss for range" );
        // Tick spacing of 5 with snapping; the sliders start disabled because All is selected.
        m_StartToss.setMajorTickSpacing( 5 );
        m_StartToss.setSnapToTicks( true );
        m_StartToss.setEnabled( false );
        m_EndToss   = new JSlider();
        m_EndToss.setToolTipText( "Select ending toss for range" );
        m_EndToss.setMajorTickSpacing( 5 );
        m_EndToss.setSnapToTicks( true );
        m_EndToss.setEnabled( false );
        // Sets the base and bounds from the config pane's range before any history arrives.
        setTossRange( firstT, lastT );

        // By default total value, stops and IB ratio are ticked and the other series are off.
        m_ShowStops  = new JCheckBox( "Show stops", true );
        m_ShowStops.setToolTipText( "Display target and stop loss settings" );
        m_ShowTrancheCnt = new JCheckBox( "Show tranche count", false );
        m_ShowTrancheCnt.setToolTipText( "Graph count of tranches in gray" );
        m_ShowBTCChips = new JCheckBox( "Show BTC chips", false );
        m_ShowBTCChips.setToolTipText( "Graph BTC chips separately in blue" );
        m_ShowIBValue = new JCheckBox( "Show IB value", false );
        m_ShowIBValue.setToolTipText( "Graph IB value in light green" );
        m_ShowTotalValue = new JCheckBox( "Show total value", true );
        m_ShowTotalValue.setToolTipText( "Graph value in percent, in black" );
        m_ShowVFQ = new JCheckBox( "Show VFQ", false );
        m_ShowVFQ.setToolTipText( "Graph VFQ separately in magenta" );
        m_ShowAdditions = new JCheckBox( "Show additions", false );
        m_ShowAdditions.setToolTipText( "Show points where value was added" );
        m_ShowSubtractions = new JCheckBox( "Show subtractions", false );
        m_ShowSubtractions.setToolTipText( "Show points where value was removed" );
        m_ShowIBRatio  = new JCheckBox( "Show IB ratio", true );
        m_ShowIBRatio.setToolTipText( "Graph IB reserve backing ratio in yellow" );
        m_ShowSubsidy = new JCheckBox( "Show subsidy", false );
        m_ShowSubsidy.setToolTipText( "Show when tranche was receiving bonus IB" );

        // Each action is made before the button that takes it.
        setGraphAction();
        m_GraphButton = new JButton( m_GraphAction );
        m_GraphButton.setFont( MTabManager.M_ButtonFont );
        m_GraphButton.setToolTipText( "Retrieve the indicated history range and graph data in a separate window" );
        m_GraphButton.setEnabled( true );

        setRedrawAction();
        m_RedrawButton = new JButton( m_RedrawAction );
        m_RedrawButton.setFont( MTabManager.M_ButtonFont );
        m_RedrawButton.setToolTipText( "Redisplay the same data set using the current option settings" );
        m_RedrawButton.setEnabled( true );

        // Replaces the base pane's buttons with Graph and Redraw, spaced by struts.
        m_ButtonPane.removeAll();
        m_ButtonPane.add( Box.createHorizontalStrut( 110 ) );
        m_ButtonPane.add( m_GraphButton );
        m_ButtonPane.add( Box.createHorizontalStrut( 120 ) );
        m_ButtonPane.add( m_RedrawButton );

        // Its contents are added in prepDisplay, so they follow the current mode.
        m_HistPanel = new JPanel();  // grid bag layout
        m_HistPanel.setOpaque( true );
        m_HistPanel.setBorder( null );
        m_HistPanel.setLayout( new GridBagLayout() );
        m_HistPanel.setPreferredSize( new Dimension( 460, 250 ) );
        m_HistBack = Color.CYAN;
        m_HistPanel.setBackground( m_HistBack );
        // One shared format: four fraction digits for debug logging, switched to none while axis
        // labels are formatted.
        m_Df = ( DecimalFormat )NumberFormat.getInstance();
        m_Df.setMaximumFractionDigits( 4 );
        m_Df.setMinimumFractionDigits( 4 );
        m_Df.setGroupingSize( 3 );

    }

    /**
     * Rebuilds the panel from scratch on each call: the mode row, range choice, two sliders, the
     * available range, then checkbox rows chosen by the mode. Each row is a pair, the first item
     * placed with firstItemConstraints and the second with lastItemConstraints.
     */
    @Override
    public void prepDisplay()
    {
        buildScreenLabel( "Fetch and graph historical value data." );
        
        AHomePane ahp = ( AHomePane )m_ParentHome;

        // Emptied first, since the same sliders and checkboxes are added again on every call.
        m_HistPanel.removeAll();
        // The shared m_GBC carries its settings from one add to the next, so each add sets the
        // fields it relies on.
        m_GBC.anchor = GridBagConstraints.NORTH;
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        m_GBC.fill = GridBagConstraints.HORIZONTAL;
        //  Filler component spanning the rows of the panel, whose count
        //  depends on the mode
        if ( m_HistMode )
            m_GBC.gridheight = 13;
        else
            m_GBC.gridheight = 11;
        m_HistPanel.add( Box.createHorizontalGlue(), m_GBC );

        //  First row - mode
        JLabel histLab = new JLabel( "Graphically display value history for: " );
        histLab.setFont( ahp.M_LabelFont );
        histLab.setHorizontalAlignment( SwingConstants.TRAILING );
        histLab.setBorder( m_InsetBorder );
        // A read-only field with the panel's background serves as the mode's text.
        JTextField histFld = new JTextField( 3 );
        histFld.setDropTarget( null );
        histFld.setEditable( false );
        histFld.setOpaque( false );
        histFld.setHorizontalAlignment( SwingConstants.LEFT );
        histFld.setBorder( m_InsetBorder );
        histFld.setFont( ahp.M_LabelFont );
        histFld.setBackground( m_HistBack );
        histFld.setFocusable( false );
        if ( m_HistMode )
        {
            histFld.setText( "your account." );
            histFld.setToolTipText( "Graphs will display overall account value" );
        }
        else
        {
            histFld.setText( "tranche ID " + m_TrancheId );
            histFld.setToolTipText( "Graphs will display value for this tranche" );
        }
        histLab.setLabelFor( histFld );
        firstItemConstraints( m_GBC );
        m_HistPanel.add( histLab, m_GBC );
        lastItemConstraints( m_GBC );
        m_HistPanel.add( histFld, m_GBC );

        //  Second row - range selection
        JLabel tossLab = new JLabel( "Tosses to display: " );
        tossLab.setFont( ahp.M_LabelFont );
        tossLab.setHorizontalAlignment( SwingConstants.TRAILING );
        tossLab.setBorder( m_InsetBorder );
        tossLab.setLabelFor( m_AllTosses );
        firstItemConstraints( m_GBC );
        m_HistPanel.add( tossLab, m_GBC );
        lastItemConstraints( m_GBC );
        m_HistPanel.add( Box.createHorizontalStrut( 100 ), m_GBC );
        firstItemConstraints( m_GBC );
        m_HistPanel.add( m_AllTosses, m_GBC );
        lastItemConstraints( m_GBC );
        m_HistPanel.add( m_RangeTosses, m_GBC );

        //  Third - sliders that define the range
        JLabel startLab = new JLabel( "Starting toss: " );
        startLab.setFont( ahp.M_LabelFont );
        startLab.setHorizontalAlignment( SwingConstants.TRAILING );
        startLab.setBorder( m_InsetBorder );
        startLab.setLabelFor( m_StartToss );
        startLab.setToolTipText( "Defaults to the first toss on which you bet" );
        firstItemConstraints( m_GBC );
        m_HistPanel.add( startLab, m_GBC );
        lastItemConstraints( m_GBC );
        m_HistPanel.add( m_StartToss, m_GBC );

        JLabel endLab = new JLabel( "Ending toss: " );
        endLab.setFont( ahp.M_LabelFont );
        endLab.setHorizontalAlignment( SwingConstants.TRAILING );
        endLab.setBorder( m_InsetBorder );
        endLab.setLabelFor( m_EndToss );
        endLab.setToolTipText( "Defaults to the last toss on which you bet" );
        firstItemConstraints( m_GBC );
        m_HistPanel.add( endLab, m_GBC );
        lastItemConstraints( m_GBC );
        m_HistPanel.add( m_EndToss, m_GBC );

        //  Fourth - labels that use the current range of these sliders
        JLabel rangeLab = new JLabel( "Toss range available: " );
        rangeLab.setFont( ahp.M_LabelFont );
        rangeLab.setHorizontalAlignment( SwingConstants.TRAILING );
        if ( m_TossBase + m_EndToss.getMaximum() == 0 )
        {
            rangeLab.setToolTipText( "To establish range, request All history first, or visit the Config page." );
        }
        else
        {
            rangeLab.setToolTipText( "Format is YYMMDDHHmm, e.g. 1608242105 = 2016 Aug 24th 21:05 UTC" );
        }
        rangeLab.setBorder( m_InsetBorder );
        JTextField rangeFld = new JTextField( 10 );
        rangeFld.setDropTarget( null );
        rangeFld.setEditable( false );
        rangeFld.setOpaque( false );
        rangeFld.setHorizontalAlignment( SwingConstants.LEFT );
        rangeFld.setBorder( m_InsetBorder );
        rangeFld.setFont( new Font( "SansSerif", Font.PLAIN, 10 ) );
        rangeFld.setBackground( m_HistBack );
        rangeFld.setFocusable( false );
        rangeLab.setLabelFor( rangeFld );
        // Shows the bounds, not the slider values: the first and last toss, each m_TossBase plus a
        // slider bound.
        rangeFld.setText( Long.toString( m_TossBase + m_StartToss.getMinimum() ) +
                          " : " + Long.toString( m_TossBase + m_EndToss.getMaximum() ) );
        rangeFld.setToolTipText( "Values correspond to left and right ends of the slider range" );
        firstItemConstraints( m_GBC );
        m_HistPanel.add( rangeLab, m_GBC );
        lastItemConstraints( m_GBC );
        m_HistPanel.add( rangeFld, m_GBC );

        //  rows of checkboxes
        firstItemConstraints( m_GBC );
        m_HistPanel.add( m_ShowTotalValue, m_GBC );
        lastItemConstraints( m_GBC );
        m_HistPanel.add( m_ShowIBRatio, m_GBC );

        firstItemConstraints( m_GBC );
        m_HistPanel.add( m_ShowBTCChips, m_GBC );
        lastItemConstraints( m_GBC );
        m_HistPanel.add( m_ShowIBValue, m_GBC );

        // Tranche mode adds one checkbox row and account mode three, matching the filler heights
        // of 11 and 13 set above.
        if ( ! m_HistMode ) // tranche mode
        {
            firstItemConstraints( m_GBC );
            m_HistPanel.add( m_ShowAdditions, m_GBC );
            lastItemConstraints( m_GBC );
            m_HistPanel.add( m_ShowSubsidy, m_GBC );
        }
        else    // account mode
        {
            firstItemConstraints( m_GBC );
            m_HistPanel.add( m_ShowStops, m_GBC );
            lastItemConstraints( m_GBC );
            m_HistPanel.add( m_ShowVFQ, m_GBC );
            firstItemConstraints( m_GBC );
            m_HistPanel.add( m_ShowAdditions, m_GBC );
            lastItemConstraints( m_GBC );
            m_HistPanel.add( m_ShowSubtractions, m_GBC );
            firstItemConstraints( m_GBC );
            m_HistPanel.add( m_ShowTrancheCnt, m_GBC );
            lastItemConstraints( m_GBC );
            m_HistPanel.add( Box.createHorizontalStrut( 100 ), m_GBC );
        }
        // Vertical glue takes up the extra height below the rows.
        m_HistPanel.add( Box.createVerticalGlue(), m_GBC );

        // Shows the rebuilt panel in the work area; revalidate lays it out again.
        m_WorkArea.setViewportView( m_HistPanel );
        revalidate();
    }

    /**
     * Built once in the constructor and shared with the Graph button.
     */
    private void setGraphAction()
    {
        m_GraphAction = new AbstractAction( "Graph" )
        {
            public void actionPerformed( ActionEvent ae )
            {
                // the reply is graphed by recordAcctHistory or recordTrancheHistory; in Range mode
                // the account details of the pane's opening serve, so the sliders are not reset
                ( ( ATabManager )m_TabManager ).queryHistory( ! m_RangeTosses.isSelected() );
            }
        };
    }
    
    /**
     * Built once in the constructor; Redraw uses the stored history and sends no query.
     */
    private void setRedrawAction()
    {
        m_RedrawAction = new AbstractAction( "Redraw" )
        {
            public void actionPerformed( ActionEvent ae )
            {
                // the open graph of this mode, with the data it already has
                if ( m_HistMode && m_AcctHistPopup != null )
                    graphAcctHistory();
                else if ( ! m_HistMode && m_TrancheHistPopup != null )
                    graphTrancheHistory();
            }
        };
    }

    /**
     * Record the response from the querier core when a blocking request for
     * account value history was submitted, and graph it.
     * @param acctHist computed client-side view of account history, null if none
     */
    public void recordAcctHistory( ABCBlock acctHist )
    {
        // A null cursor makes this pane follow its parent's cursor again.
        setCursor( null );
        if ( acctHist == null )
        {
            Log.error( "Missing account history data" );
            return;
        }
        // Replaces the stored list, so a later Redraw graphs this reply.
        m_AcctHistory = acctHist.getAccountHistory();
        // With no entries the user is told and no graph is drawn.
        if ( m_AcctHistory.isEmpty() )
        {
            m_TabManager.showInfo( "Your account has no betting history." );
            return;
        }
        //  Configure start & end toss sliders based on received data
        if ( ! m_RangeTosses.isSelected() )
        {
            //  oldest entry is first, newest is last
            AccountHistory fHist = m_AcctHistory.get( 0 );
            // Only in All mode: in Range mode the user's slider choice is kept.
            AccountHistory lHist = m_AcctHistory.get( m_AcctHistory.size() - 1 );
            // configTossRange ignores the call outside account mode, or when the first toss is not
            // positive or the last is before it.
            configTossRange( fHist.m_Toss, lHist.m_Toss );
        }
        Runnable aDraw = new Runnable()
        {
            public void run()
            {
                graphAcctHistory();
            }
        };
        // invokeLater runs the graphing on the Swing event thread, after the events already
        // queued.
        SwingUtilities.invokeLater( aDraw );
    }

    /**
     * Record the response from the querier core when a blocking request for
     * tranche history was submitted, and graph it.
     * @param trancheHist tranche history data, null if none
     */
    public void recordTrancheHistory( ABCBlock trancheHist )
    {
        setCursor( null );
        if ( trancheHist == null )
        {
            Log.error( "Missing tranche history data" );
            return;
        }
        // Replaces the stored list, so a later Redraw graphs this reply.
        m_TrancheHistory = trancheHist.getTrancheHistory();
        if ( m_TrancheHistory.isEmpty() )
        {
            m_TabManager.showWarning( "This tranche has no betting history." );
            return;
        }
        //  Configure start & end toss sliders based on received data
        TrancheHistory fHist = m_TrancheHistory.get( 0 );
        TrancheHistory lHist = m_TrancheHistory.get( m_TrancheHistory.size() - 1 );
        // Unlike account mode, the sliders are always reset to this reply's first and last toss,
        // so a tranche graph covers all of its entries until the user picks a range again.
        setTossRange( fHist.m_Toss, lHist.m_Toss );

        Runnable tDraw = new Runnable()
        {
            public void run()
            {
                graphTrancheHistory();
            }
        };
        // invokeLater runs the graphing on the Swing event thread, after the events already
        // queued.
        SwingUtilities.invokeLater( tDraw );
    }

    /**
     * The id labels the panel and the window title; the starting BTC for the graph comes from the
     * holdings pane's selection.
     */
    public void setTrancheId( int tId )
    {
        m_TrancheId = tId;
    }

    public int getTrancheId()
    {
        return m_TrancheId;
    }

    /**
     * Indicate whether the history obtained from the server is for the
     * active account, or for one of the player's tranches.
     */
    public void setHistMode( boolean mode )
    {
        // True for account, false for tranche; prepDisplay and the graphing read it, so it is set
        // before both.
        m_HistMode = mode;
    }

    /**
     * Use the toss range available in the server's data response to define
     * the active range for the sliders.  Only applies in account mode.
     * @params first first available toss result
     * @params last latest available toss result
     */
    public void configTossRange( long first, long last )
    {
        // Tranche replies set the sliders through setTossRange directly.
        if ( ! m_HistMode )
        {
            return;
        }
        // Rejects a first toss at or below 0 and a last toss before the first.
        if ( ( first <= 0 ) || ( last < first ) )
        {
            return;
        }
        // revalidate lets the sliders lay out again with their new bounds.
        setTossRange( first, last );
        m_StartToss.revalidate();
        m_EndToss.revalidate();
    }

    /**
     * Set both sliders to the whole range from first to last, each holding a toss's offset from
     * first.
     */
    private void setTossRange( long first, long last )
    {
        // Example: a first toss of 1608242105 and a last of 1608242210 give sliders from 0 to 105,
        // start at 0 and end at 105; the toss a slider stands for is m_TossBase plus its value.
        m_TossBase = first;
        m_StartToss.setMinimum( 0 );
        // The span is cast to int, so last minus first must fit in an int.
        m_StartToss.setMaximum( ( int )( last - first ) );
        m_StartToss.setValue( 0 );
        m_EndToss.setMinimum( 0 );
        m_EndToss.setMaximum( ( int )( last - first ) );
        m_EndToss.setValue( ( int )( last - first ) );
    }

    @Override
    public void actionPerformed( ActionEvent ae )
    {
        // Only the radio buttons register this pane as their listener.
        final Object src = ae.getSource();
        if ( src instanceof JRadioButton )
        {
            JRadioButton radSrc = ( JRadioButton )src;
            // Range enables both sliders; All disables them, and numGraphedTosses then ignores
            // their values.
            if ( radSrc == m_RangeTosses )
            {
                m_StartToss.setEnabled( true );
                m_EndToss.setEnabled(   true );
            }
            else
            {
                m_StartToss.setEnabled( false );
                m_EndToss.setEnabled(   false );
            }
        }
    }
    
    /**
     * Makes the next add the next-to-last cell of its row, unstretched; followed by a REMAINDER
     * item this gives a two-cell row. A null argument is ignored.
     */
    private void firstItemConstraints( GridBagConstraints gbc )
    {
        if ( gbc == null ) return;

        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.NONE;
    }

    /**
     * Ends the row and stretches the item across the rest of it; a null argument is ignored.
     */
    private void lastItemConstraints( GridBagConstraints gbc )
    {
        if ( gbc == null ) return;

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
    }

    private void graphAcctHistory()
    {
        // Reuses the open window when there is one; registering a new one lets the plugin track it
        // until PopupCloser deregisters it.
        if ( m_AcctHistPopup == null )
        {
            m_AcctHistPopup = new AccountGraph( "Account Betting History" );
            m_Plugin.registerPopup( m_AcctHistPopup );
        }
        // init must come before pack and repaint: it rebuilds the paths for the current list and
        // sets the window size that pack keeps.
        m_AcctHistPopup.init();
        m_AcctHistPopup.pack();
        m_AcctHistPopup.setVisible( true );
        // repaint leads to paint(), which computes the scales and draws.
        m_AcctHistPopup.repaint();
    }

    private void graphTrancheHistory()
    {
        // Reuses the open window when there is one; registering a new one lets the plugin track it
        // until PopupCloser deregisters it.
        if ( m_TrancheHistPopup == null )
        {
            m_TrancheHistPopup = new TrancheGraph( "Tranche ID " + m_TrancheId + " Betting History" );
            m_Plugin.registerPopup( m_TrancheHistPopup );
        }
        // Reset each time, because a reused window may now show another tranche.
        m_TrancheHistPopup.setTitle( "Tranche ID " + m_TrancheId + " Betting History" );
        m_TrancheHistPopup.pack();
        m_TrancheHistPopup.setVisible( true );
        // repaint leads to the content pane's paintComponent and so to drawGraph.
        m_TrancheHistPopup.repaint();
    }

    /**
     * Used by the graph popups from within their paint() method to rescale
     * the graphics canvas for drawing, if necessary.
     * @return the Xpixels / toss value for drawing
     */
    private double getXscaling()
    {
        // One pixel per entry, kept when the entries overflow the box.
        double pixPerToss = 1.0;

        //  Retrieve start and end tosses to use for limits, calc using this
        int graphedTossCnt = numGraphedTosses();
        // Both side margins together.
        int xSpace = 2 * M_HorizMargins;
        int limit = ( m_HistMode ) ? m_AcctX : m_TrancheX;
        // In a 1000-pixel window the box is 900 pixels: 300 entries fit at 3.0 pixels each with
        // m_GraphWidth 1000, while 1200 entries overflow, so m_GraphWidth becomes 1300 and each
        // gets 1 pixel.
        if ( graphedTossCnt > ( limit - xSpace ) )
        {   //  automatically enables the horizontal scroll bar
            m_XScrolling = true;
            //  this is used upstream to set the size of the m_GraphPane
            m_GraphWidth = xSpace + graphedTossCnt;
        }
        else
        {
            m_XScrolling = false;
            pixPerToss = ( double )( limit - xSpace ) /
                            ( double )graphedTossCnt;
            m_GraphWidth = limit;
        }

        // Never below one pixel per entry.
        return Math.max( 1.0, pixPerToss );
    }

    /**
     * Determine the range of history entries to graph, from the toss range
     * selected by the user on the sliders.
     * @return int number of events to graph for the account or this tranche
     */
    private int numGraphedTosses()
    {
        int rawTosses = 0;
        int graphedTosses = 0;
        // The slider bounds give the whole range; in All mode these are the tosses used.
        long minToss = m_TossBase + m_StartToss.getMinimum();
        long maxToss = m_TossBase + m_EndToss.getMaximum();
        long startToss = minToss;
        long endToss = maxToss;
        // Range mode reads the slider positions instead of their bounds.
        if ( m_RangeTosses.isSelected() )
        {
            startToss = m_TossBase + m_StartToss.getValue();
            endToss = m_TossBase + m_EndToss.getValue();
        }
        // Reversed sliders are swapped and the swap is written back: a start value of 40 and an
        // end of 10 become 10 and 40.
        if ( startToss > endToss )
        {
            m_StartToss.setValue( ( int )( endToss - m_TossBase ) );
            m_EndToss.setValue( ( int )( startToss - m_TossBase ) );
            endToss = m_TossBase + m_EndToss.getValue();
            startToss = m_TossBase + m_StartToss.getValue();
        }
        if ( m_HistMode )
        {
            rawTosses = m_AcctHistory.size();
            // The whole range takes every entry without a scan.
            if ( ( startToss == minToss ) &&
                 ( endToss == maxToss ) )
            {
                graphedTosses = rawTosses;
                m_StartIdx = 0;
                m_EndIdx = m_AcctHistory.size() -1;
            }
            else
            {
                boolean started = false;
                // Defaults to the last entry in case no entry reaches endToss.
                m_EndIdx = m_AcctHistory.size() - 1;
                for ( AccountHistory aHist : m_AcctHistory )
                {
                    // Entries before the start toss are skipped; the first one counted sets
                    // m_StartIdx.
                    if ( aHist.m_Toss < startToss ) continue;
                    ++graphedTosses;
                    if ( ! started )
                    {
                        m_StartIdx = m_AcctHistory.indexOf( aHist );
                        started = true;
                    }
                    // The first entry at or past the end toss is still counted and ends the range:
                    // tosses 100, 105, 110 and 115 with start 103 and end 112 skip 100 and count
                    // 105, 110 and 115, giving indices 1 to 3 and a count of 3.
                    if ( aHist.m_Toss >= endToss )
                    {
                        m_EndIdx = m_AcctHistory.indexOf( aHist );
                        break;
                    }
                }
            }
            Log.debug( "AHist: graphing " + graphedTosses +
                                " from " + startToss + " (index " +  m_StartIdx +
                                 ") to " + endToss + " (index " + m_EndIdx + ")" );
            return graphedTosses;
        }
        else
        {
            // Tranche mode always scans, with both indices first set to the whole list in case the
            // scan does not move them.
            rawTosses = m_TrancheHistory.size();
            m_StartIdx = 0;
            m_EndIdx = m_TrancheHistory.size() - 1;
            //  skip events outside the selected toss range
            boolean started = false;
            for ( TrancheHistory tHist : m_TrancheHistory )
            {
                // Same rule as the account scan: skip before the start, count through the first
                // entry at or past the end.
                if ( tHist.m_Toss < startToss) continue;
                ++graphedTosses;
                if ( ! started )
                {
                    m_StartIdx = m_TrancheHistory.indexOf( tHist );
                    started = true;
                }
                if ( tHist.m_Toss >= endToss )
                {
                    m_EndIdx = m_TrancheHistory.indexOf( tHist );
                    break;
                }
            }
            Log.debug( "THist: graphing " + graphedTosses +
                                " from " + startToss + " (index " +  m_StartIdx +
                                 ") to " + endToss + " (index " + m_EndIdx + ")" );
            return graphedTosses;
        }
    }

    /**
     * Used by the graph popups from within their paint() method to rescale
     * the graphics canvas for drawing, if necessary.
     * @return the Ypixels / percent of starting BTC value for drawing
     */
    private double getYPercentScaling()
    {
        double pixPerPct = 1.0;
        //  highest value for % calc, always at least 100
        m_MaxYPct = getMaxYPercent();
        double limit = ( m_HistMode ) ? ( double )m_AcctY : m_TrancheY;
        // A 700-pixel window and an m_MaxYPct of 150 give (700 - 100) / 250 = 2.4 pixels per
        // percent, so a value of 0 lands 600 pixels down on the bottom axis and a value of 150
        // lands 100 * 2.4 = 240 pixels down.
        double calcPct = ( limit - ( 2 * M_VertMargins ) ) / ( m_MaxYPct + 100 );
        // Never below one pixel per percent.
        pixPerPct = Math.max( pixPerPct, calcPct );

        return pixPerPct;
    }

    /**
     * @return double maxumum value to be shown along this axis.
     */
    private double getMaxYPercent()
    {
        double rawMax  = 0.0;
        ATabManager atm = ( ATabManager )m_TabManager;
        //  during active betting, the total bank is start + adds - subs
        if ( m_HistMode )
        {
            ConfigPane cp = atm.getConfigPane();
            // Every entry is scanned, not only the graphed range, so narrowing the range keeps the
            // same top.
            double startingBank = cp.getBankroll();
            for ( AccountHistory aHist : m_AcctHistory )
            {
                double totVal = aHist.m_BtcBal + aHist.m_BtcChipBal + ( aHist.m_IBBal * aHist.m_IBRatio );
                double totBank = startingBank + aHist.m_Additions - aHist.m_Subtractions;
                // The ratio of total value to the bank in force at that entry.
                rawMax = Math.max( rawMax, totVal / totBank );
            }
            Log.debug( "AHist: calc max Y % = " + m_Df.format( rawMax * 100.0 ) );
        }
        else  // this is a single tranche query
        {
            HoldingsPane hp = atm.getHoldingsPane();
            ABCTranche tranche = hp.getSelectedTranche();
            // Without a selected tranche an error is logged and the top falls back to 100.
            if ( tranche == null )
            {
                Log.error( "No tranche selected graphing tranche history!" );
                return 100.0;
            }
            double startingBank =  tranche.getBTCStart();
            for ( TrancheHistory tHist : m_TrancheHistory )
            {
                double totVal = tHist.m_BtcBal + tHist.m_BtcChipBal + ( tHist.m_IBBal * tHist.m_IBRatio );
                // The tranche bank counts additions only.
                double totBank = startingBank + tHist.m_Additions;
                rawMax = Math.max( rawMax,  totVal / totBank );
            }
            Log.debug( "THist: calc max Y % = " + m_Df.format( rawMax * 100.0 ) );
        }
        // A best ratio of 1.35 gives 135, while a best of 0.8 gives 100, so the axis always
        // reaches 100.
        return Math.max( rawMax * 100.0, 100 );
    }

    /**
     * Used by the graph popups from within their paint() method to rescale
     * the graphics canvas for drawing, if necessary.
     * @return the Ypixels / BTC value for drawing
     */
    private double getYValueScaling()
    {
        double pixPerBtc = 1.0;
        double maxYValue = getMaxYValue();
        if ( m_HistMode )
        {
            // A 700-pixel account window and a largest total value of 2.0 give 600 / 2.0 = 300
            // pixels per unit of value.
            pixPerBtc = ( m_AcctY - ( 2 * M_VertMargins ) ) / maxYValue;
        }
        else
        {
            pixPerBtc = ( m_TrancheY - ( 2 * M_VertMargins ) ) / maxYValue;
        }

        return pixPerBtc;
    }

    /**
     * @return double maxumum value to be shown along this axis.
     */
    private double getMaxYValue()
    {
        double rawMax  = 0.0;
        if ( m_HistMode )
        {
            // Largest total value over every entry of the mode's list, summed as in the graphs.
            for ( AccountHistory aHist : m_AcctHistory )
            {
                double totVal = aHist.m_BtcBal + aHist.m_BtcChipBal + ( aHist.m_IBBal * aHist.m_IBRatio );
                rawMax = Math.max( rawMax, totVal );
            }
            Log.debug( "AHist: calc max Y = " + m_Df.format( rawMax ) );
        }
        else  // this is a single tranche query
        {
            for ( TrancheHistory tHist : m_TrancheHistory )
            {
                double totVal = tHist.m_BtcBal + tHist.m_BtcChipBal + ( tHist.m_IBBal * tHist.m_IBRatio );
                rawMax = Math.max( rawMax,  totVal );
            }
            Log.debug( "THist: calc max Y = " + m_Df.format( rawMax ) );
        }
        // rawMax starts at 0, so the result is never below 0.
        return rawMax;
    }
}
