// Stand-in for the monitoring agent: the reporting period of a metric.
package com.dorratra.introscope.spec.metric;

public class Frequency {

    private final int seconds;

    public Frequency(int seconds) {
        this.seconds = seconds;
    }
}
