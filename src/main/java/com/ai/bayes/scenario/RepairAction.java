package com.ai.bayes.scenario;

import com.ai.util.resource.TestSessionContext;

/**
 * An action run when a node reaches one of its triggering states.
 */
public interface RepairAction {
    String getName();

    /** Never returns null. */
    ActionResult action(TestSessionContext testSessionContext);
}
