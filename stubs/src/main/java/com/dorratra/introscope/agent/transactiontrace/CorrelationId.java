// Stand-in for the monitoring agent: the correlation id of the current thread's transaction.
package com.dorratra.introscope.agent.transactiontrace;

import java.util.UUID;

public class CorrelationId {

    private static final ThreadLocal<CorrelationId> CURRENT = new ThreadLocal<CorrelationId>();

    private final String id;

    /** Starts a new correlation on this thread. */
    public CorrelationId() {
        this(UUID.randomUUID().toString());
    }

    /** Continues the given correlation, such as a received header value, on this thread. */
    public CorrelationId(String id) {
        this.id = id;
        CURRENT.set(this);
    }

    /** The id as sent in a header: its first comma-separated entry. */
    public String getCurrentOutgoingCorrelationIdStrippedForHeader() {
        return id.split(",")[0].trim();
    }

    /** The current thread's id as sent in a header, or null when the thread has none. */
    public static String current() {
        CorrelationId current = CURRENT.get();
        return current == null ? null : current.getCurrentOutgoingCorrelationIdStrippedForHeader();
    }
}
