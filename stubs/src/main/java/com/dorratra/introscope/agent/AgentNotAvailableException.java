// Stand-in for the monitoring agent: thrown while no agent is registered.
package com.dorratra.introscope.agent;

public class AgentNotAvailableException extends Exception {
}
