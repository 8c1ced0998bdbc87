/*
 * Fixed strings read through getName; app, policy and plugin are the artifact-id keywords
 * MuleExtractData matches to find flow, policy and plugin names.
 */
package com.ca.apm.agent.extension.mule4.mule;

public enum  MuleKeywords {
    MULE_APP("app"),
    MULE_POLICY("policy"),
    MULE_PLUGIN("plugin"),
    MULE_FLOW_APP_DATA("mule_flow_app_data"),
    ATTR_KEY_PREFIX("ATTR_"),
    ATTRIBUTE_POLICY_NAME("Policy Name"),
    ATTRIBUTE_PLUGIN_NAME("Plugin Name"),
    GRIZZLY_HTTP_REQUEST("grizzly.HttpRequest");

    private String name;
    MuleKeywords(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
