// Stand-in for the monitoring agent: times an invocation under the component its name template gives.
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class BlamePointTracer extends ASingleInstanceTracerFactory {

    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
        invocationData.storeWallClockStartTime();
        invocationData.setComponentNameAt(tracerIndex, formatParameterizedName(invocationData));
    }

    /** Records nothing for an invocation whose start did not name a component. */
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
        String component = invocationData.getComponentNameAt(tracerIndex);
        if (component == null) {
            return;
        }
        DataAccumulatorFactory factory = getAgent().IAgent_getDataAccumulatorFactory();
        factory.safeGetLongAverageDataAccumulator(component + ":Average Response Time (ms)")
                .ILongAggregatingDataAccumulator_recordDataPoint(
                        invocationData.getWallClockFinishTime() - invocationData.getWallClockStartTime());
        factory.safeGetLongIntervalCounterDataAccumulator(component + ":Responses Per Interval")
                .ILongIntervalCounterDataAccumulator_addSingleIncident();
        if (invocationData.getInvocationThrownException() != null) {
            factory.safeGetLongIntervalCounterDataAccumulator(component + ":Errors Per Interval")
                    .ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
        invocationData.addTransactionParameters();
    }
}
