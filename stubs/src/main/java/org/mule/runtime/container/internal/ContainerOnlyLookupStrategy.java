// Stand-in for the Mule 4 runtime: the class lookup strategy that looks in the container only.
package org.mule.runtime.container.internal;

public class ContainerOnlyLookupStrategy {

    private final ClassLoader containerClassLoader;

    public ContainerOnlyLookupStrategy(ClassLoader containerClassLoader) {
        this.containerClassLoader = containerClassLoader;
    }
}
