/*
 * Shared constants for the Mule 4 tracers: metric names and separators, clamp property keys with
 * their defaults, and the keys under which values are stored in invocation data or injected into
 * the message process template.
 */
package com.ca.apm.agent.extension.mule4.esb.util;

import com.dorratra.util.feedback.Module;

public class MuleConstants {

    public static final String CONCURRENT_INVOCATIONS = "Concurrent Invocations";
    public static final String RESPONSES_PER_INTERVAL = "Responses Per Interval";
    public static final String AVERAGE_RESPONSE_TIME_MS = "Average Response Time (ms)";
    public static final String METRIC_SEPARATOR = ":";
    public static final String RESOURCE_SEPARATOR = "|";
    /**
     * Escaped for regex use, since a bare "|" in String.split matches the empty string;
     * "Mule|Flow|orders".split(METRIC_SPLITTER) gives Mule, Flow and orders.
     */
    public static final String METRIC_SPLITTER = "\\|";
    public static final String FLOWNAME_CLAMP_HOTPROPERTY_KEY = "introscope.agent.flowName.clamp";
    public static final String PROCESSES_CLAMP_HOTPROPERTY_KEY = "introscope.agent.processes.clamp";
    /**
     * Default values paired with the two clamp keys above.
     */
    public static final int FLOWNAME_CLAMP_HOTPROPERTY_KEY_DEFAULT_VAL = 10;
    public static final int PROCESSES_CLAMP_HOTPROPERTY_KEY_DEFAULT_VAL = 10;
    public static final String ERRORS_PER_INTERVAL = "Errors Per Interval";
    public static final String ACTUAL_PATH = "Actual Path";
    public static final String DEFAULT_FLOW_NAME = "Default";
    public static final String DEFAULT_FLOWPROCESSOR_NAME = "Default";
    public static final Module MODULE = new Module("Mule4");
    public static final String UNKNOWN = "Unknown";
    public static final String PARAMETERS_PROCESSOR = "policy.source.parametersProcessor";
    public static final String VALUE = "value";
    /**
     * FlowStartTracer injects the ContextObject under this name and the correlation id under
     * FLOW_CORRELATIONID.
     */
    public static final String FLOW_CONTEXT_OBJECT = "__CA_FlowContextObject";
    public static final String FLOW_NAME = "flowName";
    public static final String PROCESS_NAME = "processName";
    public static final String FLOW_CORRELATIONID = "__CA_CorID";
    public static final String FLOW_NAME_PLACEHOLDER = "{flowName}";
    public static final String BACKEND_PATH = "BACKEND_PATH";
    public static final String FRONTEND_PATH = "FRONTEND_PATH";
    public static final String BACKEND_PATHS = "BACKEND_PATHS";

    /**
     * Private so the class cannot be instantiated from outside.
     */
    private MuleConstants() {
    }
}
