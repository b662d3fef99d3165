/*
 * Draws a grid of network nodes against data point indexes in a Swing panel, with each cell
 * coloured by that node's state. The constructor fills a BNDataSet from the node list, state list
 * and point count. createChart turns the data set into a block-rendered XYPlot coloured through a
 * lookup paint scale, with a legend naming each state. setValue only writes into the data set;
 * refreshWithNewData builds a fresh chart panel from it, and resetData empties the data set first.
 * Each layout change ends with revalidate and repaint on the Swing event thread.
 */
package com.ai.util.plot;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

public class BNPlotPanel extends JPanel {
    private static final Log m_log = LogFactory.getLog(BNPlotPanel.class);
    private BNDataSet bnDataSet;
    Dimension panelDimension;
    Dimension chartDimension;
    JPanel chartPanel;
    JScrollPane scrollPane;
    String title;

    public BNPlotPanel(String title, final List allBNNodes,
                       final List states,
                       final int dataPoints,
                       final int width, final int height) {
        m_log.debug("creating new plot "+title+
                    " for nodes "+ Arrays.asList(allBNNodes)+", points "+
                    dataPoints+", width "+width+", height"+height);
        this.title=title;
        panelDimension = new Dimension(width, height);
        // The chart is kept 30 pixels smaller than the panel in each direction. For example, a
        // 500x300 panel gets a 470x270 chart inside the scroll pane.
        chartDimension = new Dimension(width-30, height-30);
        bnDataSet = new BNDataSet(allBNNodes,states,dataPoints);
        setPreferredSize(panelDimension);
        chartPanel = new ChartPanel(createChart());
        chartPanel.setPreferredSize(chartDimension);
        scrollPane = new JScrollPane(chartPanel);
        add(scrollPane);


        final Runnable runnable = new Runnable() {
            public void run() {
                setPreferredSize(panelDimension);
                revalidate();
                repaint();
            }
        };
        // Runs the layout refresh at once when already on the event thread, and otherwise queues
        // it there.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }

    }

    private JFreeChart createChart() {
        m_log.debug("createChart");
        final NumberAxis domainAxis = new NumberAxis("Data Points");
        domainAxis.setLowerMargin(0);
        domainAxis.setUpperMargin(0);
        ValueAxis rangeAxis;
        // With nodes present, the node names label the integer positions on the vertical axis.
        // With no nodes, a plain numeric axis is used instead. SymbolAxis extends NumberAxis, so
        // the casts below work in both cases. Inverting the axis puts the first node at the top.
        if (bnDataSet.getNodes().size() > 0) {
            rangeAxis = new SymbolAxis("Nodes", bnDataSet.getNodesInCorrectOrder());
        } else {
            rangeAxis = new NumberAxis("Nodes");
        }
        ((NumberAxis) rangeAxis).setAutoRangeIncludesZero(false);
        ((NumberAxis) rangeAxis).setInverted(true);

        ((NumberAxis) rangeAxis).setLowerMargin(0);
        ((NumberAxis) rangeAxis).setUpperMargin(0);
        ((NumberAxis) rangeAxis).setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        final XYBlockRenderer renderer = new XYBlockRenderer();

        final LookupPaintScale paintScale;

        if (bnDataSet.getNodes().size() > 0) {
            // Each state colour i is registered at bound 0.5+i. A cell value in [0.5+i, 1.5+i)
            // therefore gets colour i, and values outside the scale range fall back to black. With
            // 3 states the bounds are 0.5, 1.5 and 2.5 and the upper limit is 3.5, so a value of 2
            // gets the second colour.
            paintScale = new LookupPaintScale(0.5, bnDataSet.getMapOfStatesColours().size() + 0.5, Color.black);
        } else {
            // no nodes: widen the scale by one extra slot
            paintScale = new LookupPaintScale(0.5, bnDataSet.getMapOfStatesColours().size() + 1.5, Color.black);
        }

        for (int i = 0; i < bnDataSet.getMapOfStatesColours().size(); i++) {
            // In each entry of the state-colour map, fst is the paint and snd is the state's
            // label.
            paintScale.add(0.5 + i, bnDataSet.getMapOfStatesColours().get(i).fst);
        }
        renderer.setPaintScale(paintScale);
        final XYPlot plot = new XYPlot(bnDataSet.getDataset(), domainAxis, rangeAxis, renderer);
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.white);
        plot.setForegroundAlpha(0.66f);
        plot.setAxisOffset(new RectangleInsets(5, 5, 5, 5));

