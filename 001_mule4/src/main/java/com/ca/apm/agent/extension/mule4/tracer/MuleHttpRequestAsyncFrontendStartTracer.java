/*
 * Opens an asynchronous HTTP frontend transaction when the listener receives a request.
 * ITracer_startTrace records the wall-clock start time and pulls the request out of the first
 * parameter's request context. It stores the request, a map of path, URL, client-ID and
 * correlation-ID values, and the listener's flow app data in the invocation data. It also saves a
 * MuleRequestData entry in CrossTracerDataStore, keyed by flow name plus the request's hex hash
 * code. The superclass then runs, calling back into getHttpRequestHelper, getHttpRequestObject and
 * getApplicationName, which all read the values stored earlier. Finally
 * IInvocationDataParameterCallback_addParameters turns the app data and client ID into trace
 * properties.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.common.data.MuleRequestData;
import com.ca.apm.agent.extension.mule4.common.store.CrossTracerDataStore;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleRequestParamNames;
import com.ca.apm.agent.extension.mule4.grizzlyhelper.GrizzlyServletHelper;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpFrontendStartTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MuleHttpRequestAsyncFrontendStartTracer extends AsyncHttpFrontendStartTracer implements IInvocationDataParameterCallback {
    /**
     * Property names used by the callback. The policy name also gets the shared attribute prefix.
     */
    private static final String ATTRIBUTE_FLOW_NAME = "TTPlugin.globalAttribute.FlowName";
    private static final String ATTRIBUTE_POLICY_NAME = "Policy Name";
    private static final String ATTRIBUTE_PLUGIN_NAME = "Plugin Name";
    private static final String ATTRIBUTE_CLIENT_ID = "Client ID";


    private IModuleFeedbackChannel moduleFeedback;

    public MuleHttpRequestAsyncFrontendStartTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe, final Object sampleTracedObject) {

        super(agent, parameters, probe, sampleTracedObject);
        this.moduleFeedback = agent.IAgent_getModuleFeedback();
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(this.moduleFeedback);
    }

    /**
     * Wraps the request stored by ITracer_startTrace in a new helper on every call. This only
     * works after that store, so it relies on the superclass calling it later.
     */
    @Override
    protected IHttpRequestHelper getHttpRequestHelper(InvocationData invocationData) {
        // Mule4
        final Object grizzlyHttpRequest = invocationData.get(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName());
        GrizzlyServletHelper requestHelper = new GrizzlyServletHelper();
        requestHelper.setGrizzlyHttpRequest(grizzlyHttpRequest);
        requestHelper.setFeedback(moduleFeedback);
        return requestHelper;
    }

    /**
     * Derives the request packet from the same stored request object.
     */
    @Override
    protected Object getHttpRequestObject(InvocationData invocationData) {
        // Mule4
        final Object grizzlyHttpRequest = invocationData.get(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName());
        return MuleHttpOperationsDataFetcher.getHttpRequestPacket(grizzlyHttpRequest);
    }

    /**
     * Uses the flow name as the application name, or null when no app data was stored.
     */
    @Override
    protected String getApplicationName(InvocationData invocationData) {
        //Mule4
        MuleAppData muleAppData = (MuleAppData) invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
        return muleAppData != null ? muleAppData.getFlowName() : null;
    }

    @Override
    public void ITracer_startTrace(final int tracerIndex, final InvocationData invocationData) {
        // Must run first: the wall-clock start time it stores is copied into the request data
        // further down.
        invocationData.storeWallClockStartTime();
        final Object httpListener = invocationData.getInvocationObject();
        // Parameter 0 is the request context, and the request is taken from it.
        final Object requestContext = invocationData.getInvocationParameterAsObject(0);

        // This null check and the next one return before anything is stored or the superclass
        // starts, so such calls are never traced.
        if (requestContext == null) {
            if (moduleFeedback.isDebugEnabled()) {
                moduleFeedback.debug(Mule4GatewayConstants.MODULE, "requestContext parameter is NULL, will not process anything");
            }
            return;
        }

        final Object grizzlyHttpRequest = MuleHttpOperationsDataFetcher.getRequestFromRC(requestContext);
        if (grizzlyHttpRequest == null) {
            if (moduleFeedback.isDebugEnabled()) {
                moduleFeedback.debug(Mule4GatewayConstants.MODULE, "grizzlyHttpRequest parameter is NULL part of requestContext, will not process anything");
            }
            return;
        }

        // Stored before the superclass start because the overridden helper and request-object
        // getters read it from here.
        invocationData.put(MuleKeywords.GRIZZLY_HTTP_REQUEST.getName(), grizzlyHttpRequest);

        // The map is kept in the invocation data so the callback can later read the client ID from
        // it.
        final Map<String, String> parameters = prepareRequestParameters(grizzlyHttpRequest);
        invocationData.put(MuleRequestParamNames.REQUEST_PARAMETERS.getValue(), parameters);

        // App data comes from the listener, which is the invoked object, not from the request.
        final MuleAppData muleAppData = MuleExtractData.getMuleAppData(httpListener);
        if (moduleFeedback.isDebugEnabled()) {
            moduleFeedback.info(Mule4GatewayConstants.MODULE, "MuleHttpRequestAsyncFrontendStartTracer - " + muleAppData);
        }
        invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);

        // The store key joins the flow name and the request's hex hash; for a flow "orders" and a
        // hash "1a2b" the key is "orders1a2b".
        final String objHashCode = MuleExtractData.getFlowName(muleAppData) + MuleExtractData.getHexHashCode(grizzlyHttpRequest);
        // The request data collects start time, path, correlation ID, flow name and key, and is
        // put in the shared store before the superclass start.
        MuleRequestData requestData = new MuleRequestData();
        requestData.setStartTime(invocationData.getWallClockStartTime());
        requestData.setRequestPath(parameters.get(MuleRequestParamNames.REQUEST_PATH.getValue()));
        requestData.setCorrelationId(parameters.get(MuleRequestParamNames.COR_ID.getValue()));
        requestData.setFlowName(muleAppData.getFlowName());
        requestData.setObjHashCode(objHashCode);
        CrossTracerDataStore.put(objHashCode, requestData);
        if (moduleFeedback.isDebugEnabled()) {
            moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleHttpRequestAsyncFrontendStartTracer - Request Data : " + requestData);
        }
        // The callback is registered before the superclass start runs.
        invocationData.setParameterCallback(this);
        super.ITracer_startTrace(tracerIndex, invocationData);
        // The backend tracers report Called Backends under the frontend that the superclass named.
        requestData.setComponentName(invocationData.getComponentNameAt(tracerIndex));
    }


    /**
     * Path and URL are always put, even when null. Client ID and correlation ID are added only
     * when the request's header names include them, so their absence leaves no key rather than a
     * null value.
     */
    private Map<String, String> prepareRequestParameters(final Object httpRequest) {
        final Map<String, String> parameters = new HashMap<>();
        final String requestPath = MuleHttpOperationsDataFetcher.getPathFromRequest(httpRequest);
        final String requestUri = MuleHttpOperationsDataFetcher.getRequestUrlFromRequest(httpRequest);
        parameters.put(MuleRequestParamNames.REQUEST_PATH.getValue(), requestPath);
        parameters.put(MuleRequestParamNames.REQUEST_URL.getValue(), requestUri);

        Collection<String> headerNames = MuleHttpOperationsDataFetcher.getHeaderNameFromRequest(httpRequest);
        // A null or empty header-name collection skips both header lookups.
        if (headerNames != null && !headerNames.isEmpty()) {
            String clientIdName = MuleRequestParamNames.CLIENT_ID.getValue();
            String corIdName = MuleRequestParamNames.COR_ID.getValue();
            if (headerNames.contains(clientIdName)) {
                String clientIdValue = MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(httpRequest, clientIdName);
                parameters.put(clientIdName, clientIdValue);
            }
            if (headerNames.contains(corIdName)) {
                parameters.put(corIdName, MuleHttpOperationsDataFetcher.getHeaderValueFromRequest(httpRequest, corIdName));
            }
        }
        return parameters;
    }

    /**
     * App-data attributes are added only when present. The client ID is added only when the stored
     * parameter map exists and holds a non-null value.
     */
    @Override
    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map properties) {
        final MuleAppData muleAppData = (MuleAppData) invocationData.get(MuleKeywords.MULE_FLOW_APP_DATA.getName());
        if (muleAppData != null && muleAppData.hasFlowName()) {
            properties.put(ATTRIBUTE_FLOW_NAME, muleAppData.getFlowName());
        }
        if (muleAppData != null && muleAppData.hasPolicyName()) {
            properties.put(MuleKeywords.ATTR_KEY_PREFIX.getName() + ATTRIBUTE_POLICY_NAME, muleAppData.getPolicyName());
        }
        if (muleAppData != null && muleAppData.hasPluginName()) {
            properties.put(ATTRIBUTE_PLUGIN_NAME, muleAppData.getPluginName());
        }

        // The unchecked cast relies on ITracer_startTrace having stored a String-to-String map
        // under this key.
        final Map<String, String> parameters = (Map<String, String>) invocationData.get(MuleRequestParamNames.REQUEST_PARAMETERS.getValue());
        if (parameters == null) {
            return;
        }
        String clientId = parameters.get(MuleRequestParamNames.CLIENT_ID.getValue());
        if (clientId != null) {
            properties.put(ATTRIBUTE_CLIENT_ID, clientId);
        }

    }

}
