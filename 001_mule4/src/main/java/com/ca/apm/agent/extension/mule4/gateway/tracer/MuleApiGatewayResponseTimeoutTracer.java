/*
 * Counts the exceptions reported to a traced method, once per call, in an interval counter per
 * component whose metric name depends on the exception's simple class name. The constructor fills
 * MuleApiGatewayResponseTimeoutStore, which is reached through static calls rather than held in a
 * field, with the class-name-to-metric mapping from the "error_metric_mapping" parameter, and
 * builds the list of class names to ignore from "skip_errors". On start the MuleAppData of the
 * invocation object is kept in the invocation data. On finish the first invocation parameter is
 * taken as the exception, looked up in the store, and one incident is added to "component +
 * separator + metric name".
 */
package com.ca.apm.agent.extension.mule4.gateway.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.common.store.MuleApiGatewayResponseTimeoutStore;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4Gateway;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This tracer produces an interval counter which counts response timeouts of
 * Gateway API instances
 */
public class MuleApiGatewayResponseTimeoutTracer extends ASingleInstanceTracerFactoryHC {

    /**
     * Store keys are compared with Class.getSimpleName(), so they carry no package; these two
     * names always get a mapping, whether or not the parameter sets one.
     */
    private static final String TIMEOUT_EXCEPTION = "TimeoutException";
    private static final String CONNECT_EXCEPTION = "ConnectException";

    private static final String RESPONSE_TIMEOUTS_PER_INTERVAL_DESC = "Response Timeouts Per Interval";
    private static final String CONNECT_ERROR_PER_INTERVAL_DESC = "Connect Errors Per Interval";
    private static final String UNDEFINED_ERRORS_PER_INTERVAL = "Undefined Errors Per Interval";

    /**
     * Tracer parameter names; both hold comma-separated values.
     */
    private static final String ERROR_METRIC_MAPPING = "error_metric_mapping";
    private static final String SKIP_ERRORS = "skip_errors";
    private static final String COMMA = ",";

    private IModuleFeedbackChannel moduleFeedback;
    /**
     * Simple class names whose exceptions are never counted; entries come from a plain comma split
     * with no trimming, so any spaces in the parameter stay part of the name.
     */
    private List<String> skipErrors;

    /**
     * Reads the exception-to-metric mapping and the skipped exceptions from the tracer parameters.
     */
    public MuleApiGatewayResponseTimeoutTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
                                        Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        moduleFeedback = agent.IAgent_getModuleFeedback();

        // Expected form is "Name=Metric,Name=Metric", for example
        // "TimeoutException=Timeouts,IOException=IO Errors".
        String errorMetricMapping = parameters.get(ERROR_METRIC_MAPPING);
        if (errorMetricMapping == null || errorMetricMapping.isEmpty()) {
            // Without a mapping parameter only the two defaults are stored, so every other
            // exception falls into the undefined bucket.
            MuleApiGatewayResponseTimeoutStore.put(TIMEOUT_EXCEPTION, RESPONSE_TIMEOUTS_PER_INTERVAL_DESC);
            MuleApiGatewayResponseTimeoutStore.put(CONNECT_EXCEPTION, CONNECT_ERROR_PER_INTERVAL_DESC);
        } else {
            processMetricMapping(errorMetricMapping);
        }

        String skipErrorValue = parameters.get(SKIP_ERRORS);
        if (skipErrorValue == null || skipErrorValue.isEmpty()) {
            skipErrors = Collections.emptyList();
        } else {
            // Arrays.asList gives a fixed-size list backed by the split array; it is only read by
            // contains().
            skipErrors = Arrays.asList(skipErrorValue.split(COMMA));
        }

