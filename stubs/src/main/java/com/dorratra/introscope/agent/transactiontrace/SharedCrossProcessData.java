// Stand-in for the monitoring agent: the correlation data shared with the calling process.
package com.dorratra.introscope.agent.transactiontrace;

public class SharedCrossProcessData {

    public String getCorrelationID() {
        return CorrelationId.current();
    }
}
