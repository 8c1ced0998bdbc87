/*
 * Starts per-flow performance tracking when a Mule message process template runs. startTrace
 * records the wall-clock start and reads the template and context from the first two invocation
 * parameters. It extracts the flow name and builds one clamped metric path from "Mule|Flow|" plus
 * that name. It then injects a ContextObject holding the start time, path and name into the
 * template, increments the concurrency counter for that path, and injects the current correlation
 * id, so later code handling the same template can read them back.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.esb.MuleFlowNameClamp;
import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

/**
 * FlowStartTracer is used to start calculating the performance metrics for the
 * mule flow
 */
public class FlowStartTracer extends ASingleInstanceTracerFactory {

	/**
	 * Agent feedback channel, used only for the two null-parameter debug messages; reflection
	 * failures go through MuleUtility.logDebug instead.
	 */
	private IModuleFeedbackChannel fModuleFeedback;

	public FlowStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification,
			Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
		fModuleFeedback = agent.IAgent_getModuleFeedback();
		// Set up in the constructor so the clamp is ready before any startTrace call builds a path
		// with it.
		MuleFlowNameClamp.init(agent);
	}

	public void ITracer_startTrace(int j, InvocationData invocationData) {
		// Stored before any null check or reflection work, so the start time reflects entry into
		// the traced method; it is read back below.
		invocationData.storeWallClockStartTime();

		Object messageProcessTemplate = invocationData.getInvocationParameterAsObject(0);
		Object messageProcessContext = invocationData.getInvocationParameterAsObject(1);

		// Either missing parameter ends the call with nothing injected and no counter change.
		if (messageProcessContext == null) {
			if (fModuleFeedback.isDebugEnabled()) {
				fModuleFeedback.debug(MuleConstants.MODULE,
						"messageProcessContext found as null when trying to get startInformation");
			}
			return;
		}

		if (messageProcessTemplate == null) {
			if (fModuleFeedback.isDebugEnabled()) {
				fModuleFeedback.debug(MuleConstants.MODULE,
						"messageProcessTemplate found as null when trying to get startInformation");
			}
			return;
		}

		long startTime = invocationData.getWallClockStartTime();

		// A null result also returns early, before any path is built or any counter is
		// incremented.
		MuleAppData muleFlowDataFromContext = MuleExtractData.getMuleFlowDataFromContext(messageProcessContext);
		if (muleFlowDataFromContext == null) {
			return;
		}

		String flowName = muleFlowDataFromContext.getFlowName();
		// For a flow named orders, the path starts as "Mule|Flow|orders" before the clamp call may
		// adjust it.
		String[] flowPaths = new String[] {
				MuleFlowNameClamp.buildFlowNameClampValidation("Mule|Flow|" + flowName, invocationData) };

		ContextObject contextObject = new ContextObject(startTime, flowPaths, flowName);

		// Each injection failure is only logged; the concurrency counter is incremented only once
		// the context object is injected, as the end tracer decrements it through that object.
		try {
			MuleUtility.injectVariableIntoMessageProcessTemplate(messageProcessTemplate, contextObject,
					MuleConstants.FLOW_CONTEXT_OBJECT);
			DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
			// The correlation id is injected last, so a failure there still leaves the context
			// object and the counter in place.
			MuleUtility.incrementConcurrentInvocationCounter(flowPaths[0], factory);

			// inject the correlationId ,MuleConstants.FLOW_CORRELATIONID
			MuleUtility.injectVariableIntoMessageProcessTemplate(messageProcessTemplate,
					new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader(),
					MuleConstants.FLOW_CORRELATIONID);

		} catch (NoSuchFieldException e) {
			// These four reflection exceptions are logged and not rethrown to the traced call.
			MuleUtility.logDebug(
					"NoSuchFieldException when trying to injectVariableIntoMessageProcessTemplate");
		} catch (ReflectionLookupException e) {
			MuleUtility.logDebug(
					"ReflectionLookupException when trying to injectVariableIntoMessageProcessTemplate");
		} catch (IllegalAccessException e) {
			MuleUtility.logDebug(
					"IllegalAccessException when trying to injectVariableIntoMessageProcessTemplate");
		} catch (InvocationTargetException e) {
			MuleUtility.logDebug(
					"InvocationTargetException when trying to injectVariableIntoMessageProcessTemplate");
		}
	}

	/**
	 * Nothing happens at finish; the start time travels in the injected ContextObject instead.
	 */
	public void ITracer_finishTrace(int j, InvocationData invocationdata) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kMethodName;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// Always reports itself as not shut off.
		return false;
	}
}
