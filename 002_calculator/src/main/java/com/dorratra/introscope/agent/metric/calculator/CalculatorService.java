package com.dorratra.introscope.agent.metric.calculator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IAgentMetricCalculatorService;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.IndexedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Agent service that runs every registered calculator set over each timeslice of metric data and
 * appends the calculated metrics to the bindings it returns.
 */
public class CalculatorService implements IAgentService, IAgentMetricCalculatorService,IConfigurationListener
{
	private IAgent fAgent;
	private final static Module kModule = new Module("AgentMetricCalculator");
	private IModuleFeedbackChannel fFeedback;
	private final Set<CalculatorSet> calculators = new HashSet<CalculatorSet>();

	// Property file key prefix
	public final String calculatorPropertyKey = "com.dorratra.instroscope.agent.metric.calculators.";

	/**
	 * Per-timeslice scratch maps, set at the start of processTimeslice and nulled at its end; the
	 * get/put/add accessors below only work while a timeslice is being processed.
	 */
	private Map<String, IMetricDataValue> inputMetrics;
	private Map<String, IMetricDataValue> outputMetrics;
	private Set<String> removedMetrics;

	/**
	 * Last time each calculated metric was written, keyed by metric; concurrent because writes
	 * come from calculation while computeDeadMetrics reads and removes.
	 */
	private Map<AgentMetric,Long> lastSeenMetricCache;
	
	private SustainabilityMetrics sustainability;
	
	
	
	@Override
	public int IAgentService_getServiceVersion()
	{
		return 2;
	}

	@Override
	public void IAgentService_startService(IAgent agent, Map _params) throws Exception
	{
		this.fAgent = agent;
		this.fFeedback = agent.IAgent_getModuleFeedback();
		fFeedback.info(kModule, "Calculator Service starting");
		this.sustainability = new SustainabilityMetrics(agent);
		this.lastSeenMetricCache = new ConcurrentHashMap<AgentMetric, Long>();
		
		this.fAgent.IAgent_setAgentCalculatorService(this);
		agent.addConfigurationListener(this);
	}
	
	

	public void addCalculatorSet(CalculatorSet calcSet)
	{
		addCalculatorSet(calcSet, null);
	}

	public boolean removeCalculatorSet(CalculatorSet calcSet)
	{
		boolean result = false;
		synchronized (calculators)
		{
			result = calculators.remove(calcSet);
		}
		if (result)
		{
			fFeedback.info(kModule, "Successfully removed calculator set: " + calcSet.getName());
		}
		return result;
	}

	/**
	 * A non-null file name marks the set as file-loaded, which lets onChange drop it when its
	 * property disappears.
	 */
	private void addCalculatorSet(CalculatorSet calcSet, String loadedFromFile)
	{
		if (loadedFromFile != null)
		{
			calcSet.setLoadedFromFile(loadedFromFile);
		}

		calcSet.setService(this);
		synchronized (calculators)
		{
			calculators.add(calcSet);
		}
		fFeedback.info(kModule, "Successfully added calculator set: " + calcSet.getName());
	}

	public AgentMetricData[] processTimeslice(AgentMetricData bindings[])
	{
		// attempt to avoid doing any shared variable updates - except when necessary.
		if (bindings == null || bindings.length == 0)
		{
			return bindings;
		}
		synchronized (calculators)
		{
			// With no calculators the input array is returned as is and the scratch maps are left
			// untouched.
			if (calculators.size() == 0)
			{
				return bindings;
			}
		}
		long startTime = System.currentTimeMillis();
		// All calculated metrics take the frequency of the first binding.
		Frequency frequency = bindings[0].getFrequency(); 
		inputMetrics = new HashMap<String, IMetricDataValue>(bindings.length);
		outputMetrics = new HashMap<String, IMetricDataValue>();
		removedMetrics = new HashSet<String>();

		for (AgentMetricData data : bindings)
		{
			String metric = data.getAgentMetric().toString();
			IMetricDataValue value = data.getDataValue();
			// Duplicate metric names keep only the last value seen.
			inputMetrics.put(metric, value);
		}
		
		int calculatorCount = 0;
		synchronized (calculators)
		{
			for (CalculatorSet calcSet : calculators)
			{
				calcSet.calculate(inputMetrics);
				calculatorCount = calculatorCount + calcSet.getCalculators().size();
			}
		}
		AgentMetricData[] outBindings = createOutputBindings(frequency, bindings);

		//report the stats of the process
		long endTime = System.currentTimeMillis();
		// calculators.size() is read outside the lock here, so it may differ from the count used
		// in the loop.
		sustainability.reportTotalMetrics((int)(endTime-startTime),calculators.size(),calculatorCount, this.outputMetrics.size() );
		

		
		inputMetrics = null;
		outputMetrics = null;
		removedMetrics = null;

		return outBindings;
	}
	
	public void updateLastSeenMetricCache(AgentMetric m)
	{
		if (m != null )
		{
			lastSeenMetricCache.put(m, System.currentTimeMillis());
		}
	}

