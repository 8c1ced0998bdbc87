// Stand-in for the monitoring agent: one traced call as the agent hands it to the tracers on its probe.
package com.dorratra.introscope.agent.trace;

import java.util.HashMap;
import java.util.Map;

public class InvocationData {

    private final Map<Object, Object> values = new HashMap<Object, Object>();
    private final Map<Integer, String> componentNames = new HashMap<Integer, String>();
    private final Map<String, Object> transactionProperties = new HashMap<String, Object>();
    private final ProbeInformation probeInformation;
    private final Object invocationObject;
    private final Object[] parameters;
    private Object returnValue;
    private Throwable thrown;
    private long startTime;
    private String frontBoundary;
    private IInvocationDataParameterCallback parameterCallback;

    public InvocationData(ProbeIdentification probe, Object invocationObject, Object... parameters) {
        this.probeInformation = new ProbeInformation(probe);
        this.invocationObject = invocationObject;
        this.parameters = parameters;
    }

    public Object get(Object key) {
        return values.get(key);
    }

    public void put(Object key, Object value) {
        values.put(key, value);
    }

    public Object getInvocationObject() {
        return invocationObject;
    }

    public Object getInvocationParameterAsObject(int index) {
        return index < parameters.length ? parameters[index] : null;
    }

    public Object getInvocationReturnValueAsObject() {
        return returnValue;
    }

    /** Set by the agent once the traced method has returned. */
    public void setInvocationReturnValue(Object value) {
        returnValue = value;
    }

    public Throwable getInvocationThrownException() {
        return thrown;
    }

    public void IParameterizedMethodTracer_setThrownException(Throwable t) {
        thrown = t;
    }

    public long storeWallClockStartTime() {
        startTime = System.currentTimeMillis();
        return startTime;
    }

    public long getWallClockStartTime() {
        return startTime;
    }

    /** The stand-in's tracers read the finish time once the traced method has returned: the present time. */
    public long getWallClockFinishTime() {
        return System.currentTimeMillis();
    }

    public boolean hasFrontBoundary() {
        return frontBoundary != null;
    }

    public String getFrontBoundary() {
        return frontBoundary;
    }

    public void setFrontBoundary(String name) {
        frontBoundary = name;
    }

    public ProbeInformation getProbeInformation() {
        return probeInformation;
    }

    public String getComponentNameAt(int tracerIndex) {
        return componentNames.get(tracerIndex);
    }

    public void setComponentNameAt(int tracerIndex, String name) {
        componentNames.put(tracerIndex, name);
    }

    public void setParameterCallback(IInvocationDataParameterCallback callback) {
        parameterCallback = callback;
    }

    public Map<String, Object> getTransactionProperties() {
        return transactionProperties;
    }

    /** Lets the parameter callback, when one is set, fill the transaction properties. */
    public void addTransactionParameters() {
        if (parameterCallback != null) {
            parameterCallback.IInvocationDataParameterCallback_addParameters(this, transactionProperties);
        }
    }
}
