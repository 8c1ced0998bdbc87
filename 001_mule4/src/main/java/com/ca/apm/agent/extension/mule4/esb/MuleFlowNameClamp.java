/*
 * Caps how many distinct flow names, and how many process names per flow, appear in metric paths.
 * init stores the agent, takes a shared counter and registers two hot configuration properties
 * whose set callbacks update the clamp values; it must run before the build methods, which use
 * that counter and those values. Each build method splits a metric path and checks the name
 * against a static map of names already admitted. It then either admits the name or swaps it for a
 * default name, recording the unclamped path in the invocation data. A negative clamp value turns
 * that clamp off.
 */
package com.ca.apm.agent.extension.mule4.esb;

import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MuleFlowNameClamp {

    /**
     * Admitted flow names; only the keys matter and the values are empty strings. Nothing here
     * removes a name, so an admitted name stays admitted.
     */
    private static final ConcurrentMap<String, String> flowNames = new ConcurrentHashMap<>();
    /**
     * Admitted process keys of the form flow|Processes|process, used both as a set and, by their
     * first segment, to count processes per flow.
     */
    private static final ConcurrentMap<String, String> flowProcessNames = new ConcurrentHashMap<>();
    private static IAgent fAgent;
    /**
     * Guards the one-time counter lookup and property registration in init.
     */
    private static boolean initialized = false;
    private static int flowNameClampValue;
    private static int flowProcessNameClampValue;
    private static IGuaranteedCounter fFlowCounter;

    private MuleFlowNameClamp() {
    }

    private static void setFlowNameClampValue(int v) {
        flowNameClampValue = v;
        MuleUtility.logDebug("Mulesoft flow clamp value set at: " + v);
    }

    private static void setProcessClampValue(int v) {
        flowProcessNameClampValue = v;
        MuleUtility.logDebug("Mulesoft process clamp value set at: " + v);
    }

    // feed the Agent object
    public static void init(IAgent agent) {
        // Replaced on every call, while the counter and properties are set up only on the first
        // call.
        fAgent = agent;
        if (!initialized) {
            fFlowCounter = agent.IAgent_getGuaranteedCounter();
            initialize();
            initialized = true;
        }
    }

    private static void initialize() {
        ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();

        // Metric clamp property handle for Processes and FlowNames
        IntegerConfigurationProperty flowNameClampProperty = new IntegerConfigurationProperty(
                MuleConstants.FLOWNAME_CLAMP_HOTPROPERTY_KEY,
                MuleConstants.FLOWNAME_CLAMP_HOTPROPERTY_KEY_DEFAULT_VAL,
                "Metric clamp for number of flows for Mulesoft",
                "",
                true,
                true,
                fAgent.IAgent_getModuleFeedback(),
                MuleConstants.MODULE,
                fAgent.IAgent_getStringLocalizer()) {

            public void set(Object newFlowClampValue) {
                // Routes a new value of the flow clamp property to its setter; the cast requires
                // the value to be an Integer.
                setFlowNameClampValue((Integer) newFlowClampValue);
            }

        };
        IntegerConfigurationProperty flowProcessClampProperty = new IntegerConfigurationProperty(
                MuleConstants.PROCESSES_CLAMP_HOTPROPERTY_KEY,
                MuleConstants.PROCESSES_CLAMP_HOTPROPERTY_KEY_DEFAULT_VAL,
                "Metric clamp for number of processes for Mulesoft",
                "",
                true,
                true,
                fAgent.IAgent_getModuleFeedback(),
                MuleConstants.MODULE,
                fAgent.IAgent_getStringLocalizer()) {
            public void set(Object newProcessClampValue) {
                setProcessClampValue((Integer) newProcessClampValue);
            }
        };

        // Both properties are handed to the agent's configuration manager obtained above.
        configManager.add(flowNameClampProperty, true);
        configManager.add(flowProcessClampProperty, true);
    }

    public static String buildFlowNameClampValidation(String flowMetric, InvocationData data) {
        String[] pathElements;
        String flowName;
        // Element 2 of the split path is taken as the flow name, so the metric needs at least
        // three segments.
        pathElements = flowMetric.split(MuleConstants.METRIC_SPLITTER);
        flowName = pathElements[2];
        // A name already admitted is returned unchanged without drawing from the counter.
        if (flowNames.containsKey(flowName)) {
            return flowMetric;
        }
        if (flowNameClampingRequired()) {
            // ACTUAL_PATH is written only when absent, so if both the flow clamp and the process
            // clamp fire, the stored path is the first one seen, before any element was replaced.
            if (data.get(MuleConstants.ACTUAL_PATH) == null)
                data.put(MuleConstants.ACTUAL_PATH, flowMetric);
            return replaceNthElement(flowMetric, 2, MuleConstants.DEFAULT_FLOW_NAME);
        } else {
            // A name that another thread added meanwhile gives back the number it drew.
            if (flowNames.putIfAbsent(flowName, "") != null && flowNameClampValue >= 0) {
                fFlowCounter.prev();
            }
            return flowMetric;
        }
    }

    public static String buildFlowProcessClampValidation(String flowMetric, InvocationData data) {
        String[] pathElements = flowMetric.split(MuleConstants.METRIC_SPLITTER);
        // Paths with fewer than five segments carry no process name and pass through unchanged.
        if (pathElements.length < 5)
            return flowMetric;
        String processName = pathElements[4];
        String flowName = pathElements[2];
        // Keying by flow as well as by process lets the same process name count separately under
        // each flow.
        String flowProcessName = flowName + "|Processes|" + processName;
        if (flowProcessNames.containsKey(flowProcessName)) {
            return flowMetric;
        } else if (flowProcessNameClampingRequired(flowName)) {
            if (data.get(MuleConstants.ACTUAL_PATH) == null)
                data.put(MuleConstants.ACTUAL_PATH, flowMetric);
            return replaceNthElement(flowMetric, 4, MuleConstants.DEFAULT_FLOWPROCESSOR_NAME);
        } else {
            // Unlike the flow clamp, no counter is drawn here; admitting a process only records
            // its key.
            flowProcessNames.putIfAbsent(flowProcessName, "");
            return flowMetric;
        }
    }

    private static boolean flowProcessNameClampingRequired(String flowName) {
        if (flowProcessNameClampValue >= 0) {
            int operationCount = 0;
            // Counts admitted keys whose first segment equals the flow name, ignoring case, by
            // scanning the whole map on each call. Example: with a clamp of 3 and three processes
            // already stored for a flow, a fourth new process makes this return true.
            for(Map.Entry<String, String> entry : flowProcessNames.entrySet()){
                if (entry.getKey().split(MuleConstants.METRIC_SPLITTER)[0].equalsIgnoreCase(flowName)){
                    operationCount++;
                }
            }
            if (operationCount >= flowProcessNameClampValue) {
                // Logged on every clamped call, not only the first.
                MuleUtility.logWarn("Processes clamp of  "
                        + flowProcessNameClampValue
                        + " reached, metrics for new queues will not be created."
                        + " All new queues will be reported under default node."
                        + " If you wish to increase the clamp value, change the property -"
                        + MuleConstants.PROCESSES_CLAMP_HOTPROPERTY_KEY);
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a number from the shared counter for every new flow name. If the number equals the
     * clamp value the name is clamped and the warning is logged once. Beyond that the counter is
     * moved back, so it stays at clamp+1. Example: with a clamp of 10, draws 0 through 9 admit
     * names and 10 onwards clamp them.
     */
    private static boolean flowNameClampingRequired() {
        if (flowNameClampValue >= 0) {
            int operationCount = fFlowCounter.next();
            if (operationCount >= flowNameClampValue) {
                if (operationCount == flowNameClampValue) {
                    MuleUtility.logWarn("FlowName metric clamp of "
                            + flowNameClampValue
                            + " reached, metrics for new queues will not be created."
                            + " All new queues will be reported under default node."
                            + " If you wish to increase the clamp value, change the property -"
                            + MuleConstants.FLOWNAME_CLAMP_HOTPROPERTY_KEY);
                    return true;
                } else {
                    fFlowCounter.prev();
                    return true;
                }
            }
        }
        return false;
    }

    private static String replaceNthElement(String metric, int pos, String defaultValue) {
        // Replaces the segment at pos and rebuilds the path with a '|' between segments; if pos is
        // past the last segment, the path is rebuilt with nothing replaced. Example: segments A,
        // B, C with pos 1 and default D give A|D|C.
        String[] components = metric.split(MuleConstants.METRIC_SPLITTER);
        StringBuilder response = new StringBuilder();
        if ((components.length - 1) >= pos) {
            components[pos] = defaultValue;
        }
        for (int i = 0; i < components.length - 1; i++) {
            response.append(components[i]).append("|");
        }
        response.append(components[components.length - 1]);
        return response.toString();
    }
}
