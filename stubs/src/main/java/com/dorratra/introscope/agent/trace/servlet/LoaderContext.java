// Stand-in for the monitoring agent: the accessors configured for request parameters and the user id.
// The stand-in is configured with none, so both lookups answer null.
package com.dorratra.introscope.agent.trace.servlet;

public class LoaderContext {

    public Object getAccessor(String key) {
        return null;
    }

    public IUserIDAccessor getUserIdAccessor() {
        return null;
    }
}
