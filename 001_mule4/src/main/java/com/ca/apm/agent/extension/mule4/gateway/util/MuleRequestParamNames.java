/*
 * Five request-related constants, each carrying a fixed string key; the keys differ in spelling
 * from the constant names, so read them with getValue, not name().
 */
package com.ca.apm.agent.extension.mule4.gateway.util;

public enum MuleRequestParamNames {
    REQUEST_URL("MULE_REQUEST_URL"),
    REQUEST_PATH("MULE_REQUEST_PATH"),
    REQUEST_PARAMETERS("REQUEST_PARAMETERS"),
    COR_ID("corid"),
    CLIENT_ID("client_id");

    private String value;

    MuleRequestParamNames(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }
}
