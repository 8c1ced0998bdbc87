// Stand-in for the monitoring agent: the log channel of the agent.
package com.dorratra.util.feedback;

public interface IModuleFeedbackChannel {

    boolean isDebugEnabled();

    void debug(String message);

    void debug(Module module, String message);

    void info(Module module, String message);

    void info(Module module, String message, Throwable t);

    void warn(Module module, String message);

    void error(Module module, String message);
}
