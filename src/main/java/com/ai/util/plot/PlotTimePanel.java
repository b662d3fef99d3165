/*
 * Plots live time series where each label gets its own line, created the first time a value
 * arrives for it. addValue finds or creates the TimeSeries for a label in a concurrent map and
 * adds new series to the TimeSeriesCollection the chart was built on. It stores the value at the
 * second containing the timestamp. resetAll empties every series but keeps it registered. Both
 * methods then revalidate and repaint on the Swing event thread. main fills two series for ten
 * seconds and then shows the panel in a frame.
 */
package com.ai.util.plot;

import java.awt.Color;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;

/**
 * An example of a time series chart.  For the most part, default settings are
 * used, except that the renderer is modified to show filled shapes (as well as
 * lines) at each data point.
 * 
 */
public class PlotTimePanel extends JPanel {
    private static final Log m_log = LogFactory.getLog(PlotTimePanel.class);

    private String title;
    private String yLabel;

    
    /**
     * The chart is built on this collection and listens to it, so series and values added later
     * appear without rebuilding the chart.
     */
    TimeSeriesCollection dataset = new TimeSeriesCollection();

    Dimension dimension;
    private Map<String,TimeSeries> collectionMap = new ConcurrentHashMap<String,TimeSeries>();
    

    public PlotTimePanel(final String title,final String yLabel,int width,int height) {

        // The theme is set globally on ChartFactory, so it also applies to charts that other code
        // creates through ChartFactory afterwards.
        ChartFactory.setChartTheme(new StandardChartTheme("JFree/Shadow",true));
        this.title=title;
        this.yLabel=yLabel;

        dimension = new Dimension(width, height);


        final JPanel content = createPanel();
        content.setPreferredSize(dimension);
        add(content);


    }

    private JFreeChart createChart(final XYDataset dataset) {
        // Arguments after the dataset turn on the legend and tooltips and turn off URLs.
        final JFreeChart result = ChartFactory.createTimeSeriesChart(
            title,
            "Raw data",
            yLabel,
            dataset,
            true,
            true,
            false
        );
        final XYPlot plot = result.getXYPlot();
        result.setBackgroundPaint(Color.white);

        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.white);
        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairVisible(true);

        final XYItemRenderer r = plot.getRenderer();
        // Shapes are styled only if the factory's renderer is a line-and-shape renderer; any other
        // renderer is left as it is.
        if (r instanceof XYLineAndShapeRenderer) {
            final XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) r;
            renderer.setBaseShapesVisible(true);
            renderer.setBaseShapesFilled(true);
            renderer.setDrawSeriesLineAsPath(true);
        }

        // The cast relies on createTimeSeriesChart giving the plot a date domain axis.
        final DateAxis axis = (DateAxis) plot.getDomainAxis();
        // Ticks show the time of day, so points seconds apart have their own labels.
        axis.setDateFormatOverride(new SimpleDateFormat("HH:mm:ss"));

        return result;
    }
    public void addValue(String timeLabel, Long timeInMilis, double value) {
        m_log.debug("addValue "+title+" ,"+timeLabel+","+timeInMilis+", "+value);
        if (collectionMap.get(timeLabel)==null) {
            // Periods are whole seconds in the default time zone.
            TimeSeries newTS = new TimeSeries(timeLabel, Second.class);
            collectionMap.put(timeLabel,newTS);
            dataset.addSeries(newTS);
        }
        // Values are bucketed to the second; a later value in the same second replaces the earlier
        // one for this label.
        collectionMap.get(timeLabel).addOrUpdate(new Second(new Date(timeInMilis)),value);

        final Runnable runnable = new Runnable() {
            public void run() {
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

    public void resetAll() {
        m_log.debug("resetAll");
        // Only the data points are removed. The series stay in the map and the chart, so their
        // labels remain in the legend and are reused by later addValue calls.
        for (String key :collectionMap.keySet()) {
            m_log.debug("clear "+key);
            collectionMap.get(key).clear();
        }
        final Runnable runnable = new Runnable() {
            public void run() {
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

    /**
     * Each call builds a new chart over the same shared dataset. The constructor calls it once.
     */
    public JPanel createPanel() {
        final JFreeChart chart = createChart(dataset);
        final ChartPanel panel = new ChartPanel(chart);
        panel.setFillZoomRectangle(true);
        panel.setMouseWheelEnabled(true);
        return panel;
    }


    public static void main(String[] args) throws InterruptedException {
      final PlotTimePanel demo = new PlotTimePanel("Time Series Chart Demo 1","hello" ,500,300);
      
      // Values are added before any frame exists. The one-second sleep puts each pair of values in
      // a new period.
      for (int i=0;i<10;i++) {
          demo.addValue("Hello World",System.currentTimeMillis(),Math.random());
          demo.addValue("Hello World2",System.currentTimeMillis(),Math.random());
          Thread.sleep(1000);
          System.out.print(".");
      }
      

      JFrame jFrame = new JFrame();
      jFrame.setContentPane(demo);

      jFrame.pack();
      jFrame.setVisible(true);
  }
    
}
