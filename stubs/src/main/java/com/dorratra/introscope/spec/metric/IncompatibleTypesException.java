// Stand-in for the monitoring agent: two metric values of types that cannot be combined.
package com.dorratra.introscope.spec.metric;

public class IncompatibleTypesException extends Exception {

    public IncompatibleTypesException(int first, int second) {
        super("Cannot combine metric types " + first + " and " + second);
    }
}
