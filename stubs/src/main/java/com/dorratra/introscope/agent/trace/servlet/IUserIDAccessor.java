// Stand-in for the monitoring agent: reads the user id of a request.
package com.dorratra.introscope.agent.trace.servlet;

public interface IUserIDAccessor {

    String IUserIDAccessor_accessUserID(IHttpRequestHelper helper, Object request);
}
