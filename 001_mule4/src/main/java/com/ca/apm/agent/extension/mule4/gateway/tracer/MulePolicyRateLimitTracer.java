/*
 * Traces a rate-limit call and records quota details, taken either from the value it returns or
 * from a rate-limit exception it throws, as trace parameters. At start the tracer registers itself
 * as the invocation's parameter callback. At finish it stores strings in the InvocationData under
 * fixed keys and only then calls the base finish. IInvocationDataParameterCallback_addParameters
 * later copies the non-empty ones into the properties map. Quota values are read from the response
 * or error object through MulePolicyDataFetcher, so both kinds of object go through the same
 * population step.
 */
package com.ca.apm.agent.extension.mule4.gateway.tracer;

import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.mule.MulePolicyDataFetcher;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This Custom Tracer is used for fetching rate limit information
 *
 */
public class MulePolicyRateLimitTracer extends BlamePointTracer
    implements IInvocationDataParameterCallback {

    /**
     * These keys are used both to store values in InvocationData and, unchanged, as the reported
     * parameter names.
     */
    private static final String ERROR_MESSAGE = "Error Message";
    private static final String REQUEST_STATUS = "Request Status";
    private static final String AVAILABLE_QUOTA = "AvailableQuota";
    private static final String MAXIMUM_ALLOWED_REQUESTS = "MaximumAllowedRequests";
    private static final String REMAINING_FRAME = "RemainingFrame";

    /**
     * Matched against the thrown exception's simple class name, so any class with one of these
     * names, in any package, counts as a rate-limit error.
     */
    private List<String> validErrorClasses = Arrays.asList("QuotaExceeded", "QueuingLimitReached");

    public MulePolicyRateLimitTracer(IAgent agent, AttributeListing parameters,
        ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        // The shared ModuleFeedbackHolder is given the agent's feedback channel each time a tracer
        // is built.
        ModuleFeedbackHolder.getInstance()
            .ensureModuleFeedbackObject(agent.IAgent_getModuleFeedback());
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // Setting the callback makes addParameters run for this invocation, where it reads the
        // values that finishTrace stores.
        invocationData.setParameterCallback(this);
        super.ITracer_startTrace(tracerIndex, invocationData);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // Stays as the request status only when there is neither a return value nor a thrown
        // error.
        String className = "NA";

        // rate limit response object
        Object rateLimitResponse = invocationData.getInvocationReturnValueAsObject();

        // if rate limit response is not null
        if (rateLimitResponse != null) {
            // fetch response class name
            className = rateLimitResponse.getClass().getSimpleName();

            // populate values from rate limit response
            populateRateLimitValues(rateLimitResponse, invocationData);
        }

        // Checked after the return value, so if both exist the error's class name replaces the
        // response's class name as the status.
        Throwable error = invocationData.getInvocationThrownException();

        // if error not null, fetch error class and error message
        if (error != null) {
            className = error.getClass().getSimpleName();

            // Example: a thrown QuotaExceeded sets status "QuotaExceeded" and fills the three
            // quota keys, while any other exception sets only its class name and message.
            if (validErrorClasses.contains(className)) {
                populateRateLimitValues(error, invocationData);
            }

            // fetch error mesage
            String errorMessage = ErrorFeature.fetchErrorMessage(error);
            // The message is stored for every thrown error, whether it is a rate-limit error or
            // not.
            invocationData.put(ERROR_MESSAGE, errorMessage);
        }

        // save request status
        invocationData.put(REQUEST_STATUS, className);

        // Runs last so that every value above is already in InvocationData before the base tracer
        // finishes.
        super.ITracer_finishTrace(tracerIndex, invocationData);
    }

    /*
     * Populate data into invocation data
     */
    private void populateRateLimitValues(Object rateLimitResponse,
        InvocationData invocationData) {
        // AvailableQuota
        invocationData.put(AVAILABLE_QUOTA, String.valueOf(
            MulePolicyDataFetcher.getAvailableQuotaFromRateLimit(rateLimitResponse)));

        // Each fetcher result goes through String.valueOf, so numbers are stored as text, e.g. 100
        // becomes "100"; the same three keys are written for a response and for an error.
        invocationData.put(MAXIMUM_ALLOWED_REQUESTS, String.valueOf(
            MulePolicyDataFetcher.getMaximumAllowedRequestsFromRateLimit(rateLimitResponse)));

        invocationData.put(REMAINING_FRAME, String.valueOf(
            MulePolicyDataFetcher.getRemainingFrameFromRateLimit(rateLimitResponse)));
    }

    /**
     * Copies the five stored strings into the properties map, skipping any that are null or empty,
     * so keys never set for this invocation are not reported; the casts rely on finishTrace having
     * stored Strings under these keys.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData,
        Map properties) {
        // add AvailableQuota param
        String paramValue = (String) invocationData.get(AVAILABLE_QUOTA);
        if (isNotEmpty(paramValue)) {
            properties.put(AVAILABLE_QUOTA, paramValue);
        }

        // add MaximumAllowedRequests param
        paramValue = (String) invocationData.get(MAXIMUM_ALLOWED_REQUESTS);
        if (isNotEmpty(paramValue)) {
            properties.put(MAXIMUM_ALLOWED_REQUESTS, paramValue);
        }

        // add RemainingFrame param
        paramValue = (String) invocationData.get(REMAINING_FRAME);
        if (isNotEmpty(paramValue)) {
            properties.put(REMAINING_FRAME, paramValue);
        }

        //  add Request status param
        paramValue = (String) invocationData.get(REQUEST_STATUS);
        if (isNotEmpty(paramValue)) {
            properties.put(REQUEST_STATUS, paramValue);
        }

        // add error message in case there is an error
        paramValue = (String) invocationData.get(ERROR_MESSAGE);
        if (isNotEmpty(paramValue)) {
            properties.put(ERROR_MESSAGE, paramValue);
        }
    }

    /**
     * True only for a non-null string of length one or more; a string of spaces counts as
     * non-empty.
     */
    private boolean isNotEmpty(String value) {
        if (value != null && !value.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }
}
