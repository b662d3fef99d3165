package com.ai.bayes.model;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Target Device, stop state OK. Score = max_s P(Device=OK, n=s) / cost(n):
 * no evidence: Light .7062*.9/.5 = 1.271, Cable (.684+.004)/1 = .688, Power (.684+.018)/2 = .351.
 * Light=OFF (P(OFF)=.30566): Cable .688*.1/.30566 = .225, Power .702*.1/.30566/2 = .115.
 */
public class PrioritySortingStrategyTest {

	@Test
	public void troubleshootingOrderHonoursSkipMarksAndKeepsEvidence() throws Exception {
		BayesianNetwork bn = BayesianNetwork.loadFromURL(getClass().getResource("/diag.bif"));
		SortingStrategy s = new PrioritySortingStrategy("Device", new Condition(0.9, 0, "OK"));
		// The order follows the scores 1.271, .688 and .351 in the class comment.
		assertEquals(Arrays.asList("Light", "Cable", "Power"), s.getNextActions(bn));

		bn.setObservation("Light", "OFF");
		// Light is observed now and drops out. Cable at .225 stays ahead of Power at .115.
		assertEquals(Arrays.asList("Cable", "Power"), s.getNextActions(bn));
		// the trial observations of the comparator leave the evidence as it was
		assertEquals("OFF", bn.getGraph().getNode("Light").getContents().getVariable().getObservedCategory());
		assertFalse(bn.isNodeObserved("Cable"));
		assertEquals(0.231041, bn.queryProbabilityValue("Device", "OK"), 1e-6);

		// Skipped nodes leave the order, so once every node is observed or skipped nothing
		// remains.
		bn.setSkipped("Cable");
		assertEquals("Power", s.getNextAction(bn));
		bn.setSkipped("Power");
		assertFalse(s.hasNextAction(bn));
		assertNull(s.getNextAction(bn));
		assertTrue(s.getNextActions(bn).isEmpty());
	}
}
