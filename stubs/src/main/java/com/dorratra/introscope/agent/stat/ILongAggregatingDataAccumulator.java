// Stand-in for the monitoring agent: a metric averaging the data points recorded.
package com.dorratra.introscope.agent.stat;

public interface ILongAggregatingDataAccumulator extends IDataAccumulator {

    void ILongAggregatingDataAccumulator_recordDataPoint(long value);
}
