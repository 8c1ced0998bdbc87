package com.ca.apm.agent.extension.mule4.esb;

import com.ca.apm.agent.extension.mule4.MuleTestBase;
import com.ca.apm.agent.extension.mule4.esb.tracer.FlowEndTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.FlowStartTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.adt.IGuaranteedCounter;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class FlowTracersTest extends MuleTestBase {
    private final FlowStartTracer flowStart = tracer(FlowStartTracer.class, null);
    private final FlowEndTracer flowEnd = tracer(FlowEndTracer.class, null);

    @Test
    public void flowStartInjectsContextAndCorrelationIdAndCountsTheInvocation() {
        Flow flow = new Flow("started").start();

        ContextObject context = flow.contextObject();
        assertEquals("started", context.getFlowName());
        assertEquals("Mule|Flow|started", context.getPath());
        // The correlation id stored in the flow variables is the one current on the thread.
        assertEquals(CorrelationId.current(), flow.context.getVariable("__CA_CorID").get());
        assertNotNull(CorrelationId.current());
        assertEquals(1, metric("Mule|Flow|started:Concurrent Invocations"));
    }

    @Test
    public void flowStartWithoutContextOrTemplateChangesNothing() {
        Flow flow = new Flow("start-missing");
        // Either argument missing on its own is enough to skip the flow.
        run(flowStart, data("process", null, flow.template, null));
        run(flowStart, data("process", null, null, flow.processContext));

        assertNull(flow.contextObject());
        // -1: the flow path was never reported.
        assertEquals(-1, metric("Mule|Flow|start-missing:Concurrent Invocations"));
    }

    @Test
    public void flowEndCountsResponsesOrErrorsOnTheFlowPath() {
        // Two separate flows with the same name, one ending normally and one failing.
        run(flowEnd, data("onTerminate", new Flow("ended").start().template));
        run(flowEnd, data("onFailure", new Flow("ended").start().template));

        assertEquals(0, metric("Mule|Flow|ended:Concurrent Invocations"));
        assertEquals(1, metric("Mule|Flow|ended:Responses Per Interval"));
        assertEquals(1, metric("Mule|Flow|ended:Errors Per Interval"));
        assertEquals(0, metric("Mule|Flow|ended:Average Response Time (ms)"), 50);
    }

    @Test
    public void flowEndWithoutAStartedFlowCountsNothing() {
        // A flow that was never started has no context, so nothing is reported.
        run(flowEnd, data("onTerminate", new Flow("end-unstarted").template));

        assertEquals(-1, metric("Mule|Flow|end-unstarted:Responses Per Interval"));
    }

    @Test
    public void clampsNameNewFlowsAndProcessesDefaultUntilThePropertiesChange() {
        InvocationData data = data("process", null);
        // With the high clamps both names pass unchanged, so clamped and p1 are already known when
        // the clamps are lowered.
        assertEquals("Mule|Flow|clamped", MuleFlowNameClamp.buildFlowNameClampValidation("Mule|Flow|clamped", data));
        assertEquals("Mule|Flow|clamped|Processes|p1",
                MuleFlowNameClamp.buildFlowProcessClampValidation("Mule|Flow|clamped|Processes|p1", data));
        try {
            IGuaranteedCounter counter = AGENT.IAgent_getGuaranteedCounter();
            // Next then prev reads the counter without using up a value. A flow clamp one above it
            // leaves room for one more new flow, clamped-one.
            int drawn = counter.next();
            counter.prev();
            AGENT.setProperties(clamps(String.valueOf(drawn + 1), "1"));

            assertEquals("Mule|Flow|clamped-one", MuleFlowNameClamp.buildFlowNameClampValidation("Mule|Flow|clamped-one", data));
            assertEquals("Mule|Flow|Default|Processes|x",
                    MuleFlowNameClamp.buildFlowNameClampValidation("Mule|Flow|clamped-new|Processes|x", data));
            // With the process clamp at 1, p1 already fills it, so the new p2 becomes Default.
            assertEquals("Mule|Flow|clamped|Processes|Default",
                    MuleFlowNameClamp.buildFlowProcessClampValidation("Mule|Flow|clamped|Processes|p2", data));
            // The name before clamping is kept in the invocation data under Actual Path.
            assertEquals("Mule|Flow|clamped-new|Processes|x", data.get("Actual Path"));
            // A flow known before the clamp was lowered keeps its name.
            assertEquals("Mule|Flow|clamped", MuleFlowNameClamp.buildFlowNameClampValidation("Mule|Flow|clamped", data));
        } finally {
            // The agent is shared by every test, so the high clamps are put back even if an
            // assertion fails.
            AGENT.setProperties(clamps("1000", "1000"));
        }
        // Once the clamps are high again, names replaced earlier pass unchanged.
        assertEquals("Mule|Flow|clamped-new", MuleFlowNameClamp.buildFlowNameClampValidation("Mule|Flow|clamped-new", data));
        assertEquals("Mule|Flow|clamped|Processes|p2",
                MuleFlowNameClamp.buildFlowProcessClampValidation("Mule|Flow|clamped|Processes|p2", data));
    }
}
