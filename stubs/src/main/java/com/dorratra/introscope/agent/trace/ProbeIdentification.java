// Stand-in for the monitoring agent: the method a probe traces and its metric-name template.
package com.dorratra.introscope.agent.trace;

public class ProbeIdentification {

    private final String methodName;
    private final String metricName;

    public ProbeIdentification(String methodName, String metricName) {
        this.methodName = methodName;
        this.metricName = metricName;
    }

    public String getProbeMethodName() {
        return methodName;
    }

    public String getMetricName() {
        return metricName;
    }
}
