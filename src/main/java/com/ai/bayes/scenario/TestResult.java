package com.ai.bayes.scenario;

import java.util.List;
import java.util.Map;

/**
 * The outcome of a test: success, the observed state (or weighted states) and the raw data.
 */
public interface TestResult {
    boolean isSuccess();

    /**
     * The node name or the command name, depending on the producer.
     */
    String getName();

    /** The observed state; may be null. */
    String getObserverState();

    /** Soft evidence, one map of state to weight per entry; when not null it wins over the single state. */
    List<Map<String, Number>> getObserverStates();

    /** JSON object text, or null. */
    String getRawData();
}
