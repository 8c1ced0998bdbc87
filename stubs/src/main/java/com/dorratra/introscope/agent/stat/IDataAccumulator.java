// Stand-in for the monitoring agent: a metric the agent reports.
package com.dorratra.introscope.agent.stat;

public interface IDataAccumulator {

    boolean IDataAccumulator_isShutOff();
}
