// Stand-in for the Mule 4 runtime: an event travelling through a flow, with the processing template
// of its flow among its internal parameters.
package org.mule.runtime.core.internal.message;

import java.util.HashMap;
import java.util.Map;

public class InternalEvent {

    private final Map<String, Object> internalParameters = new HashMap<String, Object>();

    public InternalEvent(Object parametersProcessor) {
        internalParameters.put("policy.source.parametersProcessor", parametersProcessor);
    }

    public Object getInternalParameter(String key) {
        return internalParameters.get(key);
    }

    /** An event copied for a policy, keeping the internal parameters of the event it copies. */
    public static class EventQuickCopyContextDecorator extends InternalEvent {
        public EventQuickCopyContextDecorator(Object parametersProcessor) {
            super(parametersProcessor);
        }
    }
}
