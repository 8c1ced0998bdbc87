// Stand-in for the monitoring agent: a metric value and its type.
package com.dorratra.introscope.spec.server.beans.metricdata;

public interface IMetricDataValue {

    /** Values that count incidents; combined values add up. */
    int kLongIntervalCounter = 1;

    /** Values that average data points; combined values average over all their points. */
    int kLongAverage = 2;

    int getType();

    long getValue();

    /** The number of data points behind the value. */
    long getCount();
}
