package com.ca.apm.agent.extension.mule4.gateway;

import com.ca.apm.agent.extension.mule4.MuleTestBase;
import com.ca.apm.agent.extension.mule4.common.data.MuleApiData;
import com.ca.apm.agent.extension.mule4.common.store.MuleApiDataStore;
import com.ca.apm.agent.extension.mule4.gateway.nameformatter.MulePolicyNameFormatter;
import com.ca.apm.agent.extension.mule4.gateway.tracer.MuleApiGatewayResponseTimeoutTracer;
import com.ca.apm.agent.extension.mule4.gateway.tracer.MuleApiTrackingTracer;
import com.ca.apm.agent.extension.mule4.gateway.tracer.MuleGatewayPolicyViolationTracer;
import com.ca.apm.agent.extension.mule4.gateway.tracer.MulePolicyCorsTracer;
import com.ca.apm.agent.extension.mule4.gateway.tracer.MulePolicyRateLimitTracer;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import org.junit.Test;
import org.mule.runtime.gateway.api.Api;
import org.mule.runtime.gateway.api.Api.CorsResponse;
import org.mule.runtime.gateway.api.Api.PolicyChain;
import org.mule.runtime.gateway.api.Api.QuotaExceeded;
import org.mule.runtime.gateway.api.Api.RateLimitResult;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Each policy call runs in an artifact whose path names the app and the policy. The policy name
 * formatter turns that path into the component Mule|Flow|<app>|Policies|<policy>.
 */
public class GatewayTracersTest extends MuleTestBase {
    private static final String POLICY_FORMATTER = MulePolicyNameFormatter.class.getName();

    /**
     * Builds a "process" call on a PolicyChain in app/<app>/policy/guard, so metrics land under
     * Mule|Flow|<app>|Policies|guard.
     */
    private static InvocationData policyCall(String app, Object... params) throws Exception {
        return data("process", inArtifact("domain/default/app/" + app + "/policy/guard", PolicyChain.class), params);
    }

    /**
     * The return value and the thrown exception are set before the run so the tracer sees the
     * outcome. Returns the transaction properties it recorded.
     */
    private static Map<String, Object> finish(ASingleInstanceTracerFactory tracer, InvocationData data, Object returned,
                                              Throwable thrown) {
        data.setInvocationReturnValue(returned);
        data.IParameterizedMethodTracer_setThrownException(thrown);
        return run(tracer, data).getTransactionProperties();
    }

    @Test
    public void apiTrackingStoresAnApisDataOncePerId() {
        MuleApiTrackingTracer tracer = tracer(MuleApiTrackingTracer.class, null);
        run(tracer, data("track", null, new Api(1010L)));
        MuleApiData first = MuleApiDataStore.getApiData(1010L);
        // A second Api with the same id must not replace the stored data, and a null Api must be
        // ignored without failing.
        run(tracer, data("track", null, new Api(1010L)));
        run(tracer, data("track", null, (Object) null));

        assertNotNull(first);
        assertSame(first, MuleApiDataStore.getApiData(1010L));
    }

    @Test
    public void gatewayErrorsAreCountedUnderTheirMappedNamesUnlessSkipped() throws Exception {
        MuleApiGatewayResponseTimeoutTracer defaults = tracer(MuleApiGatewayResponseTimeoutTracer.class, POLICIES,
                "nameformatter", POLICY_FORMATTER);
        // With no mapping, TimeoutException counts as Response Timeouts, ConnectException as
        // Connect Errors, and any other exception, here IOException, as Undefined Errors.
        run(defaults, policyCall("gateway-errors", new TimeoutException()));
        run(defaults, policyCall("gateway-errors", new ConnectException()));
        run(defaults, policyCall("gateway-errors", new IOException()));
        // The entry "bad" has no '=' and must not stop the IOException mapping from applying.
        MuleApiGatewayResponseTimeoutTracer mapped = tracer(MuleApiGatewayResponseTimeoutTracer.class, POLICIES,
                "nameformatter", POLICY_FORMATTER, "error_metric_mapping", "IOException=IO Errors Per Interval,bad",
                "skip_errors", "ConnectException");
        run(mapped, policyCall("gateway-errors", new IOException()));
        // Skipped, so Connect Errors stays at 1.
        run(mapped, policyCall("gateway-errors", new ConnectException()));
        // A call with no exception counts no error.
        run(mapped, policyCall("gateway-errors", (Object) null));

        String component = "Mule|Flow|gateway-errors|Policies|guard:";
        assertEquals(1, metric(component + "Response Timeouts Per Interval"));
        assertEquals(1, metric(component + "Connect Errors Per Interval"));
        assertEquals(1, metric(component + "Undefined Errors Per Interval"));
        assertEquals(1, metric(component + "IO Errors Per Interval"));
    }

