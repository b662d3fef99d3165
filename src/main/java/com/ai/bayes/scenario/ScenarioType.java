/*
 * Lists the four scenario kinds, each with a display label returned by toString, and looks up a
 * constant by name.
 */
package com.ai.bayes.scenario;

import java.lang.reflect.Field;

public enum ScenarioType {
    DIAGNOSIS("Diagnosis"),
    TROUBLESHOOTING("Troubleshooting"),
    SCHEDULED("Scheduled"),
    SNAPSHOT("Snapshot");

    private ScenarioType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }

    public static ScenarioType getScenarioType(String type) {
        // try direct match
        Field[] flds  = ScenarioType.class.getDeclaredFields();
        for (Field field : flds)
        {
            // getDeclaredFields also returns the private type field, which this filter skips.
            if (field.isEnumConstant())
            {
                // Matches the constant's name ignoring case, not its label: "snapshot" gives
                // SNAPSHOT. A null or unknown name falls through to the exception below.
                if (field.getName().equalsIgnoreCase(type)) {
                    try {
                        return (ScenarioType)field.get(ScenarioType.class);
                    }
                    catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new RuntimeException("Scenario type " + type + " not defined");
    }

    private String type = "invalid";
}
