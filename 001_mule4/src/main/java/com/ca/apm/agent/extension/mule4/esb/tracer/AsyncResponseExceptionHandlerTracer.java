/*
 * Closes the metrics of an asynchronous outbound call that failed, on entry to the handler's
 * failure method. It removes the ContextObject that AsyncHttpProviderTracer attached to the
 * handler. For each non-null path in that context it updates the average response time, counts an
 * error and decrements Concurrent Invocations, then opens the blame point.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.common.store.AsyncProcessManager;
import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Instrument the failure of asynchronous third-party calls for mule ESB.
 * 
 */
public class AsyncResponseExceptionHandlerTracer extends BlamePointTracer {

    public AsyncResponseExceptionHandlerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampledTracedObject) {
        super(agent, parameters, probe, sampledTracedObject);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // The traced method's own object is the response handler, the same object used as the key
        // when the context was attached.
        Object responseHandler = invocationData.getInvocationObject();

        Throwable throwable = (Throwable) invocationData.getInvocationParameterAsObject(0);
        // Only an Exception is recorded as the thrown exception; an Error or a null argument fails
        // instanceof and is not recorded, yet the metrics below are still updated.
        if (throwable instanceof Exception) {
            invocationData.IParameterizedMethodTracer_setThrownException(throwable);
        }

        // The context is removed, as on the success path, so it does not stay attached to the
        // handler after a failure.
        ContextObject contextObject = AsyncProcessManager.removeAsyncInfo(responseHandler);

        // Returning here also skips super.ITracer_startTrace, so no blame point is opened for a
        // call that was never tracked.
        if (contextObject == null) {
            MuleUtility.logDebug("Context null from AsyncProcessManager");
            return;
        }

        String[] paths = contextObject.getPaths();

        // Stored before the blame point starts, so the flow name is already in this invocation's
        // data when the superclass reads it.
        invocationData.put(MuleConstants.FLOW_NAME, contextObject.getFlowName());

        DataAccumulatorFactory dataAccumulatorFactory = getAgent().IAgent_getDataAccumulatorFactory();
        for (String metricPath : paths) {
            if (metricPath != null) {
                MuleUtility.updateAverageResponseTime(invocationData, contextObject, dataAccumulatorFactory, metricPath);
                // report Errors per Interval
                MuleUtility.incrementErrorsPerInterval(metricPath, dataAccumulatorFactory);
                // report concurrent invocation
                MuleUtility.decrementConcurrentInvocationCounter(metricPath, dataAccumulatorFactory);
            }
        }

        super.ITracer_startTrace(tracerIndex, invocationData);

    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kInstance;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
