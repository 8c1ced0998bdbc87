package com.ca.apm.agent.extension.mule4;

import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.esb.formatter.MuleProcessNameFormatter;
import com.ca.apm.agent.extension.mule4.esb.tracer.FlowStartTracer;
import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import org.mule.runtime.core.internal.execution.ModuleFlowProcessingTemplate;
import org.mule.runtime.core.internal.execution.ModuleFlowProcessingTemplate.EventContext;
import org.mule.runtime.core.internal.execution.ModuleFlowProcessingTemplate.MessageProcessContext;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader.MuleApplicationClassLoader;

/**
 * The agent's part for the tests: one agent for the whole run, as the tracers keep it statically,
 * with debug logging on and clamps high enough for every flow the tests name.
 */
public abstract class MuleTestBase {
    /**
     * Clamps of 1000 are far above what the tests create, so no name becomes Default unless a test
     * lowers them.
     */
    protected static final Agent AGENT = new Agent(clamps("1000", "1000"));
    protected static final String ESB_FORMATTER = MuleProcessNameFormatter.class.getName();
    protected static final String PROCESSES = "Mule|Flow|{flowName}|Processes|{processName}";
    protected static final String POLICIES = "Mule|Flow|{flowName}|Policies|{policyName}";

    static {
        AGENT.setDebugEnabled(true);
        // Installed before any tracer is made, as the tracers read the agent statically.
        AgentShim.setAgent(AGENT);
    }

    /**
     * Declared after the static block, and static initialisers run in text order, so the agent is
     * already installed when this tracer is made.
     */
    private static final FlowStartTracer FLOW_START = tracer(FlowStartTracer.class, null);

    protected static IndexedProperties clamps(String flows, String processes) {
        IndexedProperties properties = new IndexedProperties();
        properties.setProperty("introscope.agent.flowName.clamp", flows);
        properties.setProperty("introscope.agent.processes.clamp", processes);
        return properties;
    }

    /** Makes a tracer as the agent does, from its metric-name template and its parameters as name, value pairs. */
    protected static <T extends ASingleInstanceTracerFactory> T tracer(Class<T> type, String template, String... params) {
        AttributeListing parameters = new AttributeListing();
        // Params come as name, value pairs, for example "nameformatter", ESB_FORMATTER; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            parameters.put(params[i], params[i + 1]);
        }
        try {
            return type.getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
                    .newInstance(AGENT, parameters, new ProbeIdentification("invoke", template), null);
        } catch (ReflectiveOperationException e) {
            // A tracer that cannot be made fails the test at once.
            throw new AssertionError(e);
        }
    }

    protected static InvocationData data(String method, Object invocationObject, Object... params) {
        return new InvocationData(new ProbeIdentification(method, null), invocationObject, params);
    }

    /** Calls the tracer around one invocation, as the agent does. */
    protected static InvocationData run(ASingleInstanceTracerFactory tracer, InvocationData data) {
        // Start and finish get the same index and data, as for one call.
        tracer.ITracer_startTrace(0, data);
        tracer.ITracer_finishTrace(0, data);
        return data;
    }

    protected static long metric(String name) {
        Long value = AGENT.IAgent_getDataAccumulatorFactory().getValues().get(name);
        // -1 marks a metric never reported, so tests can tell it apart from a reported 0.
        return value == null ? -1 : value;
    }

    protected static Object inArtifact(String artifactId, Class<?> type) throws Exception {
        return new MuleArtifactClassLoader(artifactId).create(type);
    }

    /** A flow of an application, as the runtime hands it to the flow tracers. */
    protected static class Flow {
        public final EventContext context = new EventContext();
        public final ModuleFlowProcessingTemplate template = new ModuleFlowProcessingTemplate(context);
        public final MessageProcessContext processContext;

        public Flow(String app) {
            // The app name becomes the flow name; Flow("orders") gives the artifact id
            // domain/default/app/orders.
            processContext = new MessageProcessContext(new MuleApplicationClassLoader("domain/default/app/" + app));
        }

        public Flow start() {
            run(FLOW_START, data("process", null, template, processContext));
            return this;
        }

        public ContextObject contextObject() {
            // Null when flow start never injected a context, as the test with a missing argument
            // shows.
            return (ContextObject) context.getVariable("__CA_FlowContextObject").get();
        }
    }
}
