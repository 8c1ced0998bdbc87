/*
 * Starts the metric tracking of an asynchronous outbound HTTP call once the call method returns.
 * It reads the flow context and frontend request path that ExecutorTracer stored in
 * ThreadLocalCache on the same thread, so it reports nothing unless that tracer ran first for a
 * request operation. From them it builds a Called Service path under the flow and a Called
 * Backends path under the request path, and increments Concurrent Invocations on each. It also
 * attaches a child ContextObject holding the start time and both paths to the response handler.
 * AsyncResponseHandlerTracer or AsyncResponseExceptionHandlerTracer later removes that context to
 * close the same paths.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.common.store.AsyncProcessManager;
import com.ca.apm.agent.extension.mule4.common.store.ThreadLocalCache;
import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.esb.formatter.WSBackendPathFormatter;
import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * Instrument asynchronous third-party calls for mule ESB. The flow context is attached to the response handler so
 * that the response tracers can report against the same metric paths.
 * 
 */
public class AsyncHttpProviderTracer extends ASingleInstanceTracerFactory {

    private static final String CALLED_SERVICE = "|Called Service|";

    private static final String FRONTENDS_APPS = "Frontends|Apps|";

    private static final String URLS = "|URLs|";

    private static final String CALLED_BACKENDS = "|Called Backends|";

    private static final String BACKEND_PATH = "{protocol}_//{host}_{port}/{path}";

    /**
     * Built once per tracer from the agent; it turns the request into the backend segment shared
     * by both metric paths, using BACKEND_PATH as the template.
     */
    private WSBackendPathFormatter backendPathFormatter;

    public AsyncHttpProviderTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampledTracedObject) {
        super(agent, parameters, probe, sampledTracedObject);
        backendPathFormatter = new WSBackendPathFormatter(agent);
    }

    /**
     * Nothing is done on entry; all the work happens in finishTrace, after the call has been
     * handed off.
     */
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

        // Without a flow context nothing is attached to the handler, so the response tracers later
        // find no context, log it and skip their metrics.
        ContextObject contextObject = (ContextObject) ThreadLocalCache.get(MuleConstants.FLOW_CONTEXT_OBJECT);
        if (contextObject == null) {
            return;
        }
        String flowName = contextObject.getFlowName();

        // Null unless the executor was an HTTP request operation that found its frontend URL; in
        // that case no Called Backends path is built.
        String requestPath = (String) ThreadLocalCache.get(MuleConstants.BACKEND_PATH);

        Object request = invocationData.getInvocationParameterAsObject(0);

        String backEndPath = backendPathFormatter.formatMetric(BACKEND_PATH, request);

        // Parameter 1 is the handler the response is delivered to; the child context is keyed on
        // it because the response tracers run with that handler as their invocation object.
        Object responseHandler = invocationData.getInvocationParameterAsObject(1);

        // Reported as <flow path>|Called Service|{protocol}_//{host}_{port}/{path}:Concurrent Invocations
        String calledServiceMetric = getFlowPath(contextObject, backEndPath);

        // Reported as <request path>|Called Backends|{protocol}_//{host}_{port}/{path}:Concurrent Invocations
        String calledBackendPath = null;
        if (requestPath != null) {
            StringBuilder calledBackend = new StringBuilder(requestPath).append(CALLED_BACKENDS).append(
                    backEndPath.replace(':', '_'));
            calledBackendPath = calledBackend.toString();
        }

        // The array always has two slots, Called Service first and Called Backends second, and
        // either may be null; every consumer of these paths skips null entries.
        String[] paths = { calledServiceMetric, calledBackendPath };

        // The stored wall-clock start time travels with the paths to the response tracers, which
        // pass this context to their average response time update.
        ContextObject contextObjectChild = new ContextObject(invocationData.storeWallClockStartTime(), paths,
                flowName, requestPath);

        AsyncProcessManager.injectAsyncInfo(responseHandler, contextObjectChild);

        // report concurrent invocation
        for (String metricPath : paths) {
            // An increment here is matched by a decrement only if a response tracer later finds
            // this context on the same handler.
            if (metricPath != null) {
                getAgent().IAgent_getDataAccumulatorFactory()
                        .safeGetIntegerFluctuatingCounterDataAccumulator(
                                new StringBuilder(metricPath).append(MuleConstants.METRIC_SEPARATOR).append(MuleConstants.CONCURRENT_INVOCATIONS).toString())
                        .IIntegerFluctuatingCounterDataAccumulator_increment();
            }

        }

    }

    /**
     * Returns null when the flow context has no path, which drops the Called Service metric;
     * colons in the backend segment become underscores, so the only colon left is the one before
     * the metric name.
     */
    private String getFlowPath(ContextObject contextObject, String url) {
        String flowPath = contextObject.getPath();
        String calledServiceMetric;
        if (flowPath != null) {
            StringBuilder calledServiceMetricPath = new StringBuilder(flowPath).append(CALLED_SERVICE).append(
                    url.replace(':', '_'));
            calledServiceMetric = calledServiceMetricPath.toString();
        } else {
            calledServiceMetric = null;
        }
        return calledServiceMetric;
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
