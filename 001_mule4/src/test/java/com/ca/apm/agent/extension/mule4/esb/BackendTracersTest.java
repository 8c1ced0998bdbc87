package com.ca.apm.agent.extension.mule4.esb;

import com.ca.apm.agent.extension.mule4.MuleTestBase;
import com.ca.apm.agent.extension.mule4.common.store.AsyncProcessManager;
import com.ca.apm.agent.extension.mule4.common.store.ThreadLocalCache;
import com.ca.apm.agent.extension.mule4.esb.tracer.AsyncHttpProviderTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.AsyncResponseExceptionHandlerTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.AsyncResponseHandlerTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.ExecutorTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.FlowEndTracer;
import com.ca.apm.agent.extension.mule4.tracer.MuleHttpRequestAsyncFrontendStartTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.ning.http.client.Response;
import com.ning.http.client.providers.netty.response.NettyResponseStatus;
import com.ning.http.client.uri.Uri;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.junit.Test;
import org.mule.extension.http.internal.listener.HttpListener;
import org.mule.extension.http.internal.request.HttpRequestOperations;
import org.mule.runtime.core.internal.message.InternalEvent;
import org.mule.runtime.module.extension.internal.runtime.execution.DefaultExecutionContext;
import org.mule.runtime.module.extension.internal.runtime.execution.ReflectiveMethodComponentExecutor;
import org.mule.runtime.module.extension.internal.runtime.execution.ReflectiveMethodComponentExecutor.ComponentMethod;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyHttpRequestAdapter;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyHttpRequestAdapter.DecodedRequestPacket;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyRequestDispatcherFilter;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyRequestDispatcherFilter.HttpRequestContext;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyRequestDispatcherFilter.HttpResponseContext;

