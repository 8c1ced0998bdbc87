package com.ca.apm.agent.extension.mule4.common.store;

import java.util.HashMap;
import java.util.Map;

/**
 * Values by key for the current thread, handed from one tracer to another running later on the
 * same thread; null values are allowed.
 */
public class ThreadLocalCache {

    /**
     * Each thread gets its own HashMap on first use. Entries stay until replaced, for the life of
     * the thread, and HashMap accepts null keys and values.
     */
    private static final ThreadLocal<Map<String, Object>> CACHE = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<>();
        }
    };

    private ThreadLocalCache() {
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    public static Object get(String key) {
        return CACHE.get().get(key);
    }
}
