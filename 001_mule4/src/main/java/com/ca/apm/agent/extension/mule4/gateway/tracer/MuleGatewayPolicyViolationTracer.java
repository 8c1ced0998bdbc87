/*
 * Counts gateway policy responses per component from the status code passed as the second
 * invocation parameter. Every call adds one incident to a status-family counter such as "4xx Count
 * Per Interval". Every call whose family is not 2 also adds one to a violations counter. Both
 * metric names can be overridden by tracer parameters. Start keeps the invocation object's
 * MuleAppData in the invocation data before delegating to BlamePointTracer. Finish records the
 * counters before delegating.
 */
package com.ca.apm.agent.extension.mule4.gateway.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4Gateway;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

/**
 * This tracer produces two interval based counter.
 * - one for validation violation (except success 2XX invocation)
 * - one of family of response-codes counts
 */
public class MuleGatewayPolicyViolationTracer extends BlamePointTracer {

    private static final String VIOLATIONS_METRIC_NAME = "violations_metric_name";
    private static final String VIOLATIONS_PER_INTERVAL_DESC = "Violations Per Interval";
    private static final String STATUS_METRIC_NAME = "status_family_metric_name";
    /**
     * Appended right after the family digit, so family 4 gives "4xx Count Per Interval"; a
     * configured replacement should also begin with "xx" to read this way.
     */
    private static final String STATUS_COUNT_PER_INTERVAL_DESC = "xx Count Per Interval";
    private static final int DIVIDE_100 = 100;
    private static final int SUCCESS_FAMILY_2 = 2;
    /**
     * -100 / 100 = -1, so an unparsable status lands in family "-1" and is counted as a violation.
     */
    private static final int INVALID_STATUS_CODE = -100;

    private IModuleFeedbackChannel moduleFeedback;
    private String violationsPerIntervalMetricName;
    private String statusCountPerIntervalMetricName;

    public MuleGatewayPolicyViolationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        moduleFeedback = agent.IAgent_getModuleFeedback();

        // An absent or empty parameter falls back to the default description.
        violationsPerIntervalMetricName = parameters.get(VIOLATIONS_METRIC_NAME);
        if (violationsPerIntervalMetricName == null || violationsPerIntervalMetricName.isEmpty()) {
            violationsPerIntervalMetricName = VIOLATIONS_PER_INTERVAL_DESC;
        }
        statusCountPerIntervalMetricName = parameters.get(STATUS_METRIC_NAME);
        if (statusCountPerIntervalMetricName == null || statusCountPerIntervalMetricName.isEmpty()) {
            statusCountPerIntervalMetricName = STATUS_COUNT_PER_INTERVAL_DESC;
        }

        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

        MuleAppData muleAppData = MuleExtractData.getMuleAppData(invocationData.getInvocationObject());
        if (moduleFeedback.isDebugEnabled()) {
            moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleGatewayPolicyViolationTracer - " + muleAppData);
        }

        invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);
        // The app data is put before the superclass start runs, so it is already present for the
        // rest of the trace.
        super.ITracer_startTrace(tracerIndex, invocationData);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

        // The component name of this tracer's index is the prefix of both metric names.
        String componentName = invocationData.getComponentNameAt(tracerIndex);
        // Parameter 1 must be a String or null. A null status reaches Integer.valueOf, which
        // throws NumberFormatException, and so becomes INVALID_STATUS_CODE.
        String statusCode = (String) invocationData.getInvocationParameterAsObject(1);

        int statusCodeInt = parseStatusCode(statusCode);
        // Integer division keeps the leading digit of three-digit codes: 200 gives 2, 404 gives 4,
        // 503 gives 5. A code under 100 gives 0, and 1000 gives 10.
        int statusFamilyCode = statusCodeInt / DIVIDE_100;

        // Anything outside 2xx counts, including 1xx, 3xx and the -1 of unparsable codes.
        if (statusFamilyCode != SUCCESS_FAMILY_2) {
            String violationsMetricName = violationsPerInterval(componentName);
            getAgent()
                    .IAgent_getDataAccumulatorFactory()
                    .safeGetLongIntervalCounterDataAccumulator(violationsMetricName)
                    .ILongIntervalCounterDataAccumulator_addSingleIncident();
        }

        // The family counter is incremented on every call, success or not.
        String statusFamilyCountMetricName = statusFamilyCountPerInterval(componentName, statusFamilyCode);
        getAgent()
                .IAgent_getDataAccumulatorFactory()
                .safeGetLongIntervalCounterDataAccumulator(statusFamilyCountMetricName)
                .ILongIntervalCounterDataAccumulator_addSingleIncident();

        // The superclass finish runs after both counters are updated.
        super.ITracer_finishTrace(tracerIndex, invocationData);
    }

    private int parseStatusCode(String statusCode) {
        int statusCodeInt;
        try {
            // Integer.valueOf does not trim, so " 200" or "200 " is treated as invalid.
            statusCodeInt = Integer.valueOf(statusCode);
        } catch (NumberFormatException e) {
            statusCodeInt = INVALID_STATUS_CODE;
        }
        return statusCodeInt;
    }

    /**
     * Return metric name per interval per flow
     *
     * @param componentName component's name
     * @return flow specific metric name
     */
    private String violationsPerInterval(String componentName) {
        return componentName + Mule4Gateway.METRIC_SEPARATOR.getValue() + violationsPerIntervalMetricName;
    }

    /**
     * Return metric name per interval per flow for status-code family
     *
     * @param componentName   component's name
     * @param statusFamilyCode The family of response-code
     * @return status code specific metric
     */
    private String statusFamilyCountPerInterval(String componentName, int statusFamilyCode) {
        // For component "Api" and family 5 this yields "Api" + separator + "5xx Count Per
        // Interval".
        return componentName + Mule4Gateway.METRIC_SEPARATOR.getValue() + statusFamilyCode + statusCountPerIntervalMetricName;
    }
}
