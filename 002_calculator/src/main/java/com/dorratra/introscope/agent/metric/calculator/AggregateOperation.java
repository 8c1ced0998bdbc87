package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;

/**
 * Sends the value of the matched input metric to the result metric; values landing on one result
 * metric are combined by recordResult.
 */
public class AggregateOperation extends Operation
{
	public static final String TYPE = "aggregate";

	@Override
	public IMetricDataValue invoke(String[] vars)
	{
		// vars[0] is the whole matched name, so the result is that metric's own value, or null if
		// it has none.
		return service.getInputMetric(vars[0]);
	}
}
