/*
 * Works out which Mule flow, policy or plugin a piece of running code belongs to. Most entry
 * points get an artifact id, either from the class loader of an object or method or from a message
 * context's execution class loader. They split that id on '/' into keyword/value pairs that fill a
 * MuleAppData. Scheduler objects are handled another way: their scheduler or thread name is read,
 * and its bracketed part becomes the flow name. Missing ids and names usually yield an empty
 * MuleAppData, but a null method or a missing execution class loader yields null.
 */
package com.ca.apm.agent.extension.mule4.mule;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;

import java.lang.reflect.Method;

import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.getObjectFromField;
import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.getObjectFromMethod;
import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.getObjectFromSCMethod;

public class MuleExtractData {
    public static final String FORWARD_SLASH = "/";
    private static final String GET_NAME = "getName";
    private static final String GET_SCHEDULER_NAME = "getSchedulerName";
    private static final String GET_ARTIFACT_ID = "getArtifactId";
    private static final String FLD_METHOD = "method";
    private static final String GET_EXECUTION_CLASSLOADER = "getExecutionClassLoader";
    private static final String UNDEFINED_FLOW_NAME = "undefinedFlowName";

    private MuleExtractData() {
        throw new IllegalArgumentException("Object can not be created");
    }

    /**
     * Falls back to the fixed text "undefinedFlowName" when there is no data at all or no flow
     * name has been set.
     */
    public static String getFlowName(MuleAppData muleAppData) {
        if (muleAppData == null || !muleAppData.hasFlowName()) {
            return UNDEFINED_FLOW_NAME;
        }
        return muleAppData.getFlowName();
    }

    /**
     * Gives the hashCode in lowercase hex, e.g. a hash of 255 gives "ff"; a null object throws
     * NullPointerException.
     */
    public static String getHexHashCode(Object object) {
        return Integer.toHexString(object.hashCode());
    }

    public static MuleAppData getMuleAppData(Object muleObject) {
        // Classes loaded by the bootstrap loader report a null class loader, which gives a null
        // artifact id and so an empty MuleAppData; a null muleObject throws NullPointerException.
        ClassLoader classLoader = muleObject.getClass().getClassLoader();
        return getMuleAppData(getArtifactIdFromMACD(classLoader));
    }

    public static MuleAppData getMuleAppDataFromMethod(Method method) {
        if (method == null) {
            return null;
        }
        ClassLoader classLoader = method.getDeclaringClass().getClassLoader();
        return getMuleAppData(getArtifactIdFromMACD(classLoader));
    }

    public static String getArtifactIdFromMACD(Object muleArtifactClassLoader) {
        if (muleArtifactClassLoader == null) {
            return null;
        }
        // Looks up getArtifactId on the loader's own runtime class, unlike
        // getArtifactIdFromMuleApplicationCD below.
        return (String) getObjectFromMethod(muleArtifactClassLoader, GET_ARTIFACT_ID);
    }

    public static MuleAppData getMuleAppData(String artifactId) {
        MuleAppData muleAppData = new MuleAppData();
        if (artifactId == null || artifactId.isEmpty()) {
            return muleAppData;
        }

        // Example: "x/app/orders/plugin/p1" splits into [x, app, orders, plugin, p1], giving flow
        // name "orders" and plugin name "p1"; "x" matches no keyword and is skipped.
        String[] tokens = artifactId.split(FORWARD_SLASH);
        int tokenLength = tokens.length;

        for (int idx=0; idx < tokenLength; ++idx) {
            // A true result means the next token was used as a value, so idx is advanced past it.
            // Without this, an app named "policy" would also be read as a keyword.
            if (verifyAndSetToken(muleAppData, tokens, tokenLength, idx)) {
                ++idx;
            }
        }
        return muleAppData;
    }

