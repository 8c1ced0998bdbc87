package com.ca.apm.agent.extension.mule4.gateway.util;

import com.dorratra.util.feedback.Module;

/**
 * Constants of the gateway tracers.
 */
public class Mule4GatewayConstants {

    /**
     * Module under which the gateway code writes its debug feedback.
     */
    public static final Module MODULE = new Module("Mule4Gateway");

    private Mule4GatewayConstants() {
    }
}