        // Hands this agent's feedback channel to the shared holder, as all four tracers here do.
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
    }

    /**
     * Each comma-separated entry must split on "=" into exactly two parts. "Foo" or "a=b=c" is
     * ignored, and "Foo=" is ignored too because String.split drops the trailing empty part and
     * leaves one element.
     */
    private void processMetricMapping(String errorMetricMapping) {
        String[] metricNameMappings = errorMetricMapping.split(COMMA);
        for (String metricNameMapping : metricNameMappings) {
            String[] metricNames = metricNameMapping.split("=");
            if (metricNames.length == 2) {
                MuleApiGatewayResponseTimeoutStore.put(metricNames[0], metricNames[1]);
            }
        }

        // Defaults are added only for keys the parameter left unmapped, so an explicit
        // "TimeoutException=My Timeouts" wins over the default.
        if (MuleApiGatewayResponseTimeoutStore.get(TIMEOUT_EXCEPTION) == null) {
            MuleApiGatewayResponseTimeoutStore.put(TIMEOUT_EXCEPTION, RESPONSE_TIMEOUTS_PER_INTERVAL_DESC);
        }
        if (MuleApiGatewayResponseTimeoutStore.get(CONNECT_EXCEPTION) == null) {
            MuleApiGatewayResponseTimeoutStore.put(CONNECT_EXCEPTION, CONNECT_ERROR_PER_INTERVAL_DESC);
        }
    }

    /**
     * Stores the MuleAppData of the invocation object in the invocation data
     *
     * @param tracerIndex not used
     * @param invocationData contains InvocationObject values
     */
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        MuleAppData muleAppData = MuleExtractData.getMuleAppData(invocationData.getInvocationObject());
        if (moduleFeedback.isDebugEnabled()) {
            moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleApiGatewayResponseTimeoutTracer - " + muleAppData);
        }

        // Keeps the extracted data with this invocation under the MULE_FLOW_APP_DATA key; nothing
        // in this class reads it back.
        invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);
    }

    /**
     * Increments the counter mapped to the class name of the reported exception
     *
     * @param tracerIndex not used
     * @param invocationData contains the exception as first invocation parameter
     */
    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        // Parameter 0 must be a Throwable or null; any other type makes this cast throw
        // ClassCastException.
        Throwable exception = (Throwable) invocationData.getInvocationParameterAsObject(0);
        // A call with no exception records nothing.
        if (exception == null) {
            return;
        }

        // For example, java.util.concurrent.TimeoutException yields "TimeoutException", which is
        // the form the store and skip list use.
        String exceptionClassName = exception.getClass().getSimpleName();
        if (skipErrors.contains(exceptionClassName)) {
            return;
        }

        String metricName = MuleApiGatewayResponseTimeoutStore.get(exceptionClassName);
        // The component name comes from the inherited formatParameterizedName.
        String componentName = formatParameterizedName(invocationData);
        // Unmapped exceptions, or ones mapped to an empty name, are all counted under the single
        // "Undefined Errors Per Interval" metric.
        if (metricName == null || metricName.isEmpty()) {
            metricName = UNDEFINED_ERRORS_PER_INTERVAL;
        }
        // For component "Api" and a TimeoutException with the default mapping, this yields "Api" +
        // separator + "Response Timeouts Per Interval".
        String qualifiedMetricName = responseTimeoutsPerInterval(componentName, metricName);
        // Adds one incident to the named interval counter; safeGet... is given only the name, so
        // each distinct name has its own counter.
        getAgent()
                .IAgent_getDataAccumulatorFactory()
                .safeGetLongIntervalCounterDataAccumulator(qualifiedMetricName)
                .ILongIntervalCounterDataAccumulator_addSingleIncident();
    }

    /**
     * @param componentName Component name
     * @param metricName Metric name
     * @return complete metric name
     */
    private String responseTimeoutsPerInterval(String componentName, String metricName) {
        return componentName + Mule4Gateway.METRIC_SEPARATOR.getValue() + metricName;
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // Instance-level reentrancy, unlike the kNone used by MuleApiTrackingTracer.
        return ReentrancyLevel.kInstance;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    /**
     * No-op.
     */
    @Override
    public void doOnStartTrace(int tracerIndex, IStackElement iStackElement,
            ITransactionElement iTransactionElement) {
    }

    /**
     * No-op.
     */
    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement iStackElement, ITransactionElement iTransactionElement) {
    }

    /**
     * No-op.
     */
    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement iStackElement) {
    }
}
