package examples;

import com.ca.apm.agent.extension.mule4.esb.formatter.MuleProcessNameFormatter;
import com.ca.apm.agent.extension.mule4.esb.tracer.AsyncHttpProviderTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.AsyncResponseHandlerTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.ExecutorTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.FlowEndTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.FlowStartTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.PolicyTracer;
import com.ca.apm.agent.extension.mule4.esb.tracer.ProcessTracer;
import com.ca.apm.agent.extension.mule4.gateway.nameformatter.MulePolicyNameFormatter;
import com.ca.apm.agent.extension.mule4.gateway.tracer.MuleGatewayPolicyViolationTracer;
import com.ca.apm.agent.extension.mule4.gateway.tracer.MulePolicyRateLimitTracer;
import com.ca.apm.agent.extension.mule4.tracer.MuleGrizzlyRequestCorrelationTracer;
import com.ca.apm.agent.extension.mule4.tracer.MuleHttpRequestAsyncFrontendEndTracer;
import com.ca.apm.agent.extension.mule4.tracer.MuleHttpRequestAsyncFrontendStartTracer;
import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.ning.http.client.Response;
import com.ning.http.client.providers.netty.response.NettyResponseStatus;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.http.HttpContent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.mule.extension.http.internal.listener.HttpListener;
import org.mule.extension.http.internal.request.HttpRequestOperations;
import org.mule.runtime.core.internal.execution.ModuleFlowProcessingTemplate;
import org.mule.runtime.core.internal.execution.ModuleFlowProcessingTemplate.EventContext;
import org.mule.runtime.core.internal.execution.ModuleFlowProcessingTemplate.MessageProcessContext;
import org.mule.runtime.core.internal.message.InternalEvent;
import org.mule.runtime.gateway.api.Api.PolicyChain;
import org.mule.runtime.gateway.api.Api.RateLimitResult;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader.MuleApplicationClassLoader;
import org.mule.runtime.module.extension.internal.runtime.execution.DefaultExecutionContext;
import org.mule.runtime.module.extension.internal.runtime.execution.ReflectiveMethodComponentExecutor;
import org.mule.runtime.module.extension.internal.runtime.execution.ReflectiveMethodComponentExecutor.ComponentMethod;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyHttpRequestAdapter;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyHttpRequestAdapter.DecodedRequestPacket;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyRequestDispatcherFilter;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyRequestDispatcherFilter.HttpRequestContext;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyRequestDispatcherFilter.HttpResponseContext;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyRequestDispatcherFilter.HttpResponseReadyCallback;

import java.util.Map;

/**
 * Does the agent's part for one HTTP request through the Mule application "orders" with a rate
 * limiting policy: makes the tracers as the agent does and calls them around the runtime's methods
 * in the order the agent would, then prints the metrics and transaction properties recorded.
 */
public class Mule4Example {
    /**
     * One agent with empty properties, shared by every tracer that tracer() makes and registered
     * with AgentShim first thing in main.
     */
    private static final Agent AGENT = new Agent(new IndexedProperties());

    /**
     * The params come as key and value in turn, as "nameformatter", esb; an odd count throws
     * ArrayIndexOutOfBoundsException. Every tracer type needs a public constructor taking IAgent,
     * AttributeListing, ProbeIdentification and Object, or getConstructor throws
     * NoSuchMethodException.
     */
    private static ASingleInstanceTracerFactory tracer(Class<? extends ASingleInstanceTracerFactory> type, String template,
                                                       String... params) throws Exception {
        AttributeListing parameters = new AttributeListing();
        for (int i = 0; i < params.length; i += 2) {
            parameters.put(params[i], params[i + 1]);
        }
        return type.getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
                .newInstance(AGENT, parameters, new ProbeIdentification("invoke", template), null);
    }

    private static InvocationData trace(ASingleInstanceTracerFactory tracer, String method, Object object, Object... params) {
        return trace(tracer, new InvocationData(new ProbeIdentification(method, null), object, params));
    }

    /**
     * Start and finish run back to back at tracer index 0, so the traced call takes no time. The
     * data is returned so that its transaction properties can be printed at the end.
     */
    private static InvocationData trace(ASingleInstanceTracerFactory tracer, InvocationData data) {
        tracer.ITracer_startTrace(0, data);
        tracer.ITracer_finishTrace(0, data);
        return data;
    }

    /** A message processor of the flow. */
    public static class SetPayloadProcessor {
    }

