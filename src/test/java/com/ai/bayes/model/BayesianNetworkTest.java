/*
 * Checks BayesianNetwork inference on diag.bif against the hand-worked posteriors above. It covers
 * queries without evidence, hard and soft evidence, Condition checks, a JSON round trip that
 * carries plug-in properties, and two rejected inputs. setUp reloads the network before every
 * test, so evidence and properties added in one test never reach another. Several tests build a
 * second BayesianNetwork on the same graph and expect it to see and clear the same evidence.
 */
package com.ai.bayes.model;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * Posteriors of diag.bif, worked out by hand:
 * P(Device=OK) = .9*.8*.95 + .9*.2*.1 + .1*.8*.05 + .1*.2*.01 = .684+.018+.004+.0002 = .7062
 * P(Light=ON)  = .7062*.9 + .2938*.2 = .69434
 * Light=OFF: P(OFF) = .7062*.1 + .2938*.8 = .30566; P(Device=OK|OFF) = .07062/.30566 = .231041
 *   P(Power=OK,Device=OK) = .702, P(Power=OK,Device=NOK) = .198
 *   P(Power=OK|OFF) = (.702*.1 + .198*.8)/.30566 = .2286/.30566 = .747890
 * Soft Light evidence ON:1, OFF:3: P(Device=OK) = .7062*(.9+.3) / (.7062*1.2 + .2938*(.2+2.4))
 *   = .84744/1.61132 = .525929
 */
public class BayesianNetworkTest {

	/**
	 * Tolerance for the hand-worked posteriors, which the class comment gives to six decimals.
	 */
	private static final double EPS = 1e-6;
	private BayesianNetwork bn;

	@Before
	public void setUp() throws Exception {
		// Reads the classpath resource; a null URL raises IOException instead, as nullUrlFails
		// expects.
		bn = BayesianNetwork.loadFromURL(getClass().getResource("/diag.bif"));
	}

	@Test
	public void posteriorsWithoutEvidence() {
		assertEquals(0.7062, bn.queryProbabilityValue("Device", "OK"), EPS);
		assertEquals(0.69434, bn.queryProbabilityValue("Light", "ON"), EPS);
		// The state with the highest posterior wins: ON at .69434 beats OFF at .30566.
		Pair<String, Double> best = bn.getMostLikelyStateAndProbability("Light");
		assertEquals("ON", best.fst);
		assertEquals(0.69434, best.snd, EPS);
		// An unknown node name and a null one both give null rather than an exception.
		assertNull(bn.getMostLikelyStateAndProbability("Nowhere"));
		assertNull(bn.getMostLikelyState(null));
		// default OK states are the ones named "OK"; OkStates overrides them
		assertEquals(0.7062, bn.getCumulativeOKValue("Device"), EPS);
		// OkStates is a JSON list in a "key = value" property; with it Light's cumulative OK value
		// is P(ON) = .69434.
		BayesPropertiesUtil.addProperty(bn, "Light", "OkStates = [\"ON\"]");
		assertEquals(0.69434, bn.getCumulativeOKValue("Light"), EPS);
	}

	@Test
	public void hardEvidenceIsWrittenToTheGraph() {
		// Hard evidence on the child moves its ancestors: P(Device=OK) drops from .7062 to .231041
		// and P(Power=OK) from .9 to .747890.
		bn.setObservation("Light", "OFF");
		assertEquals(0.231041, bn.queryProbabilityValue("Device", "OK"), EPS);
		assertEquals(0.747890, bn.queryProbabilityValue("Power", "OK"), EPS);
		// The observed node infers its own state, and Device infers NOK because P(Device=OK) is
		// only .231041.
		assertEquals("OFF", bn.getInferredState("Light"));
		assertEquals("NOK", bn.getInferredState("Device"));

		// the editor rebuilds the network from the same graph and must see the evidence
		BayesianNetwork rebuilt = new BayesianNetwork(bn.getGraph());
		// The rebuilt network shares the graph rather than copying it, so clearing evidence
		// through it clears it for bn too.
		assertSame(bn.getGraph(), rebuilt.getGraph());
		assertTrue(rebuilt.isNodeObserved("Light"));
		assertEquals(0.231041, rebuilt.queryProbabilityValue("Device", "OK"), EPS);

		// A null state removes the observation.
		rebuilt.setObservation("Light", null);
		assertFalse(bn.isNodeObserved("Light"));
		assertEquals(0.7062, bn.queryProbabilityValue("Device", "OK"), EPS);
	}

