// Stand-in for the monitoring agent: an element of a traced transaction.
package com.dorratra.introscope.agent.trace.cas;

public interface ITransactionElement {
}
