/*
 * Tracks a Mule processor as a blame point. Before the base trace starts, it stores the invoked
 * object's simple class name as the process name and takes the event from the first invocation
 * parameter. It then derives the module flow processing template from that event and passes it to
 * MuleUtility.getFlowAndCorrelationInfo.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

public class ProcessTracer extends BlamePointTracer {
	public ProcessTracer(IAgent agent, AttributeListing attributelisting, ProbeIdentification probeIdentification,
			Object obj) {
		super(agent, attributelisting, probeIdentification, obj);
	}

	@Override
	public void ITracer_startTrace(int i, InvocationData invocationData) {
		MuleUtility.getFlowAndCorrelationInfo(invocationData, getModuleFlowProcessingTemplate(invocationData));
		super.ITracer_startTrace(i, invocationData);
	}

	private Object getModuleFlowProcessingTemplate(InvocationData invocationData) {
		String processName = invocationData.getInvocationObject().getClass().getSimpleName();
		invocationData.put(MuleConstants.PROCESS_NAME, processName);
		Object event = invocationData.getInvocationParameterAsObject(0);
		// A null event is logged and yields a null template, which is still passed on; the process
		// name has already been stored.
		if (event == null) {
			MuleUtility.logDebug("Event is null for tracer");
			return null;
		}

		return MuleUtility.getModuleFlowProcessingTemplateFromEvent(event);
	}
}
