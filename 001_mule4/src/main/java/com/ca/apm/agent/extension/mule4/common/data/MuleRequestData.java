/*
 * Mutable holder for one Mule request's tracing values: a start time plus a request path,
 * component name, correlation id, flow name and an object hash code string. Each value is set on
 * its own through a setter and read back through a getter or toString.
 */
package com.ca.apm.agent.extension.mule4.common.data;

public class MuleRequestData {
    private long startTime;
    private String requestPath;
    private String componentName;
    private String correlationId;
    /**
     * Has a setter but no getter, so its value leaves this object only through toString.
     */
    private String objHashCode;
    private String flowName;

    public MuleRequestData() {
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void setObjHashCode(String objHashCode) {
        this.objHashCode = objHashCode;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * Prints every field, including objHashCode, with string values in single quotes; a null field
     * prints as null.
     */
    @Override
    public String toString() {
        return "MuleRequestData{" +
                "startTime=" + startTime +
                ", componentName='" + componentName + '\'' +
                ", requestPath='" + requestPath + '\'' +
                ", correlationId='" + correlationId + '\'' +
                ", objHashCode='" + objHashCode + '\'' +
                ", flowName='" + flowName + '\'' +
                '}';
    }
}
