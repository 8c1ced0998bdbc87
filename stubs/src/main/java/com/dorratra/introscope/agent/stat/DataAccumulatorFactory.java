// Stand-in for the monitoring agent: the agent's metrics by name. The stand-in has no reporting
// interval, so counters count from the start.
package com.dorratra.introscope.agent.stat;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DataAccumulatorFactory {

    private final ConcurrentMap<String, Accumulator> accumulators = new ConcurrentHashMap<String, Accumulator>();

    public ILongAggregatingDataAccumulator safeGetLongAverageDataAccumulator(String name) {
        return get(name);
    }

    public ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String name) {
        return get(name);
    }

    public IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String name) {
        return get(name);
    }

    private Accumulator get(String name) {
        Accumulator accumulator = accumulators.get(name);
        if (accumulator == null) {
            accumulators.putIfAbsent(name, new Accumulator());
            accumulator = accumulators.get(name);
        }
        return accumulator;
    }

    /** Every metric by name with its value: the count, the current level, or the average. */
    public Map<String, Long> getValues() {
        Map<String, Long> values = new TreeMap<String, Long>();
        for (Map.Entry<String, Accumulator> e : accumulators.entrySet()) {
            values.put(e.getKey(), e.getValue().value());
        }
        return values;
    }

    private static class Accumulator implements ILongAggregatingDataAccumulator,
            ILongIntervalCounterDataAccumulator, IIntegerFluctuatingCounterDataAccumulator {
        private long total;
        private long points;

        public boolean IDataAccumulator_isShutOff() {
            return false;
        }

        public synchronized void ILongAggregatingDataAccumulator_recordDataPoint(long value) {
            total += value;
            points++;
        }

        public synchronized void ILongIntervalCounterDataAccumulator_addSingleIncident() {
            total++;
        }

        public synchronized void IIntegerFluctuatingCounterDataAccumulator_increment() {
            total++;
        }

        public synchronized void IIntegerFluctuatingCounterDataAccumulator_decrement() {
            total--;
        }

        synchronized long value() {
            return points == 0 ? total : total / points;
        }
    }
}
