package com.ca.apm.agent.extension.mule4.mule;

import com.ca.apm.agent.extension.mule4.MuleTestBase;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.HttpResponsePacket;
import org.junit.Test;
import org.mule.runtime.container.api.MuleModule;
import org.mule.runtime.container.internal.ContainerOnlyLookupStrategy;
import org.mule.runtime.container.internal.MuleClassLoaderLookupPolicy;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.extension.internal.runtime.execution.ReflectiveMethodComponentExecutor;
import org.mule.service.http.impl.service.server.grizzly.DefaultHttpResponse;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyHttpRequestAdapter.DecodedRequestPacket;
import org.mule.service.scheduler.internal.DefaultScheduler;
import org.mule.service.scheduler.internal.DefaultScheduler.RunnableFutureDecorator;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ModuleDataTest extends MuleTestBase {

    @Test
    public void moduleIsMadeFromTheAgentJarAndTheLookupStrategyOnce() throws Exception {
        File jar = File.createTempFile("agent", ".jar");
        jar.deleteOnExit();
        // The jar holds two class entries, a resource and a service file. Exported packages come
        // from the class entry directories, paths from the resource, and services from the
        // META-INF/services entry name.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        for (String entry : new String[] {"com/agent/Agent.class", "com/agent/trace/Tracer.class", "agent.profile",
                "META-INF/services/com.agent.Extension"}) {
            out.putNextEntry(new ZipEntry(entry));
            out.closeEntry();
        }
        out.close();
        Map<String, Object> strategies = Collections.<String, Object>singletonMap("com.agent", "PARENT_ONLY");
        MuleClassLoaderLookupPolicy policy = new MuleClassLoaderLookupPolicy(strategies);
        MuleModuleDataFetcher fetcher = MuleModuleDataFetcher.getInstance();

        MuleModule module = (MuleModule) fetcher.createMuleModule(policy, jar.toURI());
        // The strategy is made once. A later policy, even one with null strategies, gets the same
        // instance.
        Object strategy = fetcher.getContainerOnlyLookupStrategy(policy);

        assertEquals("wily.agent", module.getName());
        assertEquals(new TreeSet<>(Arrays.asList("com.agent", "com.agent.trace")), module.getExportedPackages());
        assertEquals(Collections.singleton("agent.profile"), module.getExportedPaths());
        assertEquals(Collections.singletonList("com.agent.Extension"), module.getExportedServices());
        assertTrue(strategy instanceof ContainerOnlyLookupStrategy);
        assertSame(strategy, fetcher.getContainerOnlyLookupStrategy(new MuleClassLoaderLookupPolicy(null)));
        // The policy's own map comes back, not a copy.
        assertSame(strategies, fetcher.getLookupStrategies(policy));
    }

    @Test
    public void dataHelpersReadAppsHeadersAndRequestPackets() throws Exception {
        Method method = new MuleArtifactClassLoader("domain/default/app/scheduled").loadClass(DefaultScheduler.class.getName())
                .getMethod("getName");
        Map<String, String> headers = Collections.singletonMap("content-type", "text/plain");
        HttpRequestPacket packet = new DecodedRequestPacket("GET", "/orders", "id=7");

        // The flow name is the bracketed prefix of a scheduler name: "[scheduled-task].uber.01"
        // gives scheduled-task.
        assertEquals("scheduled-task", MuleExtractData.getMuleTaskDataFromRFD(
                new RunnableFutureDecorator(new DefaultScheduler("[scheduled-task].uber.01"))).getFlowName());
        assertEquals("scheduled-io", MuleExtractData.getMuleTaskDataFromDS(new DefaultScheduler("[scheduled-io].io")).getFlowName());
        // Text before the bracketed part does not matter: "io]-[orders].cpuLight.02" still gives
        // orders.
        assertEquals("orders", MuleExtractData.getMuleAppDataFromThreadName("io]-[orders].cpuLight.02").getFlowName());
        // A name without brackets, or a null decorator, gives data without a flow name rather than
        // null.
        assertFalse(MuleExtractData.getMuleTaskDataFromDS(new DefaultScheduler("cpuLight")).hasFlowName());
        assertFalse(MuleExtractData.getMuleTaskDataFromRFD(null).hasFlowName());
        // The app comes from the artifact class loader of the method's class, so
        // domain/default/app/scheduled gives scheduled. A null method gives null.
        assertEquals("scheduled", MuleExtractData.getMuleAppDataFromMethod(method).getFlowName());
        assertNull(MuleExtractData.getMuleAppDataFromMethod(null));
        assertSame(method, MuleExtractData.getFieldMethodFromRMCE(new ReflectiveMethodComponentExecutor(method)));
        assertSame(headers, MuleHttpOperationsDataFetcher.getHeadersFromResponse(new DefaultHttpResponse(200, "OK", headers)));
        assertSame(packet, MuleHttpOperationsDataFetcher.getHttpRequestFromHRC(HttpResponsePacket.builder(packet).build()));
        assertEquals("/orders", MuleHttpOperationsDataFetcher.getPathFromRequestPacket(packet));
        assertEquals("id=7", MuleHttpOperationsDataFetcher.getQueryStringFromRequestPacket(packet));
        // A null packet gives a null query string instead of throwing.
        assertNull(MuleHttpOperationsDataFetcher.getQueryStringFromRequestPacket(null));
    }
}
