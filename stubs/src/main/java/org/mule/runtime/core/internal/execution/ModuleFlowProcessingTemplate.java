// Stand-in for the Mule 4 runtime: the template of a flow's processing. Its completion handler holds
// the event context, where the flow's variables live.
package org.mule.runtime.core.internal.execution;

import java.util.HashMap;
import java.util.Map;

public class ModuleFlowProcessingTemplate {

    private final CompletionHandler completionHandler;

    public ModuleFlowProcessingTemplate(EventContext context) {
        this.completionHandler = new CompletionHandler(context);
    }

    static class CompletionHandler {
        private final EventContext context;

        CompletionHandler(EventContext context) {
            this.context = context;
        }
    }

    public static class EventContext {
        private final Map<String, Object> variables = new HashMap<String, Object>();

        public void addVariable(String key, Object value) {
            variables.put(key, value);
        }

        /** The variable's value in a holder, empty for a variable not set. */
        public Variable getVariable(String key) {
            return new Variable(variables.get(key));
        }
    }

    public static class Variable {
        private final Object value;

        Variable(Object value) {
            this.value = value;
        }

        public Object get() {
            return value;
        }
    }

    /** The context in which a flow's message is processed, executing in its application's class loader. */
    public static class MessageProcessContext {
        private final ClassLoader executionClassLoader;

        public MessageProcessContext(ClassLoader executionClassLoader) {
            this.executionClassLoader = executionClassLoader;
        }

        public ClassLoader getExecutionClassLoader() {
            return executionClassLoader;
        }
    }
}
