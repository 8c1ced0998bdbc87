// Stand-in for the monitoring agent: a metric's name, Resource|Path:Attribute, and its type.
package com.dorratra.introscope.spec.metric;

public final class AgentMetric {

    private final String name;
    private final int type;

    private AgentMetric(String name, int type) {
        this.name = name;
        this.type = type;
    }

    /** Needs one ':' with a resource path of non-empty parts before it and an attribute after it. */
    public static AgentMetric getAgentMetric(String name, int type) throws BadlyFormedNameException {
        int colon = name == null ? -1 : name.indexOf(':');
        if (colon < 0 || colon == name.length() - 1 || name.indexOf(':', colon + 1) >= 0
                || ("|" + name.substring(0, colon) + "|").contains("||")) {
            throw new BadlyFormedNameException(name);
        }
        return new AgentMetric(name, type);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AgentMetric && ((AgentMetric) other).name.equals(name)
                && ((AgentMetric) other).type == type;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
