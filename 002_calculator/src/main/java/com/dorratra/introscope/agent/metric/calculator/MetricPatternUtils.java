package com.dorratra.introscope.agent.metric.calculator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Metric patterns such as Backends|{1}:Total Responses, where {n} stands for the n-th variable of
 * an invocation.
 */
public class MetricPatternUtils
{
	private static final Pattern VARIABLE = Pattern.compile("\\{(\\d+)\\}");

	private MetricPatternUtils()
	{
	}

	/**
	 * Splits a pattern into its literal text (Strings) and variable indexes (Integers); null for a
	 * null pattern.
	 */
	public static Object[] parseMetricPattern(String pattern)
	{
		if (pattern == null)
		{
			return null;
		}
		List<Object> tokens = new ArrayList<Object>();
		Matcher matcher = VARIABLE.matcher(pattern);
		int end = 0;
		while (matcher.find())
		{
			// "Backends|{1}:Total" becomes ["Backends|", 1, ":Total"]. The list always starts and
			// ends with a String, which may be empty.
			tokens.add(pattern.substring(end, matcher.start()));
			tokens.add(Integer.valueOf(matcher.group(1)));
			end = matcher.end();
		}
		tokens.add(pattern.substring(end));
		return tokens.toArray();
	}

	public static String resolveMetric(Object[] tokens, String[] vars)
	{
		StringBuilder metric = new StringBuilder();
		for (Object token : tokens)
		{
			// An index past the end of vars throws ArrayIndexOutOfBoundsException.
			metric.append(token instanceof Integer ? vars[(Integer) token] : token);
		}
		return metric.toString();
	}
}
