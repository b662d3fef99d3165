/*
 * Holds the JSON key strings used when reading and writing scenarios, networks and REST answers,
 * so code refers to Constants.name and not to the literal "name". RemoteScenarioStatus uses name,
 * status, nodes and state to read a scenario answer. The value of each constant is spelled exactly
 * like its field, so renaming a field without its value keeps the wire format.
 */
package com.ai.util.resource;

/**
 * JSON keys shared by the scenario, network and REST formats; each value is its own name.
 */
public class Constants
{
    public static final String action = "action";
    public static final String actionProperties = "actionProperties";
    /**
     * Same spelling as the Config key "allInParallel", as with alwaysOn, cron and
     * pollingFixedRate.
     */
    public static final String allInParallel = "allInParallel";
    public static final String alwaysOn = "alwaysOn";
    public static final String commands = "commands";
    public static final String condition = "condition";
    public static final String cron = "cron";
    public static final String description = "description";
    public static final String frequency = "frequency";
    public static final String function = "function";
    public static final String mode = "mode";
    public static final String name = "name";
    public static final String network = "network";
    public static final String node = "node";
    /**
     * The key of a scenario's node array; each element carries name, state and an observed flag.
     */
    public static final String nodes = "nodes";
    public static final String operator = "operator";
    public static final String pollingFixedRate = "pollingFixedRate";
    public static final String position = "position";
    public static final String posterior = "posterior";
    public static final String priors = "priors";
    public static final String probability = "probability";
    public static final String properties = "properties";
    public static final String rawData = "rawData";
    public static final String resource = "resource";
    public static final String result = "result";
    public static final String sensor = "sensor";
    public static final String sensorProperties = "sensorProperties";
    public static final String start = "start";
    public static final String state = "state";
    public static final String states = "states";
    /**
     * Its text is turned into a ScenarioStatus by ScenarioStatus.getStatus.
     */
    public static final String status = "status";
    public static final String stopState = "stopState";
    public static final String target = "target";
    public static final String threshold = "threshold";
    public static final String time = "time";
    public static final String type = "type";
}
