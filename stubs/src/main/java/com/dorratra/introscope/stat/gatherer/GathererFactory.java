// Stand-in for the monitoring agent: combines values of one type gathered for the same moment.
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataValue;

public final class GathererFactory {

    private GathererFactory() {
    }

    public static IMetricDataValue aggregateBySpace(IMetricDataValue first, IMetricDataValue second)
            throws IncompatibleTypesException {
        if (first.getType() != second.getType()) {
            throw new IncompatibleTypesException(first.getType(), second.getType());
        }
        long count = first.getCount() + second.getCount();
        if (first.getType() != IMetricDataValue.kLongAverage) {
            return new MetricDataValue(first.getType(), first.getValue() + second.getValue(), count);
        }
        long total = first.getValue() * first.getCount() + second.getValue() * second.getCount();
        return new MetricDataValue(first.getType(), count == 0 ? 0 : total / count, count);
    }
}
