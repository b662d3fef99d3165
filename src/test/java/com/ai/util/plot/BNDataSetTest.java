package com.ai.util.plot;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.jfree.data.xy.XYZDataset;
import org.junit.Test;

/**
 * The heat map data of the result plot.
 */
public class BNDataSetTest {

	@Test
	public void pointIsTimeNodeIndexAndOneBasedStateIndex() {
		// Light is index 1 of the node list, so its points get Y = 1.
		BNDataSet data = new BNDataSet(Arrays.asList("Power", "Light"), Arrays.asList("OK", "NOK", "ON"), 100);
		data.setValue(7, "Light", "NOK");
		// A second state for the same time and node replaces the first, which is why only one item
		// remains.
		data.setValue(7, "Light", "ON");
		XYZDataset dataset = data.getDataset();
		assertEquals(1, dataset.getItemCount(0));
		assertEquals(7, dataset.getXValue(0, 0), 0);
		assertEquals(1, dataset.getYValue(0, 0), 0);
		// ON is state index 2, stored one-based as 3.
		assertEquals(3, dataset.getZValue(0, 0), 0);
		assertEquals("NOK", data.getMapOfStatesColours().get(1).snd);
		// The series is emptied but still present, so series 0 can still be queried.
		data.buildEmptyDataSet();
		assertEquals(0, data.getDataset().getItemCount(0));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownStateIsRefused() {
		new BNDataSet(Arrays.asList("Power"), Arrays.asList("OK"), 100).setValue(1, "Power", "BROKEN");
	}

	/** The editor starts with a plot of no nodes and no states. */
	@Test
	public void emptyPlotIsBuilt() {
		new BNPlotPanel("Result", new ArrayList<String>(), new ArrayList<String>(), 100, 700, 300).resetData();
	}

	/** Raw data plot: a second value of one label within the same second replaces the first. */
	@Test
	public void valueInTheSameSecondReplacesTheEarlierOne() {
		PlotTimePanel panel = new PlotTimePanel("Power", "raw data", 100, 100);
		panel.addValue("voltage", 5000L, 1);
		// 5000 ms and 5400 ms fall in the same second, so this value replaces the first.
		panel.addValue("voltage", 5400L, 2);
		assertEquals(1, panel.dataset.getSeries(0).getItemCount());
		assertEquals(2, panel.dataset.getSeries(0).getValue(0).doubleValue(), 0);
	}
}
