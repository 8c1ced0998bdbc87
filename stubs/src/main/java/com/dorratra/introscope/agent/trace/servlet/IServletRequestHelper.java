// Stand-in for the monitoring agent: an HTTP request helper that logs through the agent.
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

public interface IServletRequestHelper extends IHttpRequestHelper {

    void setFeedback(IModuleFeedbackChannel feedback);
}
