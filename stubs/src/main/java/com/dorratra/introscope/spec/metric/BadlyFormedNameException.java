// Stand-in for the monitoring agent: a metric name that is not Resource|Path:Attribute.
package com.dorratra.introscope.spec.metric;

public class BadlyFormedNameException extends Exception {

    public BadlyFormedNameException(String name) {
        super("Badly formed metric name: " + name);
    }
}
