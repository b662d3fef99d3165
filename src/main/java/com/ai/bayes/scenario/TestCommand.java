package com.ai.bayes.scenario;

import com.ai.util.resource.TestSessionContext;

/**
 * A test run on a node: its result gives the node's observed state.
 */
public interface TestCommand {
    /**
     * Runs the test once in the given session; the result's state is the node's observation.
     */
    TestResult execute(TestSessionContext testSessionContext);

    String getName();

    /** A configuration property of the command, e.g. "polling_frequency" in seconds; null if unset. */
    Object getProperty(String key);

    /** The names of the properties that may be injected at run time; never null. */
    String[] getRuntimeProperties();

    /**
     * The states the command may report; NoCommand reports none.
     */
    String[] getSupportedStates();

    /** Frees the command's resources when its scenario shuts down. */
    void shutdown(TestSessionContext testSessionContext);
}
