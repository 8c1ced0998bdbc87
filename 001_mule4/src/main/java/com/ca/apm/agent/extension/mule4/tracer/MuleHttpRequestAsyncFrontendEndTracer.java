/*
 * Closes the asynchronous HTTP frontend transaction when a response is sent. ITracer_startTrace
 * takes the response from the first parameter and reads the listener behind the callback through
 * reflection to get flow app data. It stores the status code and reason phrase in the invocation
 * data, then registers this object as the parameter callback and hands off to the superclass. The
 * callback, IInvocationDataParameterCallback_addParameters, later copies the flow, policy and
 * plugin names plus the stored status values into the trace properties. The getters
 * getHttpStatusCode and getHttpStatusMessage re-read the same response object independently.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpFrontendEndTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class MuleHttpRequestAsyncFrontendEndTracer extends AsyncHttpFrontendEndTracer implements IInvocationDataParameterCallback {
    /**
     * The reason phrase and status code constants serve both as invocation-data keys and as trace
     * property names.
     */
    private static final String REASON_PHRASE = "Reason Phrase";
    private static final String STATUS_CODE = "Status Code";
    /**
     * Name of the probe parameter that can override the reflected field name.
     */
    private static final String REQUEST_HANDLER_FIELD_NAME = "request_handler_field_name";
    private static final String ATTRIBUTE_FLOW_NAME = "TTPlugin.globalAttribute.FlowName";


    private String requestHandlerFieldName;
    private IModuleFeedbackChannel moduleFeedback;

    @Override
    public boolean isNullDataResolver() {
        return true;
    }

    /**
     * Reads the response straight from parameter 0, using the same fetcher as ITracer_startTrace,
     * and does not depend on the stored string value.
     */
    @Override
    public int getHttpStatusCode(InvocationData invocationData) {
        Object response = invocationData.getInvocationParameterAsObject(0);
        return MuleHttpOperationsDataFetcher.getStatusCodeFromResponse(response);
    }

    @Override
    public String getHttpStatusMessage(InvocationData invocationData) {
        Object response = invocationData.getInvocationParameterAsObject(0);
        return MuleHttpOperationsDataFetcher.getReasonPhraseFromResponse(response);
    }

    public MuleHttpRequestAsyncFrontendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        this.moduleFeedback = agent.IAgent_getModuleFeedback();

        // If the probe parameter is missing or empty, the fixed field name "val$requestHandler" is
        // used for the reflective lookup.
        this.requestHandlerFieldName = parameters.get(REQUEST_HANDLER_FIELD_NAME);
        if (requestHandlerFieldName == null || requestHandlerFieldName.isEmpty()) {
            requestHandlerFieldName = "val$requestHandler";
        }
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(this.moduleFeedback);
    }


    @Override
    public void ITracer_startTrace(int tracerIndex, final InvocationData invocationData) {

        // The invoked object is the response-ready callback, which holds the request handler in a
        // field.
        final Object httpResponseReadyCallback = invocationData.getInvocationObject();
        final Object response = invocationData.getInvocationParameterAsObject(0);

        // Returning here skips the superclass start entirely, so nothing is recorded for a call
        // without a response.
        if (response == null) {
            if (moduleFeedback.isDebugEnabled()) {
                moduleFeedback.debug(Mule4GatewayConstants.MODULE, "response parameter is NULL, will not process anything");
            }
            return;
        }

        // App data is optional: when the handler field lookup yields null, the trace still
        // proceeds without flow attributes.
        extractRequestHandlerData(invocationData, httpResponseReadyCallback);

        invocationData.setParameterCallback(this);

        // The status code is stored as a string, so 404 becomes "404" under the STATUS_CODE key.
        // The stores happen before the superclass start so the callback can read them.
        final int statusCode = MuleHttpOperationsDataFetcher.getStatusCodeFromResponse(response);
        final String responseReason =  MuleHttpOperationsDataFetcher.getReasonPhraseFromResponse(response);
        invocationData.put(STATUS_CODE, String.valueOf(statusCode));
        invocationData.put(REASON_PHRASE, responseReason);
        super.ITracer_startTrace(tracerIndex, invocationData);
    }

    /**
     * Reads the handler field reflectively, extracts app data from it and stores that data under
     * the shared flow-app-data key that the callback reads.
     */
    private void extractRequestHandlerData(InvocationData invocationData, Object httpResponseReadyCallback) {
        Object httpListener = MuleGatewayReflectionUtil.getObjectFromField(httpResponseReadyCallback, requestHandlerFieldName);
        if (httpListener == null) {
            return;
        }
        MuleAppData muleAppData = MuleExtractData.getMuleAppData(httpListener);
        if (moduleFeedback.isDebugEnabled()) {
            moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleHttpResponseTracer - " + muleAppData);
        }
        invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);
    }

    /**
     * The flow, policy and plugin names are added only when app data exists and reports that
     * value. The policy key gets the shared attribute prefix, while the flow and plugin keys do
     * not.
     */
    @Override
    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map properties) {
        MuleAppData muleAppData = (MuleAppData) invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
        if (muleAppData != null && muleAppData.hasFlowName()) {
            properties.put(ATTRIBUTE_FLOW_NAME, muleAppData.getFlowName());
        }
        if (muleAppData != null && muleAppData.hasPolicyName()) {
            properties.put(MuleKeywords.ATTR_KEY_PREFIX.getName() + MuleKeywords.ATTRIBUTE_POLICY_NAME.getName(), muleAppData.getPolicyName());
        }
        if (muleAppData != null && muleAppData.hasPluginName()) {
            properties.put(MuleKeywords.ATTRIBUTE_PLUGIN_NAME.getName(), muleAppData.getPluginName());
        }
        // Status values are copied unconditionally, so they are put as null if ITracer_startTrace
        // never stored them.
        properties.put(STATUS_CODE, invocationData.get(STATUS_CODE));
        properties.put(REASON_PHRASE, invocationData.get(REASON_PHRASE));
    }
}
