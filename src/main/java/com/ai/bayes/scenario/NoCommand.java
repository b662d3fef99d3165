/*
 * Null-object command: every run builds a new result that reports failure, with no observed state,
 * no soft evidence and no raw data, and the command has no properties or states and nothing to
 * free.
 */
package com.ai.bayes.scenario;

import com.ai.util.resource.TestSessionContext;

import java.util.List;
import java.util.Map;

/**
 * Stands for a node that has no command: running it gives a failed result with no state.
 */
class NoCommand implements TestCommand {

    @Override
    public TestResult execute(TestSessionContext testSessionContext) {
        return new TestResult() {
            public boolean isSuccess() {
                return false;
            }

            public String getName() {
                // NoCommand.this reaches the enclosing command, so the result carries the
                // command's own name.
                return NoCommand.this.getName();
            }

            public String getObserverState() {
                return null;
            }

            public List<Map<String, Number>> getObserverStates() {
                return null;
            }

            public String getRawData() {
                return null;
            }
        };
    }

    @Override
    public String getName() {
        return "NoCommand";
    }

    @Override
    public Object getProperty(String key) {
        return null;
    }

    @Override
    public String[] getRuntimeProperties() {
        // Empty arrays rather than null, because TestCommand promises callers a non-null runtime
        // property list.
        return new String[0];
    }

    @Override
    public String[] getSupportedStates() {
        return new String[0];
    }

    @Override
    public void shutdown(TestSessionContext testSessionContext) {
    }
}
