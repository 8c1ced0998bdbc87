/*
 * Reads values from Mule policy responses by reflection: a header from a CORS response, and the
 * available quota, request limit and remaining frame from a rate-limit response. The rate-limit
 * readers return a long and use -1 when the response or the value is null.
 */
package com.ca.apm.agent.extension.mule4.mule;

import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.getObjectFromMethod;

public class MulePolicyDataFetcher {
    private static final String GET_AVAILABLE_QUOTA = "getAvailableQuota";
    private static final String GET_MAXIMUM_ALLOWED_REQUESTS = "getMaximumAllowedRequests";
    private static final String GET_REMAINING_FRAME = "getRemainingFrame";

    private static final String[] STRING_PARAM = {"java.lang.String"};
    /**
     * Sentinel returned for a null response or value; it can't be told apart from a real value of
     * -1.
     */
    private static final long INVALID_LONG_VALUE = -1L;

    private MulePolicyDataFetcher() {
        throw new IllegalArgumentException("Object can not be created");
    }

    public static String getHeaderValueFromCorsResponse(Object corsResponse, String headerKey) {
        if (corsResponse == null) {
            return null;
        }
        // Calls the response's get method that takes one String, passing the header key.
        return (String) getObjectFromMethod(corsResponse, "get", STRING_PARAM, new Object[]{headerKey});
    }

    public static long getAvailableQuotaFromRateLimit(Object rateLimitResponse) {
        if (rateLimitResponse == null) {
            return INVALID_LONG_VALUE;
        }
        Object availableQuotaObj = getObjectFromMethod(rateLimitResponse, GET_AVAILABLE_QUOTA);
        // Casting Object to long unboxes it as a Long, so any other boxed type, such as Integer,
        // throws ClassCastException.
        return availableQuotaObj != null ?
                (long) availableQuotaObj :
                INVALID_LONG_VALUE;
    }

    public static long getMaximumAllowedRequestsFromRateLimit(Object rateLimitResponse) {
        if (rateLimitResponse == null) {
            return INVALID_LONG_VALUE;
        }
        Object maxAllowedRequestsObj = getObjectFromMethod(rateLimitResponse, GET_MAXIMUM_ALLOWED_REQUESTS);
        return maxAllowedRequestsObj != null ?
                (long) maxAllowedRequestsObj :
                INVALID_LONG_VALUE;
    }

    public static long getRemainingFrameFromRateLimit(Object rateLimitResponse) {
        if (rateLimitResponse == null) {
            return INVALID_LONG_VALUE;
        }
        Object remainFrameObj = getObjectFromMethod(rateLimitResponse, GET_REMAINING_FRAME);
        return remainFrameObj != null ?
                (long) remainFrameObj :
                INVALID_LONG_VALUE;
    }
}
