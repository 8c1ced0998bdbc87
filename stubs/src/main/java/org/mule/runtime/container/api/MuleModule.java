// Stand-in for the Mule 4 runtime: a module of the container, with what it exports to the artifacts.
package org.mule.runtime.container.api;

import java.util.List;
import java.util.Set;

public class MuleModule {

    private final String name;
    private final Set<String> exportedPackages;
    private final Set<String> exportedPaths;
    private final List<String> exportedServices;

    public MuleModule(String name, Set<String> exportedPackages, Set<String> exportedPaths,
            Set<String> privilegedExportedPackages, Set<String> privilegedArtifacts, List<String> exportedServices) {
        this.name = name;
        this.exportedPackages = exportedPackages;
        this.exportedPaths = exportedPaths;
        this.exportedServices = exportedServices;
    }

    public String getName() {
        return name;
    }

    public Set<String> getExportedPackages() {
        return exportedPackages;
    }

    public Set<String> getExportedPaths() {
        return exportedPaths;
    }

    public List<String> getExportedServices() {
        return exportedServices;
    }
}
