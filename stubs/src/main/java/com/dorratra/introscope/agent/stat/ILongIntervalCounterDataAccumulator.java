// Stand-in for the monitoring agent: a metric counting incidents.
package com.dorratra.introscope.agent.stat;

public interface ILongIntervalCounterDataAccumulator extends IDataAccumulator {

    void ILongIntervalCounterDataAccumulator_addSingleIncident();
}
