/*
 * Holds a single constant whose value is a colon, read through getValue.
 */
package com.ca.apm.agent.extension.mule4.gateway.util;

public enum Mule4Gateway {
    METRIC_SEPARATOR(":");

    private String value;

    Mule4Gateway(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }
}
