/*
 * Marks each incoming HTTP request with a "CorID" correlation header when a trace starts. It reads
 * app data from the invoked object and stores it in the invocation data. It then walks from the
 * first invocation parameter down to the request's MIME headers: content, then header, then MIME
 * headers. If no CorID value is present it adds a freshly generated one. If the value differs from
 * the correlation ID held in the component tracer's cross-process cache, the header is rewritten
 * with a new outgoing ID. All the finish and transaction hooks are empty, so the class only acts
 * at trace start.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

/**
 * A single-instance tracer factory whose only real work happens in ITracer_startTrace.
 */
public class MuleGrizzlyRequestCorrelationTracer extends ASingleInstanceTracerFactoryHC {

    /**
     * Feedback channel taken from the agent at construction and also registered with the shared
     * ModuleFeedbackHolder singleton.
     */
    private IModuleFeedbackChannel moduleFeedback;

    public MuleGrizzlyRequestCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {

        super(agent, parameters, probe, sampleTracedObject);
        this.moduleFeedback = agent.IAgent_getModuleFeedback();
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(this.moduleFeedback);
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, final InvocationData invocationData) {

        // App data is stored before the null check on the filter context, so it reaches the
        // invocation data even when the header work is skipped.
        final MuleAppData muleAppData = MuleExtractData.getMuleAppData(invocationData.getInvocationObject());
        invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);

        if (moduleFeedback.isDebugEnabled()) {
            moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleGrizzlyRequestCorrelationTracer - " + muleAppData);
        }

        // The first invocation parameter is expected to be the filter chain context from which the
        // HTTP content is fetched.
        final Object filterChainContext = invocationData.getInvocationParameterAsObject(0);
        if (filterChainContext == null) {
            if(moduleFeedback.isDebugEnabled()) {
                moduleFeedback.debug(Mule4GatewayConstants.MODULE, "filterChainContext parameter is NULL, will not process anything");
            }
            return;
        }

        Object httpContent = MuleHttpOperationsDataFetcher.getHttpContent(filterChainContext);
        verifyAndSetCorrelation(httpContent);
    }

    /**
     * Each lookup step (content, header, MIME headers) ends the method quietly on null, so a
     * request missing any of them leaves its headers unchanged.
     */
    private void verifyAndSetCorrelation(Object httpContent) {
        if (httpContent == null) {
            return;
        }

        Object httpHeader = MuleHttpOperationsDataFetcher.getHttpHeaderFromHRC(httpContent);
        if (httpHeader == null) {
            return;
        }

        Object mimeHeaders = MuleHttpOperationsDataFetcher.getMimeHeadersFromHH(httpHeader);
        if (mimeHeaders == null) {
            return; /* Header not available for correlation */
        }

        // The header value can be a comma-separated list, and only its first element is compared
        // against the cached ID below.
        String headerValue = MuleHttpOperationsDataFetcher.getHeaderValueFromMH(mimeHeaders, "CorID");

        String corIdOutValue = null;
        CorrelationId corId = null;
        if (headerValue != null && !headerValue.isEmpty()) {
            // For example, the value "abc,def" gives correlationId "abc"; if the cache already
            // holds "abc", the header is left as it is.
            String correlationId = headerValue.split(",")[0];
            //If its not same as prev request, treat as new
            SharedCrossProcessData crossProcessDataCache = getComponentTracer().getCrossProcessDataCache();
            // A null cached ID counts as a mismatch, so the first request seen through this cache
            // always gets a rewritten header.
            if (crossProcessDataCache.getCorrelationID() == null || !crossProcessDataCache.getCorrelationID().equals(correlationId)) {
                // The new CorrelationId is built from the full header value, not only the first
                // element, and its stripped outgoing form replaces the header in place.
                corId = new CorrelationId(headerValue);
                corIdOutValue = corId.getCurrentOutgoingCorrelationIdStrippedForHeader();
                MuleHttpOperationsDataFetcher.updateHeaderToMH(mimeHeaders, "CorID", corIdOutValue);
            }
        } else {
            // An empty header is treated the same as a missing one: a brand-new ID is generated
            // and added as a new header rather than updated.
            corId = new CorrelationId();
            corIdOutValue = corId.getCurrentOutgoingCorrelationIdStrippedForHeader();
            MuleHttpOperationsDataFetcher.addHeaderToMH(mimeHeaders, "CorID", corIdOutValue);
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // Reentrancy is tracked per instance, as reported to the agent.
        return ReentrancyLevel.kInstance;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        // The factory never reports itself shut off.
        return false;
    }

    @Override
    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
    }

    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
    }
}