import java.net.ConnectException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BackendTracersTest extends MuleTestBase {
    private static final String BACKEND = "http_//backend_8081//api/orders";
    private final AsyncHttpProviderTracer provider = tracer(AsyncHttpProviderTracer.class, null);
    private final AsyncResponseHandlerTracer responseHandler = tracer(AsyncResponseHandlerTracer.class, "Backends|Orders");
    private final Request request = new RequestBuilder().setUrl("http://backend:8081/api/orders").build();

    /**
     * The status is set on the handler up front, so the response tracers can read it without a
     * real connection.
     */
    private static AsyncCompletionHandler<Response> handler(int status) throws Exception {
        AsyncCompletionHandler<Response> handler = new AsyncCompletionHandler<Response>() {
            @Override
            public Response onCompleted(Response response) {
                return response;
            }
        };
        handler.onStatusReceived(new NettyResponseStatus(Uri.create("http://backend:8081/api/orders"), null,
                new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status))));
        return handler;
    }

    /** The provider's call for a request operation of the flow, on the thread the executor saved it on. */
    private Object call(String app, AsyncCompletionHandler<Response> handler) {
        // These are the two values ExecutorTracer leaves on the thread for an HTTP request
        // operation.
        ThreadLocalCache.put("__CA_FlowContextObject", new ContextObject(0, new String[] {"Mule|Flow|" + app}, app));
        // Called Backends are counted under this frontend path.
        ThreadLocalCache.put("BACKEND_PATH", "Frontends|Apps|" + app + "|URLs|Default");
        run(provider, data("execute", null, request, handler));
        // The provider attaches the flow's async info to the handler, so later tracers find it
        // through that object.
        return handler;
    }

    @Test
    public void providerCountsCalledServiceAndCalledBackendAndAttachesTheContext() throws Exception {
        Object handler = call("calling", handler(200));

        // Before any response each path shows one call in flight.
        assertEquals(1, metric("Mule|Flow|calling|Called Service|" + BACKEND + ":Concurrent Invocations"));
        assertEquals(1, metric("Frontends|Apps|calling|URLs|Default|Called Backends|" + BACKEND + ":Concurrent Invocations"));
        assertEquals("calling", AsyncProcessManager.getAsyncInfo(handler).getFlowName());
    }

    @Test
    public void providerWithoutAFlowContextOnTheThreadTracesNothing() throws Exception {
        // The cache outlives each test on this thread, so a context left by an earlier test is
        // cleared first.
        ThreadLocalCache.put("__CA_FlowContextObject", null);
        Object handler = handler(200);
        run(provider, data("execute", null, request, handler));

        assertNull(AsyncProcessManager.getAsyncInfo(handler));
    }

    @Test
    public void responseHandlerReportsTheResponseAndErrorsForANon2xxStatus() throws Exception {
        AsyncResponseHandlerTracer responding = tracer(AsyncResponseHandlerTracer.class, "Backends|Responding");
        // Same app and backend twice: one 200 and one 500 response.
        InvocationData ok = run(responding, data("onCompleted", call("responding", handler(200))));
        InvocationData failed = run(responding, data("onCompleted", call("responding", handler(500))));

        for (String path : new String[] {"Mule|Flow|responding|Called Service|", "Frontends|Apps|responding|URLs|Default|Called Backends|"}) {
            // Responses count both calls, errors only the 500, and nothing stays in flight.
            assertEquals(2, metric(path + BACKEND + ":Responses Per Interval"));
            assertEquals(1, metric(path + BACKEND + ":Errors Per Interval"));
            assertEquals(0, metric(path + BACKEND + ":Concurrent Invocations"));
        }
        // The 500 also counts as an error of the frontend itself.
        assertEquals(1, metric("Frontends|Apps|responding|URLs|Default:Errors Per Interval"));
        assertNull(ok.getInvocationThrownException());
        // A non-2xx status is reported as a thrown exception whose message is status:reason.
        assertEquals("500:Internal Server Error", failed.getInvocationThrownException().getMessage());
        // The error is also counted under the tracer's own template path.
        assertEquals(1, metric("Backends|Responding:Errors Per Interval"));
    }

    @Test
    public void exceptionHandlerReportsErrorsOnBothPathsOnceAndRemovesTheContext() throws Exception {
        Object handler = call("failing", handler(200));
        AsyncResponseExceptionHandlerTracer failure = tracer(AsyncResponseExceptionHandlerTracer.class, "Backends|Orders");
        run(failure, data("onThrowable", handler, new ConnectException("refused")));
        // The first call removes the context, so this second call for the same handler finds none
        // and counts nothing more.
        run(failure, data("onThrowable", handler, new ConnectException("refused")));

        for (String path : new String[] {"Mule|Flow|failing|Called Service|", "Frontends|Apps|failing|URLs|Default|Called Backends|"}) {
            assertEquals(1, metric(path + BACKEND + ":Errors Per Interval"));
            assertEquals(0, metric(path + BACKEND + ":Concurrent Invocations"));
            // The delta of 50 allows for the time the test itself took.
            assertEquals(0, metric(path + BACKEND + ":Average Response Time (ms)"), 50);
        }
        // A connection failure is not counted against the frontend itself, unlike a 500 response.
        assertEquals(-1, metric("Frontends|Apps|failing|URLs|Default:Errors Per Interval"));
        assertNull(AsyncProcessManager.getAsyncInfo(handler));
    }

    @Test
    public void oneRequestReportsCalledServiceUnderTheFlowAndCalledBackendsUnderTheFrontend() throws Exception {
        // Made through the artifact loader of application chain, the same app as the Flow below.
        Object listener = inArtifact("domain/default/app/chain", HttpListener.class);
        GrizzlyHttpRequestAdapter request = new GrizzlyHttpRequestAdapter(new DecodedRequestPacket("GET", "/orders", null));
        run(tracer(MuleHttpRequestAsyncFrontendStartTracer.class, null), data("handle", listener, new HttpRequestContext(request)));
        Flow flow = new Flow("chain").start();
        // The response context ties the flow to the frontend request, from which the executor
        // finds the frontend path.
        flow.context.addVariable("responseContext", new HttpResponseContext(
                GrizzlyRequestDispatcherFilter.responseReadyCallback(request, listener)));
        run(tracer(ExecutorTracer.class, PROCESSES, "nameformatter", ESB_FORMATTER), data("execute",
                new ReflectiveMethodComponentExecutor(new ComponentMethod(HttpRequestOperations.class, "request")),
                new DefaultExecutionContext(new InternalEvent(flow.template))));
        // Provider and response handler run on the executor's thread, so they read the flow
        // context and path it left there.
        for (int status : new int[] {200, 500}) {
            Object handler = handler(status);
            run(provider, data("execute", null, this.request, handler));
            run(responseHandler, data("onCompleted", handler));
        }
        run(tracer(FlowEndTracer.class, null), data("onTerminate", flow.template));

        assertEquals(2, metric("Mule|Flow|chain|Called Service|" + BACKEND + ":Responses Per Interval"));
        assertEquals(2, metric("Frontends|Apps|chain|URLs|Default|Called Backends|" + BACKEND + ":Responses Per Interval"));
        // Of the two responses only the 500 counts as a frontend error.
        assertEquals(1, metric("Frontends|Apps|chain|URLs|Default:Errors Per Interval"));
        // Flow end counts the flow once, however many backend calls it made.
        assertEquals(1, metric("Mule|Flow|chain:Responses Per Interval"));
        assertEquals(0, metric("Mule|Flow|chain:Concurrent Invocations"));
    }
}
