package com.ca.apm.agent.extension.mule4.esb.formatter;

import com.ca.apm.agent.extension.mule4.esb.MuleFlowNameClamp;
import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;

/**
 * Names the metrics of the ESB blame point tracers: fills {flowName} and {processName} in a
 * pattern such as Mule|Flow|{flowName}|Processes|{processName} from the invocation data, then
 * applies the flow and process clamps.
 */
public class MuleProcessNameFormatter implements INameFormatter {

    private static final String PROCESS_NAME = "{processName}";

    /**
     * The clamp is set up from the agent here, before the first name is formatted.
     */
    public MuleProcessNameFormatter(IAgent agent) {
        MuleFlowNameClamp.init(agent);
    }

    /**
     * A placeholder whose value is absent stays in the text literally.
     */
    public String INameFormatter_format(String originalText, InvocationData invocationData) {
        String displayText = originalText;
        // The cast on the next line assumes the tracers store the names as strings; any other type
        // throws ClassCastException.
        Object flowName = invocationData.get(MuleConstants.FLOW_NAME);
        if (flowName != null) {
            displayText = StringUtils.replace(displayText, MuleConstants.FLOW_NAME_PLACEHOLDER, (String) flowName);
        }
        // Example: Mule|Flow|{flowName}|Processes|{processName} with orders and Logger becomes
        // Mule|Flow|orders|Processes|Logger.
        Object processName = invocationData.get(MuleConstants.PROCESS_NAME);
        if (processName != null) {
            displayText = StringUtils.replace(displayText, PROCESS_NAME, (String) processName);
        }
        // Clamps see the finished name, so they judge real flow and process names rather than
        // placeholders; the flow clamp runs first.
        displayText = MuleFlowNameClamp.buildFlowNameClampValidation(displayText, invocationData);
        return MuleFlowNameClamp.buildFlowProcessClampValidation(displayText, invocationData);
    }
}
