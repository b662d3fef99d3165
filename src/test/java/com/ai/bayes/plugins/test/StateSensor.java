/*
 * Test sensor whose result is just a state string, taken from the context or from its own
 * properties. It records each run in RUNS so that tests can check which nodes ran and in what
 * order.
 */
package com.ai.bayes.plugins.test;

import com.ai.bayes.plugins.BNSensorPlugin;
import com.ai.bayes.scenario.TestResult;
import com.ai.util.resource.TestSessionContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test sensor "StateSensor": observes the runtime datum "state" when one was injected, else its
 * "state" property; without either the result fails. Each run adds its NODE_NAME to RUNS.
 */
public class StateSensor extends BNSensorPlugin {
    /**
     * Shared by all instances and threads, so it is a copy-on-write list; tests clear it before
     * each run.
     */
    public static final List<String> RUNS = new CopyOnWriteArrayList<String>();

    @Override
    public String getName() {
        return "StateSensor";
    }

    @Override
    public String[] getRequiredProperties() {
        return new String[]{"state"};
    }

    @Override
    public String getDescription() {
        return "gives the state set in its properties or injected at run time";
    }

    @Override
    public String[] getSupportedStates() {
        return null;
    }

    @Override
    public String[] getRuntimeProperties() {
        // Declaring state as a runtime property lets data injected under that key reach this
        // sensor.
        return new String[]{"state"};
    }

    @Override
    public TestResult execute(TestSessionContext context) {
        // Runtime data wins over the property; with a null context only the property is used.
        Object value = context == null ? null : context.getAttribute("state");
        if (value == null) {
            value = getProperty("state");
        }
        // A null context is recorded as an empty string.
        RUNS.add(context == null ? "" : String.valueOf(context.getAttribute("NODE_NAME")));
        final String state = value == null ? null : value.toString();
        return new TestResult() {
            public boolean isSuccess() {
                return state != null;
            }

            public String getName() {
                return "StateSensor";
            }

            public String getObserverState() {
                return state;
            }

            public List<Map<String, Number>> getObserverStates() {
                return null;
            }

            public String getRawData() {
                // Raw data is the state as a one-key JSON object, for example {"state":"NOK"}, and
                // null without a state.
                return state == null ? null : "{\"state\":\"" + state + "\"}";
            }
        };
    }
}
