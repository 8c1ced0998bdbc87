/*
 * Runs around each Mule component executor and prepares the per-thread state that the asynchronous
 * backend tracers read. On entry it derives a process name from the executor's class, takes the
 * event from the execution context in parameter 0, and gets the flow's context object from it. For
 * request operations it writes that context to ThreadLocalCache, and for HTTP request operations
 * also the frontend component name. AsyncHttpProviderTracer reads both later on the same thread.
 * Executors that MuleUtility.isToBeSkipped rejects get neither the flow information nor a blame
 * point, and finishTrace applies the same check so that only opened blame points are closed.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleRequestData;
import com.ca.apm.agent.extension.mule4.common.store.CrossTracerDataStore;
import com.ca.apm.agent.extension.mule4.common.store.ThreadLocalCache;
import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

/**
 * Instrument the component executors. For request operations the current flow context object is stored in the
 * thread local cache, and for HTTP request operations also the frontend URL, so that the backend tracers can report
 * the invocation under the calling flow.
 * 
 */
public class ExecutorTracer extends BlamePointTracer {

    private IModuleFeedbackChannel fModuleFeedback;

    public ExecutorTracer(final IAgent agent, final AttributeListing parameters,
            final ProbeIdentification probe, final Object sampleTracedObject) {

        super(agent, parameters, probe, sampleTracedObject);
        fModuleFeedback = agent.IAgent_getModuleFeedback();
    }

    @Override
    public void ITracer_startTrace(final int tracerIndex, final InvocationData invocationData) {

        // Skipped executors leave PROCESS_NAME unset and make no cache writes.
        if (MuleUtility.isToBeSkipped(invocationData)) {
            return;
        }

        // Done before the blame point starts, so the process and flow names are already in the
        // invocation data.
        updateFlowInformation(invocationData);

        super.ITracer_startTrace(tracerIndex, invocationData);
    }

    @Override
    public void ITracer_finishTrace(final int tracerIndex, final InvocationData invocationData) {

        // A skipped executor opened no blame point, so it has none to close.
        if (!MuleUtility.isToBeSkipped(invocationData)) {
            super.ITracer_finishTrace(tracerIndex, invocationData);
        }
    }

    private void updateFlowInformation(final InvocationData invocationData) {

        // Stored first, so it is set even when the reflection below fails or returns early.
        invocationData.put(MuleConstants.PROCESS_NAME, getClassname(invocationData));

        Object executionContext = invocationData.getInvocationParameterAsObject(0);
        // A null execution context, or a null event below, returns before any cache write.
        if (executionContext == null) {
            if (fModuleFeedback.isDebugEnabled()) {
                fModuleFeedback.debug(MuleConstants.MODULE,
                        "executionContext found as null when trying to get flowname");
            }
            return;
        }
        // A lookup failure at any step is caught below and only logged; cache writes made before
        // it stay, e.g. a failure in getFrontEndURL leaves the context stored with a null
        // BACKEND_PATH.
        try {
            Object event = ReflectionUtils.invokeMethodOnObject(executionContext, "getEvent", false, fModuleFeedback);
            if (event == null) {
                if (fModuleFeedback.isDebugEnabled()) {
                    fModuleFeedback.debug(MuleConstants.MODULE, "event found as null when trying to get flowname");
                }
                return;
            }
            Object moduleFlowProcessingTemplate = MuleUtility.getModuleFlowProcessingTemplateFromEvent(event);
            Object contextObject = MuleUtility.getFlowAndCorrelationInfo(invocationData,
                    moduleFlowProcessingTemplate);

            String processName = (String) invocationData.get(MuleConstants.PROCESS_NAME);

            if (toBeSaved(processName)) {
                MuleUtility
                        .logDebug("Flowname " + invocationData.get(MuleConstants.FLOW_NAME) + " saved on threadlocalcache");
                // Save the context object in the threadlocalcache. This context object would be fetched by other
                // tracers that would save the metrics.
                ThreadLocalCache.put(MuleConstants.FLOW_CONTEXT_OBJECT, contextObject);
                // Only HTTP request operations also store the frontend URL; for other request
                // operations, or when no frontend is found, "BACKEND_PATH" is left null.
                ThreadLocalCache.put(MuleConstants.BACKEND_PATH, null);
                if (saveFrontEndURL(processName)) {
                    String requestPath = getFrontEndURL(moduleFlowProcessingTemplate, (String) invocationData
                            .get(MuleConstants.FLOW_NAME));

                    // Returning here leaves the context stored but no frontend path, so
                    // AsyncHttpProviderTracer builds no Called Backends path.
                    if (requestPath == null) {
                        MuleUtility.logDebug("frontend url null from moduleFlowProcessingTemplate");
                        return;
                    }

                    ThreadLocalCache.put(MuleConstants.BACKEND_PATH, requestPath);
                }
            }
        } catch (ReflectionLookupException e) {
            MuleUtility.logDebug("ReflectionLookupException while fetching flowname");
        } catch (IllegalAccessException e) {
            MuleUtility.logDebug("IllegalAccessException while fetching flowname");
        } catch (InvocationTargetException e) {
            MuleUtility.logDebug("InvocationTargetException while fetching flowName");
        } catch (NoSuchFieldException e) {
            MuleUtility.logDebug("InvocationTargetException while fetching relevant information");
        }
    }

