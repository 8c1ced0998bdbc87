// Stand-in for the monitoring agent: the message recorded for an error.
package com.dorratra.introscope.agent.feature;

public final class ErrorFeature {

    private ErrorFeature() {
    }

    public static String fetchErrorMessage(Throwable error) {
        return error.getMessage() == null ? error.getClass().getName() : error.getMessage();
    }
}
