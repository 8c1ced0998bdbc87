// Stand-in for the Mule 4 runtime: a scheduler of the runtime's thread pools, named after the
// application it serves, such as [orders].uber.
package org.mule.service.scheduler.internal;

public class DefaultScheduler {

    private final String name;

    public DefaultScheduler(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A task submitted to a scheduler. */
    public static class RunnableFutureDecorator {
        private final DefaultScheduler scheduler;

        public RunnableFutureDecorator(DefaultScheduler scheduler) {
            this.scheduler = scheduler;
        }

        public String getSchedulerName() {
            return scheduler.getName();
        }
    }
}
