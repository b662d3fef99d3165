/*
 * Test action that records each firing in the static FIRED list and always reports success; tests
 * clear FIRED first and inspect it afterwards.
 */
package com.ai.bayes.plugins.test;

import com.ai.bayes.plugins.BNActionPlugin;
import com.ai.bayes.scenario.ActionResult;
import com.ai.util.resource.TestSessionContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test action "RecordingAction": each run adds the context's ACTION_NODE (else NODE_NAME) to FIRED
 * and succeeds, with the NODE_TRIGGERED_STATE as its state.
 */
public class RecordingAction extends BNActionPlugin {
    /**
     * Copy-on-write, so scenario threads can add to it while a test thread reads.
     */
    public static final List<String> FIRED = new CopyOnWriteArrayList<String>();

    @Override
    public String getName() {
        return "RecordingAction";
    }

    @Override
    public String[] getRequiredProperties() {
        return new String[0];
    }

    @Override
    public String getDescription() {
        return "records that it fired";
    }

    @Override
    public ActionResult action(TestSessionContext context) {
        // NODE_NAME is passed as the fallback for ACTION_NODE; a null context adds the text
        // "null".
        Object node = context == null ? null : context.getAttribute("ACTION_NODE", context.getAttribute("NODE_NAME"));
        FIRED.add(String.valueOf(node));
        // String.valueOf turns a missing attribute into the text "null", but a null context gives
        // a null state.
        final String state = context == null ? null : String.valueOf(context.getAttribute("NODE_TRIGGERED_STATE"));
        return new ActionResult() {
            public boolean isSuccess() {
                return true;
            }

            public String getObserverState() {
                return state;
            }
        };
    }
}
