// Stand-in for the monitoring agent: the base of a tracer, made by the agent with its parameters and
// probe, and called around each invocation of the probe's method.
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactory {

    private final IAgent agent;
    private final ProbeIdentification probe;
    private INameFormatter nameFormatter;

    public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        this.agent = agent;
        this.probe = probe;
        String formatter = parameters.get("nameformatter");
        if (formatter != null) {
            try {
                nameFormatter = (INameFormatter) Class.forName(formatter, true, getClass().getClassLoader())
                        .getConstructor(IAgent.class).newInstance(agent);
            } catch (Exception e) {
                agent.IAgent_getModuleFeedback().error(null, "Cannot make name formatter " + formatter + ": " + e);
            }
        }
    }

    public IAgent getAgent() {
        return agent;
    }

    /** The probe's metric-name template, through the tracer's name formatter when it has one. */
    public String formatParameterizedName(InvocationData invocationData) {
        String template = probe.getMetricName();
        return nameFormatter == null ? template : nameFormatter.INameFormatter_format(template, invocationData);
    }

    public abstract void ITracer_startTrace(int tracerIndex, InvocationData invocationData);

    public abstract void ITracer_finishTrace(int tracerIndex, InvocationData invocationData);

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kInstance;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
