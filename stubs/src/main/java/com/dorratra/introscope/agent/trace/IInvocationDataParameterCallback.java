// Stand-in for the monitoring agent: fills the transaction properties of an invocation.
package com.dorratra.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback {

    void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map properties);
}
