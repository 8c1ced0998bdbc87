package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.gatherer.GathererFactory;

/**
 * Base for calculator operations; the result metric pattern is resolved against the variables
 * matched for each invocation.
 */
public abstract class Operation
{
	protected String resultMetricPattern;
	protected Object[] resultTokens;
	protected CalculatorService service;
	
	public Operation setResultMetric(String metric)
	{
		this.resultMetricPattern = metric;
		// Tokens are parsed once here so recordResult only has to substitute variables.
		this.resultTokens = MetricPatternUtils.parseMetricPattern(this.resultMetricPattern);
		return this;
	}
	
	public Operation setService(CalculatorService service)
	{
		this.service = service;
		return this;
	}
	
	abstract public IMetricDataValue invoke(String[] vars);

	/**
	 * Results that resolve to the same metric within a timeslice are combined by space aggregation
	 * instead of overwritten.
	 */
	protected void recordResult(String[] vars,IMetricDataValue value)
	{
		if (this.resultTokens != null && this.service != null)
		{
			String metric = MetricPatternUtils.resolveMetric(this.resultTokens, vars);
			IMetricDataValue oldvalue = this.service.getOutputMetric(metric);
			IMetricDataValue result = value;
			//if we have existing data to aggregate with do so.
			if (oldvalue != null)
			{
				try
				{
					result = GathererFactory.aggregateBySpace(oldvalue, value);
				}
				catch (IncompatibleTypesException e)
				{
					// A value whose type cannot be aggregated with the existing one is dropped,
					// and the earlier result stays.
					return;
				}
			}
			this.service.putOutputMetric(metric, result);
			AgentMetric m = null;
			try
			{
				m = AgentMetric.getAgentMetric(metric, value.getType());
			}
			catch (BadlyFormedNameException e)
			{
				e.printStackTrace();
			}
			// A name that fails to parse leaves m null, which the service ignores, so the output
			// value is kept but is not tracked for death.
			this.service.updateLastSeenMetricCache(m);
		}
	}

}
