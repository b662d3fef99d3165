/*
 * Plots a fixed set of time series whose names are given to the constructor, in a chart like
 * PlotTimePanel's but without logging or explicit repaints. The constructor builds a 500x270 chart
 * panel over an empty TimeSeriesCollection, then creates one TimeSeries per name and adds it to
 * that collection and to a name-keyed map. addValue writes a value at the second of its timestamp
 * into the named series. resetAll empties every series but keeps it. main fills two series for ten
 * seconds and then shows the panel in a frame.
 */
package com.ai.util.plot;

import java.awt.Color;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;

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
public class PlotTimeSeries extends JPanel {

    private String title;
    private String yLabel;

    
    /**
     * The chart created below listens to this collection, which is why series added after the
     * chart is built still appear.
     */
    TimeSeriesCollection dataset = new TimeSeriesCollection();

    
    private Map<String,TimeSeries> collectionMap = new ConcurrentHashMap<String,TimeSeries>();
    

    public PlotTimeSeries(final String title,final String yLabel,List<String> timeSeries) {

        // The theme is set globally on ChartFactory, so it also affects charts that other code
        // creates through ChartFactory.
        ChartFactory.setChartTheme(new StandardChartTheme("JFree/Shadow",true));
        this.title=title;
        this.yLabel=yLabel;




        final JPanel content = createPanel();
        // The chart size is fixed here and is not taken from the caller.
        content.setPreferredSize(new Dimension(500, 270));
        add(content);

        // and add collectionMap:
        for (String timeSeriesName:timeSeries) {
            // Periods are whole seconds in the default time zone.
            collectionMap.put(timeSeriesName,new TimeSeries(timeSeriesName, Second.class));
            dataset.addSeries(collectionMap.get(timeSeriesName));
        }


    }

    private JFreeChart createChart(final XYDataset dataset) {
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
        // Filled shapes are drawn only when the factory's renderer is a line-and-shape renderer.
        if (r instanceof XYLineAndShapeRenderer) {
            final XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) r;
            renderer.setBaseShapesVisible(true);
            renderer.setBaseShapesFilled(true);
            renderer.setDrawSeriesLineAsPath(true);
        }

        // The cast relies on createTimeSeriesChart creating a date domain axis.
        final DateAxis axis = (DateAxis) plot.getDomainAxis();
        // Tick labels show the time of day.
        axis.setDateFormatOverride(new SimpleDateFormat("HH:mm:ss"));

        return result;
    }
    public void addValue(String timeLabel, Long timeInMilis, double value) {
        // Throws a NullPointerException for a label not passed to the constructor; a later value
        // in the same second replaces the earlier one.
        collectionMap.get(timeLabel).addOrUpdate(new Second(new Date(timeInMilis)),value);
    }

    public void resetAll() {
        // Only data points are removed. Each series stays in the map and the chart, so later
        // addValue calls for the same names still work.
        for (String key :collectionMap.keySet()) {
            collectionMap.get(key).clear();
        }
    }

    /**
     * Each call builds another chart over the same shared dataset. The constructor calls it once.
     */
    public JPanel createPanel() {
        final JFreeChart chart = createChart(dataset);
        final ChartPanel panel = new ChartPanel(chart);
        panel.setFillZoomRectangle(true);
        panel.setMouseWheelEnabled(true);
        return panel;
    }


    public static void main(String[] args) throws InterruptedException {
      // The raw list is passed where a List<String> is expected; it holds only strings.
      ArrayList list = new ArrayList();
      list.add("Hello World");
      list.add("Hello World2");
      final PlotTimeSeries demo = new PlotTimeSeries("Time Series Chart Demo 1","hello" ,list);
      
      // The one-second sleep places each pair of values in a new period, so no value overwrites an
      // earlier one.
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
