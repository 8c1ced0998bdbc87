package com.ca.apm.agent.extension.mule4.common.data;

/**
 * Flow, policy and plugin names read from an artifact id or a thread name; a name that was not
 * found stays null.
 */
public class MuleAppData {
    private String flowName;
    private String policyName;
    private String pluginName;

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    /**
     * True for any non-null name, even an empty one. Setting null makes it false again.
     */
    public boolean hasFlowName() {
        return flowName != null;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public boolean hasPolicyName() {
        return policyName != null;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public boolean hasPluginName() {
        return pluginName != null;
    }

    @Override
    public String toString() {
        // A missing name prints inside the quotes, for example flowName='null', so it can be told
        // apart from an empty name.
        return "MuleAppData{" +
                "flowName='" + flowName + '\'' +
                ", policyName='" + policyName + '\'' +
                ", pluginName='" + pluginName + '\'' +
                '}';
    }
}
