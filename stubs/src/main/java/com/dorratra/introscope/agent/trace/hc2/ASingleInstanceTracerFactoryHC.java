// Stand-in for the monitoring agent: the base of a tracer that takes part in cross-process correlation.
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactoryHC extends ASingleInstanceTracerFactory {

    public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /** The stand-in's component tracer is the tracer itself. */
    public ASingleInstanceTracerFactoryHC getComponentTracer() {
        return this;
    }

    public SharedCrossProcessData getCrossProcessDataCache() {
        return new SharedCrossProcessData();
    }

    public abstract void doOnStartTrace(int tracerIndex, IStackElement stackElement,
            ITransactionElement transactionElement);

    public abstract void doOnEndTrace(int tracerIndex, IStackElement stackElement,
            ITransactionElement transactionElement);

    protected abstract void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement);
}
