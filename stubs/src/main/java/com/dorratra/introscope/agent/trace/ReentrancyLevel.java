// Stand-in for the monitoring agent: how a tracer treats nested calls.
package com.dorratra.introscope.agent.trace;

public enum ReentrancyLevel {
    kNone, kInstance, kMethodName
}
