// Stand-in for the monitoring agent: a member that reflection cannot find or reach.
package com.dorratra.introscope.agent.util;

public class ReflectionLookupException extends Exception {

    public ReflectionLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
