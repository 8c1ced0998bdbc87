package com.dorratra.introscope.agent.metric.calculator;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A named list of calculators, read by Gson from a JSON file such as
 * {"name": "Backends", "calculators": [{"inputMetric": "Backends\\|([^:]+):Responses Per Interval",
 * "operation": {"type": "aggregate", "resultMetric": "Backends:Total Responses"}}]}.
 */
public class CalculatorSet
{
	private String name;
	private List<Calculator> calculators = new ArrayList<Calculator>();
	/**
	 * Transient fields are never read from JSON.
	 */
	private transient String loadedFromFile;

	/**
	 * One operation invoked for every input metric whose whole name matches the input metric regex.
	 */
	public static class Calculator
	{
		private String inputMetric;
		private Operation operation;
		private transient Pattern pattern;

		private void calculate(Map<String, IMetricDataValue> inputMetrics)
		{
			// Gson leaves the transient pattern null, so it is compiled on first use.
			if (pattern == null)
			{
				pattern = Pattern.compile(inputMetric);
			}
			for (String metric : inputMetrics.keySet())
			{
				Matcher matcher = pattern.matcher(metric);
				// matches() needs the whole metric name to fit the regex, not just a part of it.
				if (matcher.matches())
				{
					// {0} is the whole name, {1} onwards the groups of the regex.
					String[] vars = new String[matcher.groupCount() + 1];
					// Example: "Backends\\|([^:]+):Responses Per Interval" on
					// "Backends|db1:Responses Per Interval" gives {whole name, "db1"}.
					for (int i = 0; i < vars.length; i++)
					{
						vars[i] = matcher.group(i);
					}
					IMetricDataValue result = operation.invoke(vars);
					// A null result records nothing.
					if (result != null)
					{
						operation.recordResult(vars, result);
					}
				}
			}
		}
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Must be called before calculate, since operations read their input through the service.
	 */
	public void setService(CalculatorService service)
	{
		for (Calculator calculator : calculators)
		{
			calculator.operation.setService(service);
		}
	}

	public void setLoadedFromFile(String fileName)
	{
		this.loadedFromFile = fileName;
	}

	/**
	 * The file the set was loaded from, or null for a set added from code.
	 */
	public String getLoadedFromFile()
	{
		return loadedFromFile;
	}

	public List<Calculator> getCalculators()
	{
		return calculators;
	}

	public void calculate(Map<String, IMetricDataValue> inputMetrics)
	{
		for (Calculator calculator : calculators)
		{
			calculator.calculate(inputMetrics);
		}
	}
}