    /**
     * Follows a chain of private fields and variables and returns null as soon as any link is null.
     * A lookup failure throws to the caller instead.
     */
    private String getFrontEndURL(Object moduleFlowProcessingTemplate, String flowName) throws NoSuchFieldException,
            ReflectionLookupException, IllegalAccessException, InvocationTargetException {

        // The chain is template.completionHandler.context, then its responseContext variable, that
        // variable's get() value, its responseCallback field and finally the httpRequest captured
        // by the callback.
        Object completionHandler = ReflectionUtils.getFieldValueFromClass(moduleFlowProcessingTemplate,
                moduleFlowProcessingTemplate.getClass(), "completionHandler", false);

        Object context = completionHandler != null ? ReflectionUtils.getFieldValueFromClass(
                completionHandler, completionHandler.getClass(), "context", false) : null;

        Object responseContext = context == null ? null : ReflectionUtils.invokeMethodOnObject(context,
                "getVariable", new String[] { String.class.getName() }, new Object[] { "responseContext" }, false,
                MuleUtility.iModuleFeedbackChannel);

        Object responseContextObj = responseContext == null ? null : ReflectionUtils.invokeMethodOnObject(
                responseContext, "get", false, MuleUtility.iModuleFeedbackChannel);

        Object responseCallback = responseContextObj == null ? null : ReflectionUtils.getFieldValueOfObject(
                responseContextObj.getClass(), responseContextObj, "responseCallback");

        Object httpRequest = responseCallback == null ? null : ReflectionUtils.getFieldValueFromClass(
                responseCallback, responseCallback.getClass(), "val$httpRequest", false);

        // The key is the flow name followed by the request's hash code in hex, e.g. flow "main"
        // and hash 255 give "mainff"; it must match the key under which the request data was
        // stored in CrossTracerDataStore.
        MuleRequestData muleRequestData = httpRequest == null ? null : (MuleRequestData) CrossTracerDataStore
                .get(flowName + Integer.toHexString(httpRequest.hashCode()));

        // The component name of the stored request data becomes the request path under which
        // Called Backends is reported.
        return muleRequestData == null ? null : muleRequestData.getComponentName();
    }

    /**
     * Returns the simple class name of the executor, or, for a ReflectiveMethodComponentExecutor,
     * of the class behind its method field; a null link or a lookup failure yields
     * MuleConstants.UNKNOWN.
     */
    private String getClassname(final InvocationData invocationData) {

        Object executor = invocationData.getInvocationObject();
        String processName = MuleConstants.UNKNOWN;
        try {
            if (executor.getClass().getName().contains("ReflectiveMethodComponentExecutor")) {
                Object method = ReflectionUtils.getFieldValueFromClass(executor, executor.getClass(), "method", false);
                if (method == null) {
                    MuleUtility
                            .logDebug("method is null for ReflectiveMethodComponentExecutor when trying to get processname");
                    return processName;
                }
                Object clazz = ReflectionUtils.getFieldValueFromClass(method, method.getClass(), "clazz", false);
                if (clazz == null) {
                    return processName;
                }
                // Splitting the full name on dots keeps the last segment, e.g.
                // "a.b.HttpRequestOperations" gives "HttpRequestOperations"; a nested class keeps
                // its "$" part.
                String[] components = ((Class<?>) clazz).getName().split("\\.");
                processName = components[components.length - 1];
            } else {
                String[] components = executor.getClass().getName().split("\\.");
                processName = components[components.length - 1];
            }

        } catch (NoSuchFieldException e) {
            MuleUtility.logDebug("NoSuchFieldException while fetching processName");
        } catch (ReflectionLookupException e) {
            MuleUtility.logDebug("ReflectionLookupException while fetching processName");
        } catch (IllegalAccessException e) {
            MuleUtility.logDebug("IllegalAccessException while fetching processName");
        }
        return processName;
    }

    /**
     * Substring test, so any name containing "RequestOperation", including
     * "HttpRequestOperations", counts as a request operation.
     */
    private static boolean toBeSaved(String processName) {

        return processName.contains("RequestOperation");
    }

    /**
     * Every name this accepts also passes toBeSaved, so the frontend URL is only looked up after
     * the context has been stored.
     */
    private static boolean saveFrontEndURL(String processName) {

        return processName.contains("HttpRequestOperations");
    }

}