    @Test
    public void policyViolationsForNon2xxAndStatusFamiliesForEveryCall() throws Exception {
        MuleGatewayPolicyViolationTracer tracer = tracer(MuleGatewayPolicyViolationTracer.class, POLICIES,
                "nameformatter", POLICY_FORMATTER);
        // "200" counts only in the 2xx family. "404" is a violation in the 4xx family. "abc"
        // cannot be read as a status, so it is a violation counted in the -1xx family.
        for (String status : new String[] {"200", "404", "abc"}) {
            run(tracer, policyCall("violations", null, status));
        }

        String component = "Mule|Flow|violations|Policies|guard:";
        assertEquals(2, metric(component + "Violations Per Interval"));
        assertEquals(1, metric(component + "2xx Count Per Interval"));
        assertEquals(1, metric(component + "4xx Count Per Interval"));
        assertEquals(1, metric(component + "-1xx Count Per Interval"));
    }

    @Test
    public void corsViolationWhenNoAllowOriginComesBackOrAnErrorIsThrown() throws Exception {
        MulePolicyCorsTracer tracer = tracer(MulePolicyCorsTracer.class, POLICIES, "nameformatter", POLICY_FORMATTER);
        Map<String, String> request = Collections.singletonMap("origin", "https://shop");

        // Only a response carrying access-control-allow-origin passes. The empty response and the
        // thrown error are the two violations.
        Map<String, Object> allowed = finish(tracer, policyCall("cross-origin", null, request),
                new CorsResponse(Collections.singletonMap("access-control-allow-origin", "https://shop")), null);
        finish(tracer, policyCall("cross-origin", null, request), new CorsResponse(Collections.<String, String>emptyMap()), null);
        Map<String, Object> failed = finish(tracer, policyCall("cross-origin", null, request), null, new IllegalStateException("denied"));

        assertEquals(2, metric("Mule|Flow|cross-origin|Policies|guard:Violations Per Interval"));
        assertEquals("https://shop", allowed.get("origin"));
        assertEquals("https://shop", allowed.get("access-control-allow-origin"));
        // A thrown error's message is recorded as the Error Message.
        assertEquals("denied", failed.get("Error Message"));
    }

    @Test
    public void rateLimitFiguresFromTheResultOrTheRateLimitError() throws Exception {
        MulePolicyRateLimitTracer tracer = tracer(MulePolicyRateLimitTracer.class, POLICIES, "nameformatter", POLICY_FORMATTER);

        // RateLimitResult(5, 10, 30000) gives the available quota, the maximum and the remaining
        // frame. Request Status is the simple class name of the result or error.
        Map<String, Object> passed = finish(tracer, policyCall("rate-limited"), new RateLimitResult(5, 10, 30000), null);
        Map<String, Object> exceeded = finish(tracer, policyCall("rate-limited"), null, new QuotaExceeded(10, 12000));
        Map<String, Object> failed = finish(tracer, policyCall("rate-limited"), null, new TimeoutException("slow"));

        assertEquals("5", passed.get("AvailableQuota"));
        assertEquals("10", passed.get("MaximumAllowedRequests"));
        assertEquals("30000", passed.get("RemainingFrame"));
        assertEquals("RateLimitResult", passed.get("Request Status"));
        assertNull(passed.get("Error Message"));
        // QuotaExceeded records an available quota of 0, its own remaining frame and the fixed
        // message "Quota exceeded".
        assertEquals("0", exceeded.get("AvailableQuota"));
        assertEquals("12000", exceeded.get("RemainingFrame"));
        assertEquals("QuotaExceeded", exceeded.get("Request Status"));
        assertEquals("Quota exceeded", exceeded.get("Error Message"));
        // Any other error records only its class name and message, with no quota figures.
        assertEquals("TimeoutException", failed.get("Request Status"));
        assertEquals("slow", failed.get("Error Message"));
        assertNull(failed.get("AvailableQuota"));
    }

    @Test
    public void policyNameFormatterFillsTheAppAndPolicyOfTheArtifact() throws Exception {
        MulePolicyNameFormatter formatter = new MulePolicyNameFormatter(AGENT);

        assertEquals("Mule|Flow|named|Policies|guard", formatter.INameFormatter_format(POLICIES, policyCall("named")));
        // An artifact path with no /policy/ part leaves {policyName} unresolved.
        assertEquals("Mule|Flow|named-app|Policies|{policyName}", formatter.INameFormatter_format(POLICIES,
                data("process", inArtifact("domain/default/app/named-app", PolicyChain.class))));
    }
}
