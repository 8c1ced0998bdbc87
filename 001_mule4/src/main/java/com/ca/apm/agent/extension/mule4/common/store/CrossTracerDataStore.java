package com.ca.apm.agent.extension.mule4.common.store;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Values by key shared by all threads, handed from one tracer to another that may run on another
 * thread.
 */
public class CrossTracerDataStore {

    /**
     * Nothing here removes entries. A put under an existing key replaces the value, and
     * ConcurrentHashMap throws NullPointerException for a null key or value.
     */
    private static final ConcurrentMap<String, Object> STORE = new ConcurrentHashMap<>();

    private CrossTracerDataStore() {
    }

    public static void put(String key, Object value) {
        STORE.put(key, value);
    }

    public static Object get(String key) {
        return STORE.get(key);
    }
}
