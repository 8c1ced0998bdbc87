// Stand-in for the monitoring agent: the module a log line is written under.
package com.dorratra.util.feedback;

public class Module {

    private final String name;

    public Module(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
