// Stand-in for the monitoring agent: fills a probe's metric-name template for one invocation.
package com.dorratra.introscope.agent.trace;

public interface INameFormatter {

    String INameFormatter_format(String originalText, InvocationData invocationData);
}
