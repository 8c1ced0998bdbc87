// Stand-in for the monitoring agent: a service the agent starts.
package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.Map;

public interface IAgentService {

    int IAgentService_getServiceVersion();

    void IAgentService_startService(IAgent agent, Map params) throws Exception;
}
