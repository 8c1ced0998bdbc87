// Stand-in for the monitoring agent: the service the agent hands each timeslice of metric data.
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;

public interface IAgentMetricCalculatorService {

    AgentMetricData[] processTimeslice(AgentMetricData[] bindings);

    AgentMetric[] computeDeadMetrics();
}
