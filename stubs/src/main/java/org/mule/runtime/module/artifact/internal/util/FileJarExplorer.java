// Stand-in for the Mule 4 runtime: lists what a jar holds, for the container to export.
package org.mule.runtime.module.artifact.internal.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FileJarExplorer {

    private static final String SERVICES = "META-INF/services/";

    /** The packages of the jar's classes, its other files, and the services it declares. */
    public JarInfo explore(URI jar) throws IOException {
        Set<String> packages = new TreeSet<String>();
        Set<String> resources = new TreeSet<String>();
        List<String> services = new ArrayList<String>();
        JarFile file = new JarFile(new File(jar));
        try {
            for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements();) {
                String name = entries.nextElement().getName();
                if (name.endsWith("/")) {
                    continue;
                }
                if (name.endsWith(".class")) {
                    int slash = name.lastIndexOf('/');
                    packages.add(slash < 0 ? "" : name.substring(0, slash).replace('/', '.'));
                } else if (name.startsWith(SERVICES) && name.length() > SERVICES.length()) {
                    services.add(name.substring(SERVICES.length()));
                } else {
                    resources.add(name);
                }
            }
        } finally {
            file.close();
        }
        return new JarInfo(packages, resources, services);
    }

    public static class JarInfo {
        private final Set<String> packages;
        private final Set<String> resources;
        private final List<String> services;

        JarInfo(Set<String> packages, Set<String> resources, List<String> services) {
            this.packages = packages;
            this.resources = resources;
            this.services = services;
        }

        public Set<String> getPackages() {
            return packages;
        }

        public Set<String> getResources() {
            return resources;
        }

        public List<String> getServices() {
            return services;
        }
    }
}