        final JFreeChart chart = new JFreeChart(title, plot);
        chart.removeLegend();
        chart.setBackgroundPaint(Color.white);

        final ArrayList<String> states = new ArrayList<String>();
        // The blank label fills legend position 0, so state i sits at position i+1. That is the
        // centre of its paint band [0.5+i, 1.5+i).
        states.add("");
        for (int i = 0; i < bnDataSet.getMapOfStatesColours().size(); i++) {
            //TODO: map should contain sorted values
            states.add(bnDataSet.getMapOfStatesColours().get(i).snd);
        }
        final SymbolAxis colourScale = new SymbolAxis(null, states.toArray(new String[states.size()]));
        // For 3 states the labels are "", a, b and c, and the range is 0.5 to 3.5. This matches
        // the paint scale's range whenever nodes exist.
        colourScale.setRange(0.5, states.size() - 0.5);
        colourScale.setPlot(new PiePlot());
        colourScale.setGridBandsVisible(false);
        // The legend draws the same paint scale as the plot beside this label axis, below the
        // chart.
        final PaintScaleLegend psl = new PaintScaleLegend(paintScale, colourScale);
        psl.setAxisOffset(5.0);
        psl.setPosition(RectangleEdge.BOTTOM);
        psl.setMargin(new RectangleInsets(5, 5, 5, 5));
        chart.addSubtitle(psl);
        return chart;
    }

    /**
     * Removes all current values and replaces them by empty nodes map.
     */
    synchronized public void resetData() {
        m_log.debug("resetData");
        // The data set is emptied in place, and the chart is then rebuilt from it.
        getBnDataSet().buildEmptyDataSet();
        refreshWithNewData();
    }

    /**
     * Replots the data using the existing configuration to create a static plot.
     */
    synchronized public void refreshWithNewData() {
        m_log.debug("refreshWithNewData");
        // Builds a new ChartPanel from the current data and swaps it into the existing scroll
        // pane. Unlike the constructor, it always queues the repaint, even when called on the
        // event thread.
        chartPanel = null;
        chartPanel = new ChartPanel(createChart());
        chartPanel.setPreferredSize(chartDimension);
        scrollPane.setViewportView(chartPanel);

        final Runnable runnable = new Runnable() {
            public void run() {
                setPreferredSize(panelDimension);
                revalidate();
                repaint();
            }
        };
        SwingUtilities.invokeLater(runnable);
    }

    /**
     * Stores a new value in the dataset.
     *
     * @param dataPointIndex data point index
     * @param node  "Node1"
     * @param state "TRUE"
     */
    synchronized public void setValue(final int dataPointIndex, final String node, final String state) {
        // Synchronized on the panel, like resetData and refreshWithNewData, so a write cannot
        // interleave with a reset or a rebuild. The new value shows up only after the next
        // refreshWithNewData.
        m_log.debug("setValue [" + dataPointIndex + "] " + node + ", " + state);
        getBnDataSet().setValue(dataPointIndex, node,state);

    }

    synchronized private BNDataSet getBnDataSet() {
        return bnDataSet;
    }

    /**
     * Keeps the same 30-pixel gap between panel and chart as the constructor. This method is not
     * synchronized with the data methods.
     */
    public void setPreferredSizeForPanels(int width, int height) {
        m_log.debug("setPreferredSizeForPanels("+width+","+height+")");
        panelDimension = new Dimension(width, height);
        chartDimension = new Dimension(width-30, height-30);
        setPreferredSize(panelDimension);
        chartPanel.setPreferredSize(chartDimension);
        scrollPane.setViewportView(chartPanel);

        final Runnable runnable = new Runnable() {
            public void run() {
                setPreferredSize(panelDimension);
                revalidate();
                repaint();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
}
