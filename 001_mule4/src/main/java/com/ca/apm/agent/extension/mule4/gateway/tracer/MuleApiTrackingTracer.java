/*
 * Caches descriptive data for each API object passed to a traced method, keyed by the API's
 * numeric id. On start the first invocation parameter is taken as the API. MuleApiDataFetcher
 * resolves its id, and the full MuleApiData is fetched and put into MuleApiDataStore only when the
 * store has nothing yet for that id. No metrics are recorded, and the finish hook and the trace
 * callbacks do nothing.
 */
package com.ca.apm.agent.extension.mule4.gateway.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleApiData;
import com.ca.apm.agent.extension.mule4.common.store.MuleApiDataStore;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.mule.MuleApiDataFetcher;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

public class MuleApiTrackingTracer extends ASingleInstanceTracerFactoryHC {
    private IModuleFeedbackChannel moduleFeedback;

    public MuleApiTrackingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        moduleFeedback = agent.IAgent_getModuleFeedback();
        ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
    }


    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        // Parameter 0 is the API object; a null value is logged at debug level and nothing is
        // cached.
        Object api = invocationData.getInvocationParameterAsObject(0);
        if (api == null) {
            if (moduleFeedback.isDebugEnabled()) {
                moduleFeedback.debug(Mule4GatewayConstants.MODULE, "API parameter is NULL");
            }
            return;
        }
        Long apiId = MuleApiDataFetcher.getApiIdFromApi(api);
        // Without an id there is no store key, so the call is ignored silently.
        if (apiId == null) {
            return;
        }

        // The fetch runs only when the store lacks this id, so repeated calls for one API cost a
        // single existence lookup.
        if (!MuleApiDataStore.isApiDataExists(apiId)) {
            MuleApiData muleApiData = MuleApiDataFetcher.getMuleApiData(api);
            MuleApiDataStore.putApiData(muleApiData);
        }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {


    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // kNone, unlike the kInstance reentrancy of the timeout tracer.
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    @Override
    public void doOnStartTrace(int tracerIndex, IStackElement iStackElement, ITransactionElement iTransactionElement) {

    }

    @Override
    public void doOnEndTrace(int tracerIndex, IStackElement iStackElement, ITransactionElement iTransactionElement) {

    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement iStackElement) {

    }

}
