package com.ca.apm.agent.extension.mule4.common.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Metric names by the simple class name of the exception they count; a later put for the same
 * name replaces the earlier one.
 */
public class MuleApiGatewayResponseTimeoutStore {

    /**
     * ConcurrentHashMap throws NullPointerException when a null name is looked up or stored, or a
     * null metric name is stored.
     */
    private static final Map<String, String> METRIC_NAMES = new ConcurrentHashMap<>();

    private MuleApiGatewayResponseTimeoutStore() {
    }

    public static void put(String exceptionName, String metricName) {
        METRIC_NAMES.put(exceptionName, metricName);
    }

    public static String get(String exceptionName) {
        return METRIC_NAMES.get(exceptionName);
    }
}
