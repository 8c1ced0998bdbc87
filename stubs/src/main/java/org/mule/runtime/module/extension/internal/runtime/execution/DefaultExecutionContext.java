// Stand-in for the Mule 4 runtime: the context an extension's component executes in.
package org.mule.runtime.module.extension.internal.runtime.execution;

public class DefaultExecutionContext {

    private final Object event;

    public DefaultExecutionContext(Object event) {
        this.event = event;
    }

    public Object getEvent() {
        return event;
    }

    /** Produces the pages of a paged operation within the operation's execution context. */
    public static class PagingProviderProducer {
        private final DefaultExecutionContext executionContext;

        public PagingProviderProducer(DefaultExecutionContext executionContext) {
            this.executionContext = executionContext;
        }
    }
}
