package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;

/**
 * Records the cost of each processed timeslice under the agent's own metrics.
 */
public class SustainabilityMetrics
{
	public static final String NODE = "Agent Stats|Sustainability|Calculator Service:";

	private final DataAccumulatorFactory factory;

	public SustainabilityMetrics(IAgent agent)
	{
		// The factory is taken once, at construction.
		this.factory = agent.IAgent_getDataAccumulatorFactory();
	}

	public void reportTotalMetrics(int processingTimeMs, int calculatorSets, int calculators, int calculatedMetrics)
	{
		record("Processing Time (ms)", processingTimeMs);
		record("Calculator Sets", calculatorSets);
		record("Calculators", calculators);
		record("Calculated Metrics", calculatedMetrics);
	}

	private void record(String attribute, long value)
	{
		// The int counts are widened to long and kept as long averages, so several reports in one
		// interval are averaged.
		factory.safeGetLongAverageDataAccumulator(NODE + attribute).ILongAggregatingDataAccumulator_recordDataPoint(value);
	}
}