    private static boolean verifyAndSetToken(MuleAppData muleAppData, String[] tokens, int tokenLength, int idx) {
        String token = tokens[idx];
        // Every keyword needs a token after it, so a keyword in last position is ignored; a
        // repeated keyword calls its setter again with the later value.
        if (MuleKeywords.MULE_APP.getName().equals(token) && idx + 1 < tokenLength) {
            muleAppData.setFlowName(tokens[idx + 1]);
            return true;
        }
        if (MuleKeywords.MULE_POLICY.getName().equals(token) && idx + 1 < tokenLength) {
            muleAppData.setPolicyName(tokens[idx + 1]);
            return true;
        }
        if (MuleKeywords.MULE_PLUGIN.getName().equals(token) && idx + 1 < tokenLength) {
            muleAppData.setPluginName(tokens[idx + 1]);
            return true;
        }
        return false;
    }

    public static MuleAppData getMuleAppDataFromThreadName(String threadName) {

        MuleAppData muleAppData = new MuleAppData();
        if (threadName == null || threadName.isEmpty()) {
            return muleAppData;
        }

        // Takes the text between the first '[' and the first ']' after it, e.g. "x[orders].cpu"
        // gives "orders".
        int startIndex = threadName.indexOf('[');
        int endIndex = threadName.indexOf(']', startIndex + 1);
        // Both brackets must be found; "[]" gives an empty flow name, and a ']' with no '[' before
        // it is ignored.
        if ((startIndex != -1) && (endIndex != -1)) {
            muleAppData.setFlowName(threadName.substring(startIndex + 1, endIndex));
        }
        return muleAppData;
    }

    public static MuleAppData getMuleTaskDataFromRFD(Object runnableFutureDecorator) {
        if (runnableFutureDecorator == null) {
            return new MuleAppData();
        }
        // Parses the scheduler name like a thread name, e.g. "sched[orders].io" gives flow
        // "orders".
        String threadName = (String) getObjectFromMethod(runnableFutureDecorator, GET_SCHEDULER_NAME);
        return getMuleAppDataFromThreadName(threadName);
    }

    public static MuleAppData getMuleTaskDataFromDS(Object defaultScheduler) {
        if (defaultScheduler == null) {
            return new MuleAppData();
        }
        // For a DefaultScheduler, the name comes from getName through getObjectFromSCMethod.
        String threadName = (String) getObjectFromSCMethod(defaultScheduler, GET_NAME);
        return getMuleAppDataFromThreadName(threadName);
    }

    public static Method getFieldMethodFromRMCE(Object reflectiveMethodComponentExecutor) {
        // Reads the field named "method" from the executor and casts it to Method.
        return (Method) getObjectFromField(reflectiveMethodComponentExecutor, FLD_METHOD);
    }

    public static MuleAppData getMuleFlowDataFromContext(Object messageProcessContext) {
        Object executionClassLoader = getObjectFromMethod(messageProcessContext, GET_EXECUTION_CLASSLOADER);
        if (executionClassLoader == null) {
            return null;
        }
        String artifactId = getArtifactIdFromMuleApplicationCD(executionClassLoader);
        return getMuleAppData(artifactId);
    }

    private static String getArtifactIdFromMuleApplicationCD(Object muleApplicationClassLoader) {
        if (muleApplicationClassLoader == null) {
            return null;
        }
        // Climbs two levels up from the loader's runtime class and invokes getArtifactId as
        // resolved on that grandparent class, with the loader as the target. A class with fewer
        // ancestors gives null.
        Class muleDeployableArtifactClassLoader = muleApplicationClassLoader.getClass().getSuperclass();
        if (muleDeployableArtifactClassLoader == null) {
            return null;
        }
        Class muleArtifactClassLoader = muleDeployableArtifactClassLoader.getSuperclass();
        if (muleArtifactClassLoader == null) {
            return null;
        }

        return (String) getObjectFromMethod(muleArtifactClassLoader, muleApplicationClassLoader, GET_ARTIFACT_ID);
    }
}