	public AgentMetric[] computeDeadMetrics()
	{
		// The array is sized for every cached metric, so entries past the dead ones stay null and
		// callers must skip them.
		AgentMetric[] result = new AgentMetric[lastSeenMetricCache.size()];
		int i = 0;
		for (AgentMetric metric : lastSeenMetricCache.keySet())
		{
			long lastSeenTime = lastSeenMetricCache.get(metric);
			// a metric not seen for more than 15 seconds is reported as dead
			if ((System.currentTimeMillis() - lastSeenTime) > 15000)
			{
				result[i] = metric;
				i++;
			}
		}
		//remove the old metrics
		for (AgentMetric m : result)
		{
			if (m != null)
			{
				this.lastSeenMetricCache.remove(m);
			}
		}
		return result;
	}

	public IMetricDataValue getInputMetric(String metric)
	{
		return inputMetrics.get(metric);
	}

	public IMetricDataValue getOutputMetric(String metric)
	{
		return outputMetrics.get(metric);
	}

	public IMetricDataValue putOutputMetric(String metric, IMetricDataValue value)
	{
		return outputMetrics.put(metric, value);
	}

	public boolean addRemovedMetric(String metric)
	{
		return removedMetrics.add(metric);
	}

	public Map<String, IMetricDataValue> getOutputMetrics()
	{
		return this.outputMetrics;
	}

	private AgentMetricData[] createOutputBindings(Frequency frequency, AgentMetricData inputbindings[])
	{
		try
		{
			// Sized for every input and output, then cut to the bindings kept, as a removed name
			// may match no input binding or several.
			AgentMetricData[] result = new AgentMetricData[outputMetrics.size() + inputbindings.length];
			int i = 0;
			for (AgentMetricData binding : inputbindings)
			{
				if (!removedMetrics.contains(binding.getAgentMetric().toString()))
				{
					result[i] = binding;
					i++;
				}
			}
			for (Map.Entry<String, IMetricDataValue> e : outputMetrics.entrySet())
			{
				// The metric type comes from the calculated value itself.
				result[i] = new AgentMetricData(AgentMetric.getAgentMetric(e.getKey(), e.getValue().getType()), frequency, e.getValue());
				i++;
			}
			return Arrays.copyOf(result, i);
		}
		catch (BadlyFormedNameException e1)
		{
			fFeedback.error(kModule, "Failed to create calculated metric:" + e1.getMessage());
		}
		// A single badly formed calculated name gives back the input bindings.
		return inputbindings;
	}

	private boolean loadCalculatorSet(String key, String fileName)
	{
		try
		{
			fFeedback.info(kModule, "Loading calculator set from " + fileName);

			File file = new File(fileName);
			try (Reader reader = new BufferedReader(new FileReader(file)))
			{
				Gson gson = new GsonBuilder().registerTypeAdapter(Operation.class, new OperationDeserializer()).create();
				CalculatorSet set = gson.fromJson(reader, CalculatorSet.class);
				addCalculatorSet(set, fileName);
				return true;
			}
		}
		catch (JsonSyntaxException e)
		{
			fFeedback.error(kModule, "Failed to load calculatorset from " + fileName + ": " + e.getMessage());
		}
		catch (JsonParseException e)
		{
			fFeedback.error(kModule, "Failed to load calculatorset from " + fileName + ": " + e.getMessage());
		}
		catch (FileNotFoundException e)
		{
			fFeedback.error(kModule, "Error opening file for " + key + ": " + e.getMessage());
		}
		catch (IOException e)
		{
			fFeedback.error(kModule, "Error closing file for " + key + ": " + e.getMessage());
		}
		return false;
	}

	/**
	 * Rebuilds the file-loaded sets from the new properties: sets whose file is still listed are
	 * kept as they are without reparsing, new file names are loaded, and sets whose file is gone
	 * are dropped. Sets added without a file are never touched.
	 */
	public void onChange(IndexedProperties newProps) 
	{
		synchronized(calculators)
		{
			// Holds file-loaded sets removed from calculators until a property names their file
			// again.
			Map<String, CalculatorSet> fileMap = new HashMap<String, CalculatorSet>(calculators.size());
			for (Iterator<CalculatorSet> it = calculators.iterator(); it.hasNext();)
			{
				CalculatorSet cs = it.next();
				String file = cs.getLoadedFromFile();
				if (file != null)
				{
					it.remove();
					fileMap.put(file, cs);
				}
			}
			
			Enumeration<String> keys = newProps.propertyNames();
			while (keys.hasMoreElements())
			{
				String key = keys.nextElement();
				if (key.startsWith(calculatorPropertyKey))
				{
					fFeedback.debug(kModule, "Processing property: " + key);
					String fileName = newProps.getProperty(key);
					CalculatorSet cs = fileMap.get(fileName);
					if (cs == null)
					{
						// A file that fails to load is logged inside loadCalculatorSet and leaves
						// no set behind.
						loadCalculatorSet(key, fileName);
					}
					else
					{
						calculators.add(cs);
						fileMap.remove(fileName);
					}
				}
			}
			
			// Anything left here was not named by any property and stays removed.
			for (CalculatorSet cs : fileMap.values())
			{
				fFeedback.info(kModule, "Removed calculator set: " + cs.getName());
			}
		}
	}
	
	
	public SustainabilityMetrics getSustainability()
	{
		return this.sustainability;
	}
}
