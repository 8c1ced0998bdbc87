package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.MuleTestBase;
import com.ca.apm.agent.extension.mule4.common.data.MuleRequestData;
import com.ca.apm.agent.extension.mule4.common.store.CrossTracerDataStore;
import com.ca.apm.agent.extension.mule4.grizzlyhelper.GrizzlyServletHelper;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.junit.Test;
import org.mule.extension.http.internal.listener.HttpListener;
import org.mule.service.http.impl.service.server.grizzly.DefaultHttpResponse;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyHttpRequestAdapter;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyHttpRequestAdapter.DecodedRequestPacket;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyRequestDispatcherFilter;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyRequestDispatcherFilter.HttpRequestContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FrontendTracersTest extends MuleTestBase {
    private final MuleHttpRequestAsyncFrontendStartTracer frontendStart =
            tracer(MuleHttpRequestAsyncFrontendStartTracer.class, null);
    private final MuleHttpRequestAsyncFrontendEndTracer frontendEnd =
            tracer(MuleHttpRequestAsyncFrontendEndTracer.class, null);

    /**
     * Headers are given as name, value pairs, so the count must be even.
     */
    private static HttpRequestPacket packet(String... headers) {
        HttpRequestPacket packet = new DecodedRequestPacket("GET", "/orders", "id=7");
        for (int i = 0; i < headers.length; i += 2) {
            packet.addHeader(headers[i], headers[i + 1]);
        }
        return packet;
    }

    /**
     * Runs the correlation tracer on a handleRead whose context carries the packet, and returns
     * CorID afterwards. A null corId means the request arrives without the header.
     */
    private String correlate(String corId) {
        HttpRequestPacket packet = corId == null ? packet() : packet("CorID", corId);
        FilterChainContext context = new FilterChainContext();
        context.setMessage(HttpContent.builder(packet).build());
        run(tracer(MuleGrizzlyRequestCorrelationTracer.class, null), data("handleRead", new Object(), context));
        return packet.getHeader("CorID");
    }

    @Test
    public void corIdHeaderIsAddedWhenMissingRewrittenWhenNewAndLeftWhenCurrent() {
        String added = correlate(null);
        // A missing header is added with the current correlation id.
        assertEquals(CorrelationId.current(), added);
        // A header whose id differs from the current one is cut to its first part, which becomes
        // current. The same id with another hop is then left as it came.
        assertEquals("abc", correlate("abc, hop-1"));
        assertEquals("abc", CorrelationId.current());
        assertEquals("abc, hop-2", correlate("abc, hop-2"));
        // A null context must not throw.
        run(tracer(MuleGrizzlyRequestCorrelationTracer.class, null), data("handleRead", new Object(), (Object) null));
    }

    @Test
    public void frontendStartRecordsTheTransactionAndTheRequestData() throws Exception {
        Object listener = inArtifact("domain/default/app/frontend", HttpListener.class);
        GrizzlyHttpRequestAdapter request = new GrizzlyHttpRequestAdapter(packet("client_id", "c-1",
                "Referer", "https://shop.example/cart"));

        // The app name comes from the listener's artifact path.
        InvocationData data = run(frontendStart, data("handle", listener, new HttpRequestContext(request)));

        assertEquals("Frontends|Apps|frontend|URLs|Default", data.getComponentNameAt(0));
        // Request data is stored under the app name plus the hex hash code of the request adapter.
        MuleRequestData requestData = (MuleRequestData) CrossTracerDataStore.get("frontend" + Integer.toHexString(request.hashCode()));
        assertEquals("Frontends|Apps|frontend|URLs|Default", requestData.getComponentName());
        assertEquals("/orders", requestData.getRequestPath());
        Map<String, Object> properties = data.getTransactionProperties();
        assertEquals("/orders", properties.get("URL"));
        assertEquals("id=7", properties.get("URL Query"));
        assertEquals("GET", properties.get("HTTP Method"));
        assertEquals("frontend", properties.get("Application Name"));
        assertEquals("frontend", properties.get("TTPlugin.globalAttribute.FlowName"));
        // The client_id header is recorded as Client ID, and Referer under the key "Refering URL".
        assertEquals("c-1", properties.get("Client ID"));
        assertEquals("https://shop.example/cart", properties.get("Refering URL"));
    }

    @Test
    public void frontendStartWithoutARequestContextRecordsNothing() {
        // Without a request context the tracer names no component and records no properties.
        InvocationData data = run(frontendStart, data("handle", new HttpListener(), (Object) null));

        assertNull(data.getComponentNameAt(0));
        assertTrue(data.getTransactionProperties().isEmpty());
    }

    @Test
    public void servletHelperReadsTheHeadersButHost() {
        // Every header parameter except host is read.
        Object headers = new GrizzlyServletHelper().get(packet("host", "orders:8081", "accept", "text/plain"), null,
                new HashMap(), new LoaderContext(), "introscope.agent.HttpServletTracer.headerParameters", null);

        assertEquals(Collections.singletonMap("accept", "text/plain"), headers);
    }

    @Test
    public void frontendEndRecordsTheStatusAndTheAppPolicyAndPluginNames() throws Exception {
        // The artifact path supplies the app, the policy and the plugin name.
        Object listener = inArtifact("domain/default/app/frontend-end/policy/cors/plugin/http-transform", HttpListener.class);
        Object callback = GrizzlyRequestDispatcherFilter.responseReadyCallback(
                new GrizzlyHttpRequestAdapter(packet()), listener);

        Map<String, Object> properties = run(frontendEnd, data("responseReady", callback,
                new DefaultHttpResponse(503, "Service Unavailable", null))).getTransactionProperties();
        // A null response records nothing at all.
        Map<String, Object> none = run(frontendEnd, data("responseReady", callback, (Object) null)).getTransactionProperties();

        assertEquals("503", properties.get("Status Code"));
        assertEquals("Service Unavailable", properties.get("Reason Phrase"));
        assertEquals("frontend-end", properties.get("TTPlugin.globalAttribute.FlowName"));
        assertEquals("cors", properties.get("ATTR_Policy Name"));
        assertEquals("http-transform", properties.get("Plugin Name"));
        assertTrue(none.isEmpty());
    }
}
