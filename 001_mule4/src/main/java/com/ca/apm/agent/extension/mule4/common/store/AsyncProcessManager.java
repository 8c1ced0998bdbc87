/*
 * Static, thread-safe registry that links an arbitrary key object to the ContextObject of an
 * asynchronous process, so one call can store it and a later call can read or remove it.
 */
package com.ca.apm.agent.extension.mule4.common.store;

import com.ca.apm.agent.extension.mule4.esb.ContextObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AsyncProcessManager {

    private AsyncProcessManager() {
    }

    /**
     * An entry stays until removeAsyncInfo is called with the same key.
     */
    private static ConcurrentMap<Object, ContextObject> tasks = new ConcurrentHashMap<>();

    public static void injectAsyncInfo(Object key, ContextObject responseContext) {
        tasks.put(key, responseContext);
    }

    public static ContextObject getAsyncInfo(Object key) {
        return tasks.get(key);
    }

    public static ContextObject removeAsyncInfo(Object key) {
        return tasks.remove(key);
    }

}
