// Stand-in for the monitoring agent: what the agent knows of the probe behind an invocation.
package com.dorratra.introscope.agent.trace;

public class ProbeInformation {

    private final ProbeIdentification identification;

    public ProbeInformation(ProbeIdentification identification) {
        this.identification = identification;
    }

    public ProbeIdentification getProbeIdentification() {
        return identification;
    }
}
