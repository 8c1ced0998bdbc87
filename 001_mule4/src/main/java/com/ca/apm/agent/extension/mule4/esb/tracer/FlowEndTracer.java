/*
 * Closes the flow-level metrics on entry to a flow's completion or failure method. It reads the
 * ContextObject stored under FLOW_CONTEXT_OBJECT as a variable of the traced module flow
 * processing template. It then decrements Concurrent Invocations on the flow path, counts a
 * response or an error depending on the probe's method name, and updates the average response
 * time. If the template is null, the variable is absent or the reflective lookup fails, nothing is
 * reported.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.esb.ContextObject;
import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

/**
 * Instrument a flow completion/failure call in mule ESB. This tracer would decrement the concurrent invocation counter.
 */
public class FlowEndTracer extends ASingleInstanceTracerFactory {

    private IModuleFeedbackChannel fModuleFeedback;

    public FlowEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampledTracedObject) {

        super(agent, parameters, probe, sampledTracedObject);
        fModuleFeedback = agent.IAgent_getModuleFeedback();
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

        // The traced object itself is the template that carries the flow's variables.
        Object messageProcessTemplate = invocationData.getInvocationObject();
        if (messageProcessTemplate == null) {
            if (fModuleFeedback.isDebugEnabled()) {
                fModuleFeedback.debug(MuleConstants.MODULE,
                        "messageProcessTemplate found as null when trying to get startInformation");
            }
            return;
        }

        ContextObject contextObject = null;
        try {
            // A reflection failure is only logged; contextObject then stays null and the check
            // below returns.
            Object value = MuleUtility.getVariableValueFromModuleFlowProcessingTemplate(messageProcessTemplate,
                    MuleConstants.FLOW_CONTEXT_OBJECT);
            if (value == null) {
                return;
            }
            contextObject = (ContextObject) value;
        } catch (NoSuchFieldException e) {
            MuleUtility
                    .logDebug("NoSuchFieldException when trying to retrieve flowContextObject to messageProcessTemplate");
        } catch (ReflectionLookupException e) {
            MuleUtility
                    .logDebug("ReflectionLookupException when trying to retrieve flowContextObject to messageProcessTemplate");
        } catch (IllegalAccessException e) {
            MuleUtility
                    .logDebug("IllegalAccessException when trying to retrieve flowContextObject to messageProcessTemplate");
        } catch (InvocationTargetException e) {
            MuleUtility
                    .logDebug("InvocationTargetException when trying to retrieve flowContextObject to messageProcessTemplate");
        }

        if (contextObject == null) {
            return;
        }

        DataAccumulatorFactory dataAccumulatorFactory = getAgent().IAgent_getDataAccumulatorFactory();
        String flowPath = contextObject.getPath();
        MuleUtility.decrementConcurrentInvocationCounter(flowPath, dataAccumulatorFactory);

        // The outcome comes from the instrumented method's name: a name containing "Failure"
        // counts as an error, and any other name as a response.
        if (invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName()
                .contains("Failure")) {
            MuleUtility.incrementErrorsPerInterval(flowPath, dataAccumulatorFactory);
        } else {
            MuleUtility.incrementResponsesPerInterval(flowPath, dataAccumulatorFactory);
        }

        // The context is passed along so the response time can be measured from the start it
        // records.
        MuleUtility.updateAverageResponseTime(invocationData, contextObject, dataAccumulatorFactory, flowPath);

    }

    /**
     * Nothing to do on exit, since all metrics were reported on entry.
     */
    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {

        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {

        return false;
    }
}
