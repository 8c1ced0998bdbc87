/*
 * Attaches flow and correlation information to a paging producer invocation before the blame point
 * trace starts. It reads the private executionContext field of the invoked object and asks that
 * context for its event through a reflective getEvent call. It derives the module flow processing
 * template from the event and hands it, with the invocation data, to
 * MuleUtility.getFlowAndCorrelationInfo. A null at any step, or a reflection failure, only ends
 * the lookup; the base trace still starts.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

/**
 * PagingProducerTracer is used to assign the correct correlationId to the
 * Pagination request
 *
 */
public class PagingProducerTracer extends BlamePointTracer {

	public PagingProducerTracer(IAgent agent, AttributeListing attributelisting,
			ProbeIdentification probeIdentification, Object obj) {
		super(agent, attributelisting, probeIdentification, obj);
	}

	@Override
	public void ITracer_startTrace(int i, InvocationData invocationData) {
		// Runs before super so the information is in place when the base trace starts.
		assignFlowNameAndCorrelationId(invocationData);
		super.ITracer_startTrace(i, invocationData);
	}

	private void assignFlowNameAndCorrelationId(InvocationData invocationData) {
		Object pagingProducer = invocationData.getInvocationObject();

		try {

			if (pagingProducer == null) {
				return;
			}

			// Looked up on the runtime class of the producer, not on a declared type.
			Object executionContext = ReflectionUtils.getFieldValueFromClass(pagingProducer,
					pagingProducer.getClass(), "executionContext", false);

			if (executionContext == null) {
				return;
			}

			Object muleEvent = getMuleEvent(executionContext);

			if (muleEvent == null) {
				MuleUtility.logDebug(
						"event found as null when trying to get flowname");
				return;
			}

			Object moduleFlowProcessingTemplate = MuleUtility.getModuleFlowProcessingTemplateFromEvent(muleEvent);

			// The template may be null here; it is passed on unchecked.
			MuleUtility.getFlowAndCorrelationInfo(invocationData, moduleFlowProcessingTemplate);
		} catch (NoSuchFieldException e) {
			MuleUtility.logDebug(
					"NoSuchFieldException while fetching flowname for pagingproducer");
		} catch (ReflectionLookupException e) {
			MuleUtility.logDebug(
					"ReflectionLookupException while fetching flowname for pagingproducer");
		} catch (IllegalAccessException e) {
			MuleUtility.logDebug(
					"IllegalAccessException while fetching flowname for pagingproducer");
		}
	}

	/**
	 * An InvocationTargetException from getEvent is logged here and yields null; the other
	 * reflection exceptions propagate to the caller, which logs them.
	 */
	private Object getMuleEvent(Object executionContext)
			throws IllegalAccessException, ReflectionLookupException {
		Object muleEvent = null;
		try {
			muleEvent = ReflectionUtils.invokeMethodOnObject(executionContext, "getEvent", true,
					MuleUtility.iModuleFeedbackChannel);
		} catch (InvocationTargetException e) {
			MuleUtility.logDebug(
					"InvocationTargetException while fetching flowname for pagingproducer");
		}
		return muleEvent;
	}
}
