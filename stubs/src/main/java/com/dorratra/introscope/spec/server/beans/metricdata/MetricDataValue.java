// Stand-in for the monitoring agent: a metric value as the agent gathers it.
package com.dorratra.introscope.spec.server.beans.metricdata;

public class MetricDataValue implements IMetricDataValue {

    private final int type;
    private final long value;
    private final long count;

    public MetricDataValue(int type, long value, long count) {
        this.type = type;
        this.value = value;
        this.count = count;
    }

    public int getType() {
        return type;
    }

    public long getValue() {
        return value;
    }

    public long getCount() {
        return count;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
