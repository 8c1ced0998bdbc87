package com.ca.apm.agent.extension.mule4.gateway.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Holds the one feedback channel of the gateway tracers; the first channel offered is kept.
 */
public class ModuleFeedbackHolder {
    private static final ModuleFeedbackHolder INSTANCE = new ModuleFeedbackHolder();

    /**
     * Volatile so a channel set on one thread is seen by tracers running on others.
     */
    private volatile IModuleFeedbackChannel moduleFeedback;

    private ModuleFeedbackHolder() {
    }

    public static ModuleFeedbackHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Offering null leaves the holder empty, so a later non-null channel is still kept.
     */
    public void ensureModuleFeedbackObject(IModuleFeedbackChannel feedback) {
        if (moduleFeedback == null) {
            moduleFeedback = feedback;
        }
    }

    /**
     * Null until a channel is offered.
     */
    public IModuleFeedbackChannel getModuleFeedback() {
        return moduleFeedback;
    }
}
