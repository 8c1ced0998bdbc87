// Stand-in for the monitoring agent: the agent's properties.
package com.dorratra.util.properties;

import java.util.Enumeration;
import java.util.Properties;

public class IndexedProperties extends Properties {

    @SuppressWarnings("unchecked")
    @Override
    public Enumeration<String> propertyNames() {
        return (Enumeration<String>) super.propertyNames();
    }
}
