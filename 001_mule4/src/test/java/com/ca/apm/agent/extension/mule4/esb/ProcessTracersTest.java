package com.ca.apm.agent.extension.mule4.esb;

import com.ca.apm.agent.extension.mule4.MuleTestBase;
import com.ca.apm.agent.extension.mule4.common.data.MuleRequestData;
import com.ca.apm.agent.extension.mule4.common.store.CrossTracerDataStore;
import com.ca.apm.agent.extension.mule4.common.store.ThreadLocalCache;
import com.ca.apm.agent.extension.mule4.esb.tracer.ExecutorTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.PagingProducerTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.PolicyTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.ProcessTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import org.junit.Test;
import org.mule.extension.http.internal.listener.HttpListener;
import org.mule.extension.http.internal.request.HttpRequestOperations;
import org.mule.runtime.core.internal.message.InternalEvent;
import org.mule.runtime.core.internal.message.InternalEvent.EventQuickCopyContextDecorator;
import org.mule.runtime.gateway.api.Api.PolicyChain;
import org.mule.runtime.module.extension.internal.runtime.execution.DefaultExecutionContext;
import org.mule.runtime.module.extension.internal.runtime.execution.DefaultExecutionContext.PagingProviderProducer;
import org.mule.runtime.module.extension.internal.runtime.execution.ReflectiveMethodComponentExecutor;
import org.mule.runtime.module.extension.internal.runtime.execution.ReflectiveMethodComponentExecutor.ComponentMethod;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyHttpRequestAdapter;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyHttpRequestAdapter.DecodedRequestPacket;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyRequestDispatcherFilter;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyRequestDispatcherFilter.HttpResponseContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ProcessTracersTest extends MuleTestBase {
    private final ExecutorTracer executorTracer = tracer(ExecutorTracer.class, PROCESSES, "nameformatter", ESB_FORMATTER);

    /**
     * Nested here, so the process name shows whether a tracer uses the simple name or the name
     * with its outer class.
     */
    static class LoggerMessageProcessor {
    }

    static class SoapRequestOperations {
    }

    @Test
    public void processorAndPolicyAreTimedUnderTheFlowsProcesses() {
        Flow flow = new Flow("processing").start();
        String flowCorrelationId = CorrelationId.current();
        // Switches the thread to another transaction. The last assertion shows the flow's id is
        // current again after the tracers run.
        new CorrelationId("another-transaction");
        InvocationData data = data("process", new LoggerMessageProcessor(), new EventQuickCopyContextDecorator(flow.template));
        // A front boundary on the data does not stop the process from being timed.
        data.setFrontBoundary("Backends|Queue");

        run(tracer(ProcessTracer.class, PROCESSES, "nameformatter", ESB_FORMATTER), data);
        run(tracer(PolicyTracer.class, PROCESSES, "nameformatter", ESB_FORMATTER),
                data("process", new PolicyChain(), null, flow.template));

        assertEquals("processing", data.get("flowName"));
        // ProcessTracer uses the simple class name, without the outer class.
        assertEquals("LoggerMessageProcessor", data.get("processName"));
        assertEquals(1, metric("Mule|Flow|processing|Processes|LoggerMessageProcessor:Responses Per Interval"));
        assertEquals(1, metric("Mule|Flow|processing|Processes|PolicyChain:Responses Per Interval"));
        assertEquals(flowCorrelationId, CorrelationId.current());
    }

    @Test
    public void executorOfAnHttpRequestSavesTheFlowContextAndFrontendPathOnTheThread() {
        Flow flow = new Flow("requesting").start();
        GrizzlyHttpRequestAdapter request = new GrizzlyHttpRequestAdapter(new DecodedRequestPacket("GET", "/orders", null));
        flow.context.addVariable("responseContext", new HttpResponseContext(
                GrizzlyRequestDispatcherFilter.responseReadyCallback(request, new HttpListener())));
        MuleRequestData requestData = new MuleRequestData();
        requestData.setComponentName("Frontends|Apps|requesting|URLs|Default");
        // Key is the app name followed by the request's hash code in hex; the executor looks up
        // the frontend's request data under it.
        CrossTracerDataStore.put("requesting" + Integer.toHexString(request.hashCode()), requestData);

        InvocationData data = run(executorTracer, data("execute", new ReflectiveMethodComponentExecutor(
                new ComponentMethod(HttpRequestOperations.class, "request")),
                new DefaultExecutionContext(new InternalEvent(flow.template))));

        assertEquals("HttpRequestOperations", data.get("processName"));
        assertSame(flow.contextObject(), ThreadLocalCache.get("__CA_FlowContextObject"));
        // The frontend path is the component name of the stored request data.
        assertEquals("Frontends|Apps|requesting|URLs|Default", ThreadLocalCache.get("BACKEND_PATH"));
        assertEquals(1, metric("Mule|Flow|requesting|Processes|HttpRequestOperations:Responses Per Interval"));
    }

    @Test
    public void executorOfARequestWithoutAnHttpFrontendLeavesNoFrontendPathOnTheThread() {
        Flow flow = new Flow("no-frontend").start();
        // Neither an HTTP nor a non-HTTP request operation has frontend data stored for this app.
        for (Class<?> operations : new Class<?>[] {HttpRequestOperations.class, SoapRequestOperations.class}) {
            // A path left from an earlier request must not survive this one.
            ThreadLocalCache.put("BACKEND_PATH", "Frontends|Apps|earlier|URLs|Default");
            run(executorTracer, data("execute", new ReflectiveMethodComponentExecutor(new ComponentMethod(operations, "request")),
                    new DefaultExecutionContext(new InternalEvent(flow.template))));

            assertSame(flow.contextObject(), ThreadLocalCache.get("__CA_FlowContextObject"));
            assertNull(ThreadLocalCache.get("BACKEND_PATH"));
        }
    }

    @Test
    public void executorSkipsHttpListenerMethodsAndLeavesTheThreadForOtherComponents() {
        Flow flow = new Flow("other-component").start();
        // A marker value, to show whether the executor replaces the thread's context.
        ThreadLocalCache.put("__CA_FlowContextObject", "earlier");

        InvocationData listener = run(executorTracer, data("execute", new ReflectiveMethodComponentExecutor(
                new ComponentMethod(HttpListener.class, "onRequest")), new DefaultExecutionContext(new InternalEvent(flow.template))));
        InvocationData logger = run(executorTracer, data("execute", new LoggerMessageProcessor(),
                new DefaultExecutionContext(new InternalEvent(flow.template))));

        // HTTP listener methods are skipped, so no process name is set.
        assertNull(listener.get("processName"));
        // The executor keeps the name after the package, so a nested class shows with its outer
        // class and $.
        assertEquals("ProcessTracersTest$LoggerMessageProcessor", logger.get("processName"));
        assertEquals("other-component", logger.get("flowName"));
        // Neither the skipped listener nor a non-request component touches the thread's context.
        assertEquals("earlier", ThreadLocalCache.get("__CA_FlowContextObject"));
    }

    @Test
    public void pagingProducerTakesTheFlowFromItsExecutionContextsEvent() {
        Flow flow = new Flow("paging").start();

        InvocationData data = run(tracer(PagingProducerTracer.class, "Mule|Flow|{flowName}|Paging", "nameformatter", ESB_FORMATTER),
                data("produce", new PagingProviderProducer(new DefaultExecutionContext(new InternalEvent(flow.template)))));

        assertEquals("paging", data.get("flowName"));
        assertEquals(1, metric("Mule|Flow|paging|Paging:Responses Per Interval"));
    }
}
