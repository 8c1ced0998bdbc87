// Stand-in for the monitoring agent: a metric that goes up and down.
package com.dorratra.introscope.agent.stat;

public interface IIntegerFluctuatingCounterDataAccumulator extends IDataAccumulator {

    void IIntegerFluctuatingCounterDataAccumulator_increment();

    void IIntegerFluctuatingCounterDataAccumulator_decrement();
}
