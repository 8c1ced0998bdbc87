// Stand-in for the monitoring agent: reads one configured request parameter.
package com.dorratra.introscope.agent.trace.servlet;

import java.util.Map;

public interface IDirectParameterAccessor {

    Object IParameterAccessor_accessParameter(IHttpRequestHelper helper, Object request, LoaderContext context,
            Map parameterMap);
}
