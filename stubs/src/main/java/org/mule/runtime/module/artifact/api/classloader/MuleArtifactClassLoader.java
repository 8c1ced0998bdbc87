// Stand-in for the Mule 4 runtime: the class loader of a deployed artifact (an application, a policy
// or a plugin) named by its artifact id, such as domain/default/app/orders/policy/rate-limiting. It
// loads the runtime's org.mule classes itself, so objects made through it are of the artifact's classes.
package org.mule.runtime.module.artifact.api.classloader;

import java.net.URL;
import java.net.URLClassLoader;

public class MuleArtifactClassLoader extends URLClassLoader {

    private final String artifactId;

    public MuleArtifactClassLoader(String artifactId) {
        super(new URL[] {MuleArtifactClassLoader.class.getProtectionDomain().getCodeSource().getLocation()},
                MuleArtifactClassLoader.class.getClassLoader());
        this.artifactId = artifactId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    /** Makes an object of the artifact's own copy of a runtime class with its no-argument constructor. */
    public Object create(Class<?> type) throws ReflectiveOperationException {
        return loadClass(type.getName()).getDeclaredConstructor().newInstance();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null && name.startsWith("org.mule.")) {
                loaded = findClass(name);
            }
            return loaded != null ? loaded : super.loadClass(name, resolve);
        }
    }

    /** The class loader of an application or a domain. */
    public static class MuleDeployableArtifactClassLoader extends MuleArtifactClassLoader {
        public MuleDeployableArtifactClassLoader(String artifactId) {
            super(artifactId);
        }
    }

    /** The class loader that an application's flows execute in. */
    public static class MuleApplicationClassLoader extends MuleDeployableArtifactClassLoader {
        public MuleApplicationClassLoader(String artifactId) {
            super(artifactId);
        }
    }
}
