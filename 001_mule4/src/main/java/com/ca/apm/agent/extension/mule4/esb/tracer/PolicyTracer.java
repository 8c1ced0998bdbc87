/*
 * Records the policy class name as the process name, then passes the invocation's second parameter
 * as the module flow processing template to MuleUtility.getFlowAndCorrelationInfo before the blame
 * point trace starts.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * PolicyTracer is used to track the time taken for Policy to complete it's
 * execution
 */
public class PolicyTracer extends BlamePointTracer {
	public PolicyTracer(IAgent agent, AttributeListing attributelisting, ProbeIdentification probeIdentification,
			Object obj) {
		super(agent, attributelisting, probeIdentification, obj);
	}

	@Override
	public void ITracer_startTrace(int i, InvocationData invocationData) {
		MuleUtility.getFlowAndCorrelationInfo(invocationData, getModuleFlowProcessingTemplate(invocationData));
		super.ITracer_startTrace(i, invocationData);
	}

	private Object getModuleFlowProcessingTemplate(InvocationData invocationData) {
		// Simple class name only: an instance of a.b.SomePolicy is stored as "SomePolicy".
		String processName = invocationData.getInvocationObject().getClass().getSimpleName();
		invocationData.put(MuleConstants.PROCESS_NAME, processName);

		// Returned as is with no null check, unlike ProcessTracer, which derives the template from
		// an event.
		return invocationData.getInvocationParameterAsObject(1);
	}
}