	@Test
	public void softEvidence() {
		// Soft evidence is one single-entry map per state holding its likelihood weight, here ON 1
		// and OFF 3, which gives .525929 for Device=OK.
		List<Map<String, Number>> states = Arrays.<Map<String, Number>>asList(
				Collections.<String, Number>singletonMap("ON", 1), Collections.<String, Number>singletonMap("OFF", 3));
		bn.setObservations("Light", states);
		assertEquals(0.525929, bn.queryProbabilityValue("Device", "OK"), EPS);
		// A network rebuilt on the graph reaches the same posterior, so soft evidence is kept in
		// the graph as well.
		assertEquals(0.525929, new BayesianNetwork(bn.getGraph()).queryProbabilityValue("Device", "OK"), EPS);
		assertTrue(bn.isNodeDefined("Light"));

		// Removing the soft evidence restores the prior .7062.
		bn.resetObservation("Light");
		assertEquals(0.7062, bn.queryProbabilityValue("Device", "OK"), EPS);
	}

	@Test
	public void conditionOnTargetPosterior() {
		// Going by these three assertions, operator 0 means at least, 1 means at most, and an
		// operator such as 7 is never met.
		assertFalse(new Condition(0.9, 0, "OK").isMet(bn, "Device"));    // .7062 >= .9
		bn.setObservation("Light", "OFF");
		assertTrue(new Condition(0.5, 1, "OK").isMet(bn, "Device"));     // .231 <= .5
		assertFalse(new Condition(0.5, 7, "OK").isMet(bn, "Device"));    // unknown operator
	}

	@Test
	public void jsonRoundTripKeepsTablesAndProperties() throws Exception {
		Properties p = new Properties();
		p.setProperty("host", "10.0.0.1");
		BayesPropertiesUtil.addSensorPlugin(bn, "Power", "ping", p);
		BayesPropertiesUtil.addActionPlugin(bn, "Cable", "replug", new Properties(), new String[] {"NOK"});

		// The round trip through toJSONString and load must keep plug-in properties, cost, the
		// explanatory flag and the tables, checked by posteriors with and without evidence.
		BayesianNetwork copy = BayesianNetwork.load(bn.toJSONString());
		// Only Power has a sensor, so it is the only node with tests; Cable's action does not
		// count.
		assertEquals(Arrays.asList("Power"), copy.getAllNodesWithTests());
		assertEquals("ping", BayesPropertiesUtil.getSensorName(copy, "Power", "sensor"));
		assertEquals("replug", BayesPropertiesUtil.getSensorName(copy, "Cable", "action"));
		// Power's cost of 2 comes from diag.bif and survives the round trip.
		assertEquals(2.0, copy.getCost("Power"), EPS);
		assertTrue(copy.isExplanatory("Device"));
		assertEquals(0.7062, copy.queryProbabilityValue("Device", "OK"), EPS);
		copy.setObservation("Light", "OFF");
		assertEquals(0.747890, copy.queryProbabilityValue("Power", "OK"), EPS);
	}

	@Test(expected = IllegalArgumentException.class)
	public void sensorForUnknownNodeIsRejected() {
		// A plug-in for a node that is not in the network throws IllegalArgumentException.
		BayesPropertiesUtil.addSensorPlugin(bn, "Nowhere", "ping", new Properties());
	}

	@Test(expected = IOException.class)
	public void nullUrlFails() throws Exception {
		BayesianNetwork.loadFromURL(null);
	}
}
