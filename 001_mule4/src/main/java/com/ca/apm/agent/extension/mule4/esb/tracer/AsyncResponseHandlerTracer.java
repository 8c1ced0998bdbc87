/*
 * Closes the metrics of an asynchronous outbound call whose response arrived and reports a non-2xx
 * status as an error. On entry it removes the ContextObject that AsyncHttpProviderTracer attached
 * to the handler. For each non-null path it then updates response time, Responses Per Interval and
 * Concurrent Invocations, and stores the flow name, paths and frontend path in the invocation
 * data. On exit it reads those values back, treats FLOW_NAME as the sign that entry completed, and
 * fetches the status code by reflection from the handler. A failed response is therefore counted
 * both as a response and as an error.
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
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

/**
 * Instrument the response of asynchronous third-party calls for mule ESB. Non-2xx status codes are reported as
 * errors.
 * 
 */
public class AsyncResponseHandlerTracer extends BlamePointTracer {

    /**
     * Passed to the reflective method calls in finishTrace.
     */
    private IModuleFeedbackChannel fModuleFeedback;

    public AsyncResponseHandlerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampledTracedObject) {
        super(agent, parameters, probe, sampledTracedObject);
        fModuleFeedback = agent.IAgent_getModuleFeedback();
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

        Object responseHandler = invocationData.getInvocationObject();

        // Removing rather than reading means each attached context is consumed once; a second
        // callback on the same handler finds null.
        ContextObject contextObject = AsyncProcessManager.removeAsyncInfo(responseHandler);

        if (contextObject == null) {
            MuleUtility.logDebug("Context null from AsyncProcessManager");
            return;
        }

        String[] paths = contextObject.getPaths();

        invocationData.put(MuleConstants.FLOW_NAME, contextObject.getFlowName());

        // This check and the one at the top of finishTrace use the same key, so a context without
        // a flow name skips both the blame point and the status check.
        if(invocationData.get(MuleConstants.FLOW_NAME) == null) {
            return;
        }
        // Saved for finishTrace, which no longer has the context object.
        invocationData.put(MuleConstants.BACKEND_PATHS, paths);
        invocationData.put(MuleConstants.FRONTEND_PATH, contextObject.getFrontEndPath());

        DataAccumulatorFactory dataAccumulatorFactory = getAgent().IAgent_getDataAccumulatorFactory();
        for (String metricPath : paths) {
            if (metricPath != null) {
                MuleUtility.updateAverageResponseTime(invocationData, contextObject, dataAccumulatorFactory, metricPath);

                // Counted before the status is known, so non-2xx responses are counted here as
                // well as in the errors below.
                MuleUtility.incrementResponsesPerInterval(metricPath, dataAccumulatorFactory);
                // report concurrent invocation
                MuleUtility.decrementConcurrentInvocationCounter(metricPath, dataAccumulatorFactory);
            }
        }

        super.ITracer_startTrace(tracerIndex, invocationData);

    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

        // Mirrors the early returns of startTrace, so super.ITracer_finishTrace runs only when
        // super.ITracer_startTrace did.
        if(invocationData.get(MuleConstants.FLOW_NAME) == null) {
            return;
        }
        Object responseHandler = invocationData.getInvocationObject();

        try {
            // The builder field is looked up on the superclass of the handler's runtime class; a
            // missing field throws NoSuchFieldException and is only logged below.
            Object builder = ReflectionUtils.getFieldValueOfObject(responseHandler.getClass().getSuperclass(),
                    responseHandler, "builder");

            Object status = ReflectionUtils.getFieldValueOfObject(builder.getClass(), builder, "status");

            Object responseCode = ReflectionUtils.invokeMethodOnObject(status, "getStatusCode", true,
                    fModuleFeedback);
            // Integer division keeps the hundreds digit: 200 and 204 give 2 and pass, while 404
            // gives 4 and 503 gives 5, which count as errors.
            if (responseCode != null && (int) responseCode / 100 != 2) {
                Object statusText = ReflectionUtils.invokeMethodOnObject(status, "getStatusText", true,
                        fModuleFeedback);

                for (String path : (String[]) invocationData.get(MuleConstants.BACKEND_PATHS)) {
                    if (path != null) {
                        MuleUtility.incrementErrorsPerInterval(path,
                       getAgent().IAgent_getDataAccumulatorFactory());
                    }
                }
                // The frontend path is present only when the executor found an HTTP frontend URL.
                if(invocationData.get(MuleConstants.FRONTEND_PATH) != null) {
                    MuleUtility.incrementErrorsPerInterval((String) invocationData.get(MuleConstants.FRONTEND_PATH),
                           getAgent().IAgent_getDataAccumulatorFactory());
                }
                // The message joins code and text, e.g. 404 and Not Found give "404:Not Found".
                invocationData
                        .IParameterizedMethodTracer_setThrownException(new Exception(responseCode + ":" + statusText));

            }

        } catch (IllegalAccessException e) {
            MuleUtility.logDebug("IllegalAccessException when trying to get response code");
        } catch (InvocationTargetException e) {
            MuleUtility.logDebug("InvocationTargetException when trying to get response code");
        } catch (ReflectionLookupException e) {
            MuleUtility.logDebug("ReflectionLookupException when trying to get response code");
        } catch (NoSuchFieldException e) {
            MuleUtility.logDebug("NoSuchFieldException when trying to get response code");
        }

        // Reached after a reflection failure too, so the blame point is still closed when the
        // status could not be read.
        super.ITracer_finishTrace(tracerIndex, invocationData);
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
