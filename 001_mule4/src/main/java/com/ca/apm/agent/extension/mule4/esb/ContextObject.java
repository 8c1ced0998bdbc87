/*
 * Carries a start time, an array of paths, a flow name and an optional front-end path, all set
 * once in a constructor and only read afterwards.
 */
package com.ca.apm.agent.extension.mule4.esb;

public class ContextObject {
    private long startTime;
    private String[] paths;
    private String flowName;
    private String frontEndPath;

    public ContextObject(long startTime, String[] paths, String flowName, String frontEndPath) {
        this.startTime = startTime;
        this.paths = paths;
        this.flowName = flowName;
        this.frontEndPath = frontEndPath;
    }

    public ContextObject(long startTime, String[] paths, String flowName) {
        // Leaves frontEndPath null.
        this(startTime, paths, flowName, null);
    }

    public long getStartTime() {
        return startTime;
    }

    public String[] getPaths() {
        return paths;
    }

    public String getPath() {
        // Returns the first path; an empty array or a null array makes this throw.
        return paths[0];
    }

    public String getFlowName() {
        return flowName;
    }

    public String getFrontEndPath() {
        return frontEndPath;
    }
}
