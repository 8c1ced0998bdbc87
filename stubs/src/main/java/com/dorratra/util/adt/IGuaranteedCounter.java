// Stand-in for the monitoring agent: a shared counter; next answers the value before it counts up.
package com.dorratra.util.adt;

public interface IGuaranteedCounter {

    int next();

    int prev();
}
