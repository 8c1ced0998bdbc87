// Stand-in for the monitoring agent: starts the frontend transaction of an asynchronous HTTP request.
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public abstract class AsyncHttpFrontendStartTracer extends ASingleInstanceTracerFactory {

    public AsyncHttpFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected abstract IHttpRequestHelper getHttpRequestHelper(InvocationData invocationData);

    protected abstract Object getHttpRequestObject(InvocationData invocationData);

    protected abstract String getApplicationName(InvocationData invocationData);

    /**
     * Names the frontend after the application, records the helper's values of the request as transaction
     * properties, then lets the parameter callback add its own.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        String frontend = "Frontends|Apps|" + getApplicationName(invocationData) + "|URLs|Default";
        invocationData.setComponentNameAt(tracerIndex, frontend);
        invocationData.setFrontBoundary(frontend);
        IHttpRequestHelper helper = getHttpRequestHelper(invocationData);
        Object request = getHttpRequestObject(invocationData);
        Map<String, Object> properties = invocationData.getTransactionProperties();
        for (Object key : helper.getKeySet()) {
            Object value = helper.get(request, invocationData.getInvocationObject(), new HashMap(),
                    new LoaderContext(), key, null);
            if (value != null) {
                properties.put((String) key, value);
            }
        }
        invocationData.addTransactionParameters();
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    }
}
