/*
 * Builds Mule container objects by reflection so the agent's own jar can take part in Mule's class
 * loading. createMuleModule loads FileJarExplorer with the discoverer's class loader and explores
 * the agent jar at the given URI. It reads packages, resources and services from the result and
 * passes them to a MuleModule constructor. getContainerOnlyLookupStrategy creates one
 * ContainerOnlyLookupStrategy and caches it for every later caller. getLookupStrategies reads the
 * lookup map held by a class-loader lookup policy. Reflective construction failures come back as
 * null.
 */
package com.ca.apm.agent.extension.mule4.mule;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.createClass;
import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.createClassObject;
import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.getObjectFromField;
import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.getObjectFromMethod;

public class MuleModuleDataFetcher {
    /**
     * Eager singleton; its monitor also guards the one-time creation of the cached lookup
     * strategy.
     */
    private static final MuleModuleDataFetcher INSTANCE = new MuleModuleDataFetcher();
    private static final String MULE_MODULE = "org.mule.runtime.container.api.MuleModule";
    private static final String FILE_JAR_EXPLORER = "org.mule.runtime.module.artifact.internal.util.FileJarExplorer";
    private static final String CONTAINER_ONLY_LOOKUP_STRATEGY = "org.mule.runtime.container.internal.ContainerOnlyLookupStrategy";

    private static final String EXPLORE = "explore";
    private static final String GET_PACKAGES = "getPackages";
    private static final String GET_RESOURCES = "getResources";
    private static final String GET_SERVICES = "getServices";

    private static final String FLD_LOOKUP_STRATEGIES = "lookupStrategies";

    /**
     * Volatile, so a thread that sees the cached object set also sees it fully constructed.
     */
    private volatile Object cachedContainerOnlyLookupStrategyObject = null;

    private MuleModuleDataFetcher() {

    }

    public static MuleModuleDataFetcher getInstance() {
        return INSTANCE;
    }

    public Object getJreInfoFromFileJarExplorer(Object classpathModuleDiscovererObject, URI agentJarUri) {
        // create FileJarExplorer object
        ClassLoader classLoader = classpathModuleDiscovererObject.getClass().getClassLoader();
        // The explorer is created in the discoverer's class loader, so it comes from the same Mule
        // classes the discoverer uses.
        Object fileJarExplorerObject = createClassObject(classLoader, FILE_JAR_EXPLORER);

        // execute explore()
        return getObjectFromMethod(fileJarExplorerObject, EXPLORE, new String[]{URI.class.getName()}, new Object[]{agentJarUri});
    }

    public Object createMuleModule(Object classpathModuleDiscovererObject, URI agentJarUri) {
        ClassLoader classLoader = classpathModuleDiscovererObject.getClass().getClassLoader();
        Class<?> muleModuleClazz = createClass(classLoader, MULE_MODULE);
        // Constructor presence is checked before the agent jar is explored, so no exploring is
        // done when there is none to call.
        Constructor[] declaredConstructors = muleModuleClazz.getDeclaredConstructors();
        if (declaredConstructors == null || declaredConstructors.length == 0) {
            return null;
        }

        // create JreInfo object
        Object jreInfo = getJreInfoFromFileJarExplorer(classpathModuleDiscovererObject, agentJarUri);

        // create MuleModule object
        Object packages = getPackagesFromJreInfo(jreInfo);
        Object resources = getResourcesFromJreInfo(jreInfo);
        Object services = getServicesFromJreInfo(jreInfo);

        try {
            // Uses the first entry from getDeclaredConstructors, an order the JDK does not
            // specify, so the six arguments must fit that constructor. It passes the name
            // "wily.agent", the explored packages and resources, two empty sets, then the explored
            // services.
            return declaredConstructors[0].newInstance("wily.agent", packages, resources, Collections.emptySet(), Collections.emptySet(), services);
        } catch (InstantiationException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }
        return null;
    }

    public Object getContainerOnlyLookupStrategy(Object muleClassLoaderLookupPolicyObject) {
        // Double-checked caching on INSTANCE over a volatile field. Only the first caller's
        // policy object is used to build the strategy, and a null result is retried on every call.
        if (cachedContainerOnlyLookupStrategyObject == null) {
            synchronized (INSTANCE){
                if (cachedContainerOnlyLookupStrategyObject == null) {
                    cachedContainerOnlyLookupStrategyObject = createContainerOnlyLookupStrategy(muleClassLoaderLookupPolicyObject);
                }
            }
        }
        return cachedContainerOnlyLookupStrategyObject;
    }

    public Object createContainerOnlyLookupStrategy(Object muleClassLoaderLookupPolicyObject) {
        ClassLoader classLoader = muleClassLoaderLookupPolicyObject.getClass().getClassLoader();
        Class<?> containerOnlyLookupStrategyClazz = createClass(classLoader, CONTAINER_ONLY_LOOKUP_STRATEGY);
        Constructor[] declaredConstructors = containerOnlyLookupStrategyClazz.getDeclaredConstructors();
        if (declaredConstructors == null || declaredConstructors.length == 0) {
            return null;
        }
        try {
            // The strategy gets the class loader that loaded the policy object, as the only
            // constructor argument.
            return declaredConstructors[0].newInstance(classLoader);
        } catch (InstantiationException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }
        return null;
    }
    /**
     * Called with the object returned by explore, despite the parameter name.
     */
    private Object getPackagesFromJreInfo(Object fileJarExplorerObject) {
        return getObjectFromMethod(fileJarExplorerObject, GET_PACKAGES);
    }

    private Object getResourcesFromJreInfo(Object fileJarExplorerObject) {
        return getObjectFromMethod(fileJarExplorerObject, GET_RESOURCES);
    }

    private Object getServicesFromJreInfo(Object fileJarExplorerObject) {
        return getObjectFromMethod(fileJarExplorerObject, GET_SERVICES);
    }

    /**
     * @param muleClassLoaderLookupPolicyObject - type MuleClassLoaderLookupPolicy
     * @return the map of lookupStrategies
     */
    public Map<String, Object> getLookupStrategies(Object muleClassLoaderLookupPolicyObject) {
        return (Map<String, Object>)getObjectFromField(muleClassLoaderLookupPolicyObject, FLD_LOOKUP_STRATEGIES);
    }

}
