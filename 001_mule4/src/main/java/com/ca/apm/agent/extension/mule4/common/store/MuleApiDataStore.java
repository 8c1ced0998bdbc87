package com.ca.apm.agent.extension.mule4.common.store;

import com.ca.apm.agent.extension.mule4.common.data.MuleApiData;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Gateway API data by API id.
 */
public class MuleApiDataStore {

    private static final ConcurrentMap<Long, MuleApiData> API_DATA = new ConcurrentHashMap<>();

    private MuleApiDataStore() {
    }

    /**
     * A null id throws NullPointerException, since ConcurrentHashMap rejects null keys; getApiData
     * behaves the same.
     */
    public static boolean isApiDataExists(Long apiId) {
        return API_DATA.containsKey(apiId);
    }

    /**
     * Data without an id is not stored.
     */
    public static void putApiData(MuleApiData muleApiData) {
        if (muleApiData != null && muleApiData.getApiId() != null) {
            // A later put with the same id replaces the earlier data.
            API_DATA.put(muleApiData.getApiId(), muleApiData);
        }
    }

    public static MuleApiData getApiData(Long apiId) {
        return API_DATA.get(apiId);
    }
}
