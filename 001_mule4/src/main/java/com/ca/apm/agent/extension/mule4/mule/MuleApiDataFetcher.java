/*
 * Reads an API's id from an API object by reflection: it calls getTrackingInfo on the object, then
 * getId on what that returns. getMuleApiData wraps the id in a new MuleApiData, while
 * getApiIdFromApi returns the bare Long. Both return null when the API or its tracking info is
 * null.
 */
package com.ca.apm.agent.extension.mule4.mule;

import com.ca.apm.agent.extension.mule4.common.data.MuleApiData;

import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.getObjectFromMethod;

public class MuleApiDataFetcher {
    private static final String GET_TRACKING_INFO = "getTrackingInfo";
    private static final String GET_ID = "getId";
    private static final String GET_ASSET_ID = "getAssetId";
    private static final String GET_EXCHANGE_ASSET_NAME = "getExchangeAssetName";
    private static final String GET_ENDPOINT_TYPE = "getEndpointType";

    /**
     * Throwing here keeps this static-only class from being instantiated, even through reflection.
     */
    private MuleApiDataFetcher() {
        throw new IllegalArgumentException("Object can not be created");
    }

    public static MuleApiData getMuleApiData(Object api) {
        if (api == null) {
            return null;
        }
        Object trackingInfo = getObjectFromMethod(api, GET_TRACKING_INFO);
        if (trackingInfo == null) {
            return null;
        }
        MuleApiData muleApiData = new MuleApiData();
        // The getId result is cast to Long, so a different boxed type from the target throws
        // ClassCastException here.
        muleApiData.setApiId((Long)getObjectFromMethod(trackingInfo, GET_ID));
        return muleApiData;
    }

    public static Long getApiIdFromApi(Object api) {
        if (api == null) {
            return null;
        }
        Object trackingInfo = getObjectFromMethod(api, GET_TRACKING_INFO);
        if (trackingInfo == null) {
            return null;
        }
        return (Long)getObjectFromMethod(trackingInfo, GET_ID);
    }
}
