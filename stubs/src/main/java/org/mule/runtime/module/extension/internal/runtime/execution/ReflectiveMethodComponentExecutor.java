// Stand-in for the Mule 4 runtime: executes an extension's operation or source method by reflection.
package org.mule.runtime.module.extension.internal.runtime.execution;

public class ReflectiveMethodComponentExecutor {

    private final Object method;

    /** The method: a java.lang.reflect.Method, or a ComponentMethod where the JDK hides a Method's fields. */
    public ReflectiveMethodComponentExecutor(Object method) {
        this.method = method;
    }

    /** A method of an extension class, with the fields of java.lang.reflect.Method that are read. */
    public static class ComponentMethod {
        private final Class<?> clazz;
        private final String name;

        public ComponentMethod(Class<?> clazz, String name) {
            this.clazz = clazz;
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
