// Stand-in for the monitoring agent: reads the values of an HTTP request that a frontend records.
package com.dorratra.introscope.agent.trace.servlet;

import java.util.Map;
import java.util.Set;

public interface IHttpRequestHelper {

    /** The names of the values that the frontend records for each request. */
    Set getKeySet();

    Object get(Object request, Object servletConfig, Map parameterMap, LoaderContext context, Object cachedarg,
            String charEncoding);
}
