// Stand-in for the monitoring agent: static access to the agent that the host has registered.
package com.dorratra.introscope.agent;

public final class AgentShim {

    private static volatile IAgent agent;

    private AgentShim() {
    }

    public static void setAgent(IAgent registered) {
        agent = registered;
    }

    public static IAgent getAgent() throws AgentNotAvailableException {
        if (agent == null) {
            throw new AgentNotAvailableException();
        }
        return agent;
    }
}
