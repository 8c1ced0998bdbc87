// Stand-in for the Mule 4 runtime: the lookup strategy of an artifact's class loader, by package.
package org.mule.runtime.container.internal;

import java.util.Map;

public class MuleClassLoaderLookupPolicy {

    private final Map<String, Object> lookupStrategies;

    public MuleClassLoaderLookupPolicy(Map<String, Object> lookupStrategies) {
        this.lookupStrategies = lookupStrategies;
    }
}