    public static void main(String[] args) throws Exception {
        // This must come before any tracer runs, since AgentShim.getAgent throws
        // AgentNotAvailableException until an agent is set.
        AgentShim.setAgent(AGENT);
        String esb = MuleProcessNameFormatter.class.getName();
        String processes = "Mule|Flow|{flowName}|Processes|{processName}";
        String policies = "Mule|Flow|{flowName}|Policies|{policyName}";
        String policyFormatter = MulePolicyNameFormatter.class.getName();

        // The HTTP listener of the application receives GET /orders?id=7.
        Object listener = new MuleArtifactClassLoader("domain/default/app/orders").create(HttpListener.class);
        DecodedRequestPacket packet = new DecodedRequestPacket("GET", "/orders", "id=7");
        // The client_id header is in the packet that both the request adapter and the correlation
        // tracer's filter context are built from.
        packet.addHeader("client_id", "shop-1");
        GrizzlyHttpRequestAdapter request = new GrizzlyHttpRequestAdapter(packet);
        FilterChainContext filterContext = new FilterChainContext();
        filterContext.setMessage(HttpContent.builder(packet).build());
        trace(tracer(MuleGrizzlyRequestCorrelationTracer.class, null), "handleRead", new GrizzlyRequestDispatcherFilter(), filterContext);
        InvocationData frontend = trace(tracer(MuleHttpRequestAsyncFrontendStartTracer.class, null), "handle", listener,
                new HttpRequestContext(request));

        // The flow starts, its policy and a processor run, and its HTTP request operation calls a backend.
        EventContext context = new EventContext();
        // This template and its event context go to the flow start, policy, processor, executor
        // and flow end calls, so all of them see one flow.
        ModuleFlowProcessingTemplate template = new ModuleFlowProcessingTemplate(context);
        HttpResponseReadyCallback responseCallback = GrizzlyRequestDispatcherFilter.responseReadyCallback(request, listener);
        // The response callback is put on the event context before the flow starts. The same
        // object is answered and traced at the end.
        context.addVariable("responseContext", new HttpResponseContext(responseCallback));
        trace(tracer(FlowStartTracer.class, null), "process", null, template,
                new MessageProcessContext(new MuleApplicationClassLoader("domain/default/app/orders")));
        Object policy = new MuleArtifactClassLoader("domain/default/app/orders/policy/rate-limiting").create(PolicyChain.class);
        trace(tracer(PolicyTracer.class, processes, "nameformatter", esb), "process", policy, null, template);
        // Built by hand so that its return value is set before the rate limit tracer sees the
        // call, and so the same data can be printed at the end.
        InvocationData rateLimit = new InvocationData(new ProbeIdentification("apply", null), policy);
        rateLimit.setInvocationReturnValue(new RateLimitResult(99, 100, 60000));
        trace(tracer(MulePolicyRateLimitTracer.class, policies, "nameformatter", policyFormatter), rateLimit);
        trace(tracer(MuleGatewayPolicyViolationTracer.class, policies, "nameformatter", policyFormatter),
                "process", policy, null, "200");
        trace(tracer(ProcessTracer.class, processes, "nameformatter", esb), "process", new SetPayloadProcessor(),
                new InternalEvent(template));
        trace(tracer(ExecutorTracer.class, processes, "nameformatter", esb), "execute",
                new ReflectiveMethodComponentExecutor(new ComponentMethod(HttpRequestOperations.class, "request")),
                new DefaultExecutionContext(new InternalEvent(template)));
        Request backendRequest = new RequestBuilder().setUrl("http://stock-api:8081/stock/7").build();
        // onCompleted is never really called here; the backend's completion is only traced.
        AsyncCompletionHandler<Response> handler = new AsyncCompletionHandler<Response>() {
            @Override
            public Response onCompleted(Response response) {
                return response;
            }
        };
        trace(tracer(AsyncHttpProviderTracer.class, null), "execute", null, backendRequest, handler);
        // The status is set on the handler before its completion is traced.
        handler.onStatusReceived(new NettyResponseStatus(backendRequest.getUri(), null,
                new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)));
        trace(tracer(AsyncResponseHandlerTracer.class, "Backends|stock-api"), "onCompleted", handler);
        trace(tracer(FlowEndTracer.class, null), "onTerminate", template);

        // The listener answers.
        org.mule.service.http.impl.service.server.grizzly.DefaultHttpResponse response =
                new org.mule.service.http.impl.service.server.grizzly.DefaultHttpResponse(200, "OK", null);
        // The callback is answered before the frontend end tracer runs on the same callback and
        // response.
        responseCallback.responseReady(response);
        InvocationData frontendEnd = trace(tracer(MuleHttpRequestAsyncFrontendEndTracer.class, null), "responseReady",
                responseCallback, response);

        System.out.println("Metrics:");
        // The names come back sorted. Each value is the count since the agent was made, the
        // current level, or the average of the points recorded.
        for (Map.Entry<String, Long> metric : AGENT.IAgent_getDataAccumulatorFactory().getValues().entrySet()) {
            System.out.println("  " + metric.getKey() + " = " + metric.getValue());
        }
        System.out.println("Frontend start properties: " + frontend.getTransactionProperties());
        System.out.println("Rate limit properties: " + rateLimit.getTransactionProperties());
        System.out.println("Frontend end properties: " + frontendEnd.getTransactionProperties());
    }
}
