/*
 * Records CORS request and response header values as transaction properties and counts failed CORS
 * validations per component. Start registers this instance as the invocation's parameter callback,
 * then delegates to BlamePointTracer. Finish reads the origin and request-method headers from the
 * map passed as the second invocation parameter, and the allow-origin, allow-methods and max-age
 * values from the return value through MulePolicyDataFetcher. Each non-empty value is kept in the
 * invocation data. Finish then adds one violation when an exception was thrown, or when no
 * allow-origin value came back. The callback copies only what finish stored into the transaction
 * properties map.
 */
package com.ca.apm.agent.extension.mule4.gateway.tracer;

import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4Gateway;
import com.ca.apm.agent.extension.mule4.mule.MulePolicyDataFetcher;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * This tracer produces interval based counter
 * - Denotes the failed CORS validation (including empty response)
 */
public class MulePolicyCorsTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

    //Invocation Parameters
    private static final String ACCESS_CONTROL_ALLOW_ORIGIN = "access-control-allow-origin";
    /**
     * Each of these strings is used three ways: as the header name looked up, as the invocation
     * data key, and as the transaction property name.
     */
    private static final String ACCESS_CONTROL_ALLOW_METHODS = "access-control-allow-methods";
    private static final String ACCESS_CONTROL_MAX_AGE = "access-control-max-age";
    private static final String ORIGIN = "origin";
    private static final String ACCESS_CONTROL_REQUEST_METHOD = "access-control-request-method";
    /**
     * Key for the thrown error's message, filled only when the invocation threw.
     */
    private static final String ERROR_MESSAGE = "Error Message";

    /**
     * Parameter that renames the violations metric; an absent or empty value keeps "Violations Per
     * Interval".
     */
    private static final String VIOLATIONS_METRIC_NAME = "violations_metric_name";
    private static final String VIOLATIONS_PER_INTERVAL_DESC = "Violations Per Interval";

    private IModuleFeedbackChannel moduleFeedback;
    private String violationsPerIntervalMetricName;

    public MulePolicyCorsTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        moduleFeedback = agent.IAgent_getModuleFeedback();

        violationsPerIntervalMetricName = parameters.get(VIOLATIONS_METRIC_NAME);
        if (violationsPerIntervalMetricName == null || violationsPerIntervalMetricName.isEmpty()) {
            violationsPerIntervalMetricName = VIOLATIONS_PER_INTERVAL_DESC;
        }

        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // Registers this instance so that IInvocationDataParameterCallback_addParameters is used
        // for this invocation's properties.
        invocationData.setParameterCallback(this);
        super.ITracer_startTrace(tracerIndex, invocationData);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

        // Parameter 1 must be a non-null map from header name to value. Lookups use the lowercase
        // constants exactly, so keys in other cases are not found.
        Map<String, String> httpHeaders = (Map<String, String>) invocationData.getInvocationParameterAsObject(1);
        String componentName = invocationData.getComponentNameAt(tracerIndex);

        //Add request headers
        String origin = httpHeaders.get(ORIGIN);
        if (!isEmpty(origin)) {
            invocationData.put(ORIGIN, origin);
        }
        String requestMethod = httpHeaders.get(ACCESS_CONTROL_REQUEST_METHOD);
        if (!isEmpty(requestMethod)) {
            invocationData.put(ACCESS_CONTROL_REQUEST_METHOD, requestMethod);
        }

        // Add response headers
        Object corsResponse = invocationData.getInvocationReturnValueAsObject();

        // Response header values come from the invocation's return value.
        String allowOrigin = MulePolicyDataFetcher.getHeaderValueFromCorsResponse(corsResponse, ACCESS_CONTROL_ALLOW_ORIGIN);
        if (!isEmpty(allowOrigin)) {
            invocationData.put(ACCESS_CONTROL_ALLOW_ORIGIN, allowOrigin);
        }
        String allowMethods = MulePolicyDataFetcher.getHeaderValueFromCorsResponse(corsResponse, ACCESS_CONTROL_ALLOW_METHODS);
        if (!isEmpty(allowMethods)) {
            invocationData.put(ACCESS_CONTROL_ALLOW_METHODS, allowMethods);
        }
        String maxAge = MulePolicyDataFetcher.getHeaderValueFromCorsResponse(corsResponse, ACCESS_CONTROL_MAX_AGE);
        if (!isEmpty(maxAge)) {
            invocationData.put(ACCESS_CONTROL_MAX_AGE, maxAge);
        }

        //Increment the metric per interval for the violations
        Throwable error = invocationData.getInvocationThrownException();
        // A thrown exception counts as a violation whatever headers were returned, and its message
        // is kept for the callback.
        if (error != null) {
            String errorMessage = ErrorFeature.fetchErrorMessage(error);
            invocationData.put(ERROR_MESSAGE, errorMessage);
            String violationsMetricName = violationsPerInterval(componentName);
            getAgent()
                    .IAgent_getDataAccumulatorFactory()
                    .safeGetLongIntervalCounterDataAccumulator(violationsMetricName)
                    .ILongIntervalCounterDataAccumulator_addSingleIncident();
        } else {
            //If no allowed origin was returned
            if (isEmpty(allowOrigin)) {
                // With no exception, a missing or empty allow-origin also counts, so each
                // invocation adds at most one incident.
                String violationsMetricName = violationsPerInterval(componentName);
                getAgent()
                        .IAgent_getDataAccumulatorFactory()
                        .safeGetLongIntervalCounterDataAccumulator(violationsMetricName)
                        .ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
        }

        // The superclass finish runs after the header values and error message are in the
        // invocation data.
        super.ITracer_finishTrace(tracerIndex, invocationData);
    }

    /**
     * Add the values of certain keys in the given InvocationData to the supplied Transaction Properties Map.
     *
     * @param invocationData The InvocationData to fetch values from.
     * @param properties     The transaction properties map to fill out.
     */
    @Override
    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map properties) {

        //Request parameters
        String origin = (String) invocationData.get(ORIGIN);
        // Only values that finishTrace stored and that are non-empty reach the properties map;
        // absent keys are simply left out.
        if (!isEmpty(origin)) {
            properties.put(ORIGIN, origin);
        }
        String requestMethod = (String) invocationData.get(ACCESS_CONTROL_REQUEST_METHOD);
        if (!isEmpty(requestMethod)) {
            properties.put(ACCESS_CONTROL_REQUEST_METHOD, requestMethod);
        }
        //Response parameters
        String allowOrigin = (String) invocationData.get(ACCESS_CONTROL_ALLOW_ORIGIN);
        if (!isEmpty(allowOrigin)) {
            properties.put(ACCESS_CONTROL_ALLOW_ORIGIN, allowOrigin);
        }
        String allowMethods = (String) invocationData.get(ACCESS_CONTROL_ALLOW_METHODS);
        if (!isEmpty(allowMethods)) {
            properties.put(ACCESS_CONTROL_ALLOW_METHODS, allowMethods);
        }
        String maxAge = (String) invocationData.get(ACCESS_CONTROL_MAX_AGE);
        if (!isEmpty(maxAge)) {
            properties.put(ACCESS_CONTROL_MAX_AGE, maxAge);
        }
        // Response error
        String errorMessage = (String) invocationData.get(ERROR_MESSAGE);
        if (!isEmpty(errorMessage)) {
            properties.put(ERROR_MESSAGE, errorMessage);
        }
    }

    /**
     * Return metric name per interval per flow
     *
     * @param componentName component's name
     * @return flow specific metric name
     */
    private String violationsPerInterval(String componentName) {
        // For component "Cors" this yields "Cors" + separator + the configured violations name.
        return componentName + Mule4Gateway.METRIC_SEPARATOR.getValue() + violationsPerIntervalMetricName;
    }

    private boolean isEmpty(String value) {
        // Treats null and "" the same, so an empty header value is handled as if it were missing.
        return value == null || value.isEmpty();
    }
}
