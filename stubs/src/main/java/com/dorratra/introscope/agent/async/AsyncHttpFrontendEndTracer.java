// Stand-in for the monitoring agent: ends the frontend transaction of an asynchronous HTTP request.
package com.dorratra.introscope.agent.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public abstract class AsyncHttpFrontendEndTracer extends ASingleInstanceTracerFactory {

    public AsyncHttpFrontendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public abstract boolean isNullDataResolver();

    public abstract int getHttpStatusCode(InvocationData invocationData);

    public abstract String getHttpStatusMessage(InvocationData invocationData);

    /** Records the response status as transaction properties, then lets the parameter callback add its own. */
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        invocationData.getTransactionProperties().put("HTTP Status", getHttpStatusCode(invocationData) + " "
                + getHttpStatusMessage(invocationData));
        invocationData.addTransactionParameters();
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    }
}
