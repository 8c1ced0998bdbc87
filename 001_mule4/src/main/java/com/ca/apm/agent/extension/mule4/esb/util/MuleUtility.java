/*
 * Static helpers for a Mule 4 agent extension that reach into runtime event objects by reflection.
 * An event yields a processing template through getInternalParameter. From that template, the
 * completionHandler field and then its context field lead to a variable store, where addVariable
 * writes values by key and getVariable reads them back. getFlowAndCorrelationInfo chains these
 * steps to fetch a stored ContextObject, record the flow name and read a correlation value. The
 * other helpers record response time, per-interval counts and concurrent invocations under metric
 * names built from a flow path, and all logging goes through one feedback channel set in the
 * static initializer.
 */
package com.ca.apm.agent.extension.mule4.esb.util;

import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MuleUtility {
	
	/**
	 * Maps a simple class name to regular expressions for method names. isToBeSkipped skips a call
	 * when the target class is a key here and its method name fully matches one of the patterns.
	 * Only the static block fills it.
	 */
	private static final Map<String, Set<String>> classToMethodToBeSkipped = new HashMap<>();
	
	/**
	 * Assigned once in the static initializer and left null if the agent lookup throws, because
	 * that exception is swallowed.
	 */
	public static IModuleFeedbackChannel iModuleFeedbackChannel;
	
	static {
		try {
			// A failure here is caught inside the try, so the skip table below is still filled.
			iModuleFeedbackChannel = AgentShim.getAgent().IAgent_getModuleFeedback();
		} catch (AgentNotAvailableException e) {}
		Set<String> methodsTobeSkipped = new HashSet<>();
		// With String.matches, ".*" matches every method name, so every HttpListener method is
		// skipped.
		methodsTobeSkipped.add(".*");
		classToMethodToBeSkipped.put("HttpListener", methodsTobeSkipped);
	}
	
	/* Private constructor for the class hide implicit definition. */
	private MuleUtility() {}
	
	/**
	 * Returns null for a null event or any reflection failure, and logs the failure at debug
	 * level. The internal parameter is looked up under the key MuleConstants.PARAMETERS_PROCESSOR.
	 */
	@SuppressWarnings("restriction")
	
	public static Object getModuleFlowProcessingTemplateFromEvent(Object event) {
		if (event == null) {
			return null;
		}
		Object moduleFlowExtensionsProcessingTemplate = null;
		try {
			// For an EventQuickCopyContextDecorator the method is looked up on its superclass
			moduleFlowExtensionsProcessingTemplate = ReflectionUtils.invokeMethodOnObject(
					(event.getClass().getSimpleName().equalsIgnoreCase("EventQuickCopyContextDecorator") ? event.getClass().getSuperclass() : event.getClass()), 
					event,
					"getInternalParameter",
					new String[] {String.class.getName()},
					new Object[] {MuleConstants.PARAMETERS_PROCESSOR}, false, iModuleFeedbackChannel);
		} catch (IllegalAccessException e) {
			logDebug("IllegalAccessException when trying to get moduleFlowExtensionsProcessingTemplatet for correlation related context");
		} catch (InvocationTargetException e) {
			logDebug("InvocationTargetException when trying to get moduleFlowExtensionsProcessingTemplatet for correlation related context");
		} catch (ReflectionLookupException e) {
			logDebug("ReflectionLookupException when trying to get moduleFlowExtensionsProcessingTemplatet for correlation related context");
		}
		return moduleFlowExtensionsProcessingTemplate;
	}
	
	/**
	 * Add variable to message processTemplate
	 */
	@SuppressWarnings("restriction")
	
	public static void injectVariableIntoMessageProcessTemplate(Object moduleFlowProcessingTemplate, Object value, String key) throws NoSuchFieldException, ReflectionLookupException, IllegalAccessException, InvocationTargetException {
		// Walks template.completionHandler.context and then calls addVariable(key, value) on it.
		// Lookup failures propagate to the caller instead of being logged here. The template must
		// be non-null, since getClass() is called on it first.
		Object completionHandler = ReflectionUtils.getFieldValueFromClass(moduleFlowProcessingTemplate, moduleFlowProcessingTemplate.getClass(), "completionHandler",false);
		Object context = ReflectionUtils.getFieldValueFromClass(completionHandler, completionHandler.getClass(), "context",false);
		ReflectionUtils.invokeMethodOnObject(context,"addVariable",
				new String[]{String.class.getName(), Object.class.getName()},
				new Object[] {key, value},  false, iModuleFeedbackChannel);
	}
	
	/**
	 * Get value from generated class (at runtime) corresponding to the expected key. Variables are stored by key in Message processor template. 
	 */
	@SuppressWarnings("restriction")
	
	public static Object getVariableValueFromModuleFlowProcessingTemplate(Object messageProcessTemplate, String key) throws NoSuchFieldException, ReflectionLookupException, IllegalAccessException, InvocationTargetException {
		// Follows the same completionHandler and context path as the injection method, so a value
		// stored there under a key is read back here.
		Object completionHandler = ReflectionUtils.getFieldValueFromClass(messageProcessTemplate, messageProcessTemplate.getClass(),"completionHandler",false);
		Object context = ReflectionUtils.getFieldValueFromClass(completionHandler, completionHandler.getClass(), "context",false);
		Object optionalContextObject = ReflectionUtils.invokeMethodOnObject(context,"getVariable",
				new String[]{String.class.getName()},
				new Object[] {key},  false, iModuleFeedbackChannel);
		// The object returned by getVariable is a wrapper whose MuleConstants.VALUE field holds
		// the stored value. That field is read directly rather than through a method.
		return ReflectionUtils.getFieldValueFromClass(optionalContextObject, optionalContextObject.getClass(),MuleConstants.VALUE,false);
	}
	
	/**
	 * Get correlation info from the message processing template
	 */
	private static String getCorrelationInfoFromMessageProcessingTemplate(Object moduleFlowProcessingTemplateFromEvent) {
		// Stays null when the template is null or when any reflection step fails.
		String correlationInfo = null;
		if (moduleFlowProcessingTemplateFromEvent != null) {
			try {
				correlationInfo = (String) getVariableValueFromModuleFlowProcessingTemplate(moduleFlowProcessingTemplateFromEvent, MuleConstants.FLOW_CORRELATIONID);
			} catch (NoSuchFieldException e) {
				logDebug("NoSuchFieldException when trying to get correlation information from message process template variable");
			} catch (ReflectionLookupException e) {
				logDebug("ReflectionLookupException when trying to get correlation information from message process template variable");
			} catch (IllegalAccessException e) {
				logDebug("IllegalAccessException when trying to get correlation information from message process template variable");
			} catch (InvocationTargetException e) {
				logDebug("InvocationTargetException when trying to get correlation information from message process template variable");
			}
		}
		return correlationInfo;
	}
	
	/**
	 * Is the particular flow to be skipped
	 */
	public static boolean isToBeSkipped (InvocationData data) {
		// Only ReflectiveMethodComponentExecutor invocations are checked against the skip table,
		// and every other executor returns false. A missing method, a missing clazz or a
		// reflection failure returns true, so any case that cannot be resolved is skipped.
		Object executor = data.getInvocationObject();
		try {
			if (executor.getClass().getName().contains("ReflectiveMethodComponentExecutor")) {
				@SuppressWarnings("restriction")
				
				Object method = ReflectionUtils.getFieldValueFromClass(executor, executor.getClass(), "method", false);
				if (method == null) {
					logDebug("method as null for ReflectiveMethodComponentExecutor when trying to get processname");
					return true;
				}
				@SuppressWarnings("restriction")
				
				Object clazz = ReflectionUtils.getFieldValueFromClass(method, method.getClass(), "clazz", false);
				if (clazz == null) {
					return true;
				}
				// Keeps the last dotted segment as the simple class name; for example,
				// "a.b.HttpListener" gives "HttpListener", which is the key in the skip table.
				String[] components = ((Class<?>) clazz).getName().split("\\.");
				String className = components[components.length - 1];
				@SuppressWarnings("restriction")
				String methodName = ReflectionUtils.invokeMethodOnObject(method, "getName", false, iModuleFeedbackChannel).toString();
				// A class that is not in the table, or a listed class with no matching pattern, is
				// not skipped.
				if (classToMethodToBeSkipped.containsKey(className)) {
					for (String pattern : classToMethodToBeSkipped.get(className)) {
						if (methodName.matches(pattern)) {
							return true;
						}
					}
					return false;
				} else {
					return false;
				}
			}
			return false;
		} catch (NoSuchFieldException e) {
			logDebug("NoSuchFieldException while fetching processName");
		} catch (ReflectionLookupException e) {
			logDebug("ReflectionLookupException while fetching processName");
		} catch (IllegalAccessException e) {
			logDebug("IllegalAccessException while fetching processName");
		} catch (InvocationTargetException e) {
			logDebug("InvocationTargetException while fetching processName");
		}
		// Reached only after one of the reflection exceptions above has been caught and logged.
		return true;
	}
	
	/**
	 * Get flow context object extracted from messageProcessTemplate.
	 */
	
	public static ContextObject getFlowContextObjectFromMessageProcessTemplate(Object moduleFlowProcessingTemplate) {
		ContextObject contextObject = null;
		try {
			// A null stored value means no flow context was injected, and null is returned.
			// Reflection failures also end in null after a debug log.
			Object optionalValue = getVariableValueFromModuleFlowProcessingTemplate(moduleFlowProcessingTemplate, MuleConstants.FLOW_CONTEXT_OBJECT);
			if (optionalValue == null) {
				return null;
			}
			contextObject = (ContextObject) optionalValue;
		} catch (NoSuchFieldException e) {
			logDebug("NoSuchFieldException when trying to retrieve flowContextObject to messageProcessTemplate");
		} catch (ReflectionLookupException e) {
			logDebug("ReflectionLookupException when trying to retrieve flowContextObject to messageProcessTemplate");
		} catch (IllegalAccessException e) {
			logDebug("IllegalAccessException when trying to retrieve flowContextObject to messageProcessTemplate");
		} catch (InvocationTargetException e) {
			logDebug("InvocationTargetException when trying to retrieve flowContextObject to messageProcessTemplate");
		}
		return contextObject;
	}
	
	/**
	 * Calculates the average response time.
	 */
	public static void updateAverageResponseTime(InvocationData invocationData, ContextObject contextObject, DataAccumulatorFactory factory, String flowPath) {
		// One elapsed time for a single call, for example a finish at 1500 minus a start at 1200
		// records 300; the accumulator does the averaging.
		long responseTime = (invocationData.getWallClockFinishTime() - contextObject.getStartTime());
		// The metric name is flowPath, MuleConstants.METRIC_SEPARATOR and AVERAGE_RESPONSE_TIME_MS
		// joined in that order, so each flow path gets its own average.
		ILongAggregatingDataAccumulator aveResTimeAccumulator = factory.safeGetLongAverageDataAccumulator(flowPath + MuleConstants.METRIC_SEPARATOR + MuleConstants.AVERAGE_RESPONSE_TIME_MS);
		aveResTimeAccumulator.ILongAggregatingDataAccumulator_recordDataPoint(responseTime);
	}
	
	/**
	 * Increments the responses per interval metric
	 */
	public static void incrementResponsesPerInterval(String flowPath, DataAccumulatorFactory factory) {
		ILongIntervalCounterDataAccumulator resPerIntAccumulator = factory.safeGetLongIntervalCounterDataAccumulator(flowPath + MuleConstants.METRIC_SEPARATOR + MuleConstants.RESPONSES_PER_INTERVAL);
		// No incident is counted while the accumulator reports that it is shut off.
		if (!resPerIntAccumulator.IDataAccumulator_isShutOff()) {
			resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
	}
	
	/**
	 * Increments the Errors per interval metric
	 */
	public static void incrementErrorsPerInterval(String flowPath, DataAccumulatorFactory factory) {
		// Uses the same shut-off rule as the responses counter, but under the ERRORS_PER_INTERVAL
		// metric name.
		ILongIntervalCounterDataAccumulator resPerIntAccumulator = factory.safeGetLongIntervalCounterDataAccumulator(flowPath + MuleConstants.METRIC_SEPARATOR + MuleConstants.ERRORS_PER_INTERVAL);
		if (!resPerIntAccumulator.IDataAccumulator_isShutOff()) {
			resPerIntAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
	}
	
	/**
	 * Increments the concurrent invocations metrics when the invocations start.
	 */
	public static void incrementConcurrentInvocationCounter(String flowPath, DataAccumulatorFactory factory) {
		// Pairs with decrementConcurrentInvocationCounter. Both resolve the same
		// CONCURRENT_INVOCATIONS name from flowPath, so start and end must pass the same path or
		// the gauge drifts. A null accumulator leaves the count unchanged.
		IIntegerFluctuatingCounterDataAccumulator ciCounter = factory.safeGetIntegerFluctuatingCounterDataAccumulator(flowPath + MuleConstants.METRIC_SEPARATOR + MuleConstants.CONCURRENT_INVOCATIONS);
		if(ciCounter != null) {
			ciCounter.IIntegerFluctuatingCounterDataAccumulator_increment();
		}
	}
	
	/**
	 * Decrements the concurrent invocations metrics after the invocations are complete.
	 */
	public static void decrementConcurrentInvocationCounter(String flowPath, DataAccumulatorFactory factory) {
		// Undoes one increment from incrementConcurrentInvocationCounter for the same flowPath.
		IIntegerFluctuatingCounterDataAccumulator ciCounter = factory.safeGetIntegerFluctuatingCounterDataAccumulator(flowPath + MuleConstants.METRIC_SEPARATOR + MuleConstants.CONCURRENT_INVOCATIONS);
		if(ciCounter != null) {
			ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
		}
	}
	
	/**
	 * logger at warn level
	 * @param message - message to be logged
	 */
	public static void logWarn(String message) {
		iModuleFeedbackChannel.warn(MuleConstants.MODULE, message);
	}

	/**
	 * logger at error level
	 * @param message - message to be logged
	 */
	public static void logError(String message) {
		iModuleFeedbackChannel.error(MuleConstants.MODULE, message);
	}
	
    /**
	 * logger at debug level
	 * @param message - message to be logged
	 */
	public static void logDebug(String message) {
		// Debug messages are written at info level, and only while the channel has debug enabled.
		if(iModuleFeedbackChannel.isDebugEnabled()) {
			iModuleFeedbackChannel.info(MuleConstants.MODULE, message);
		}
	}
	
	/**
	 * logger at debug level
	 * @param message - message to be logged
	 * @param t - Throwable to be logged
	 */
	public static void logDebug(String message, Throwable t) {
		// Same gating as the single-argument overload, and it also passes the throwable to the
		// channel.
		if(iModuleFeedbackChannel.isDebugEnabled()) {
			iModuleFeedbackChannel.info(MuleConstants.MODULE, message, t);
		}
	}
	
	/**
	 * Returns null when the template is null or holds no flow context. Otherwise the flow name
	 * goes into the invocation data under MuleConstants.FLOW_NAME before the correlation value is
	 * read, and the ContextObject is returned as an Object.
	 */
	public static Object getFlowAndCorrelationInfo(InvocationData invocationData, Object moduleFlowProcessingTemplate)	{
		if (moduleFlowProcessingTemplate == null) {
			logDebug("moduleFlowProcessingTemplate is null for tracer");
			return null;
		}
		ContextObject contextObject = getFlowContextObjectFromMessageProcessTemplate(moduleFlowProcessingTemplate);
		if (contextObject == null) {
			logDebug("contextObject null for the moduleFlowProcessingTemplate");
			return null;
		}
		String flowName = contextObject.getFlowName();
		invocationData.put(MuleConstants.FLOW_NAME, flowName);
		
		String correlationInfo = getCorrelationInfoFromMessageProcessingTemplate(moduleFlowProcessingTemplate);
		// A correlation id is built only when a front boundary exists, its name does not start
		// with "Frontends", and a correlation value was found. The new CorrelationId is not kept,
		// so any effect comes from its constructor alone.
		if (invocationData.hasFrontBoundary() && !invocationData.getFrontBoundary().startsWith("Frontends") && correlationInfo!=null) {
			new CorrelationId(correlationInfo);
		}
		return contextObject;
	}
}
