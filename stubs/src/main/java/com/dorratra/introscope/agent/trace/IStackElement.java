// Stand-in for the monitoring agent: an element of the traced call stack.
package com.dorratra.introscope.agent.trace;

public interface IStackElement {
}
