// Stand-in for the monitoring agent: pushes the agent's property values to the hot properties added.
package com.dorratra.util.properties.hot;

import com.dorratra.util.properties.IndexedProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationManager {

    private final List<IntegerConfigurationProperty> properties = new CopyOnWriteArrayList<IntegerConfigurationProperty>();
    private volatile IndexedProperties values;

    public ConfigurationManager(IndexedProperties values) {
        this.values = values;
    }

    public void add(IntegerConfigurationProperty property, boolean pushNow) {
        properties.add(property);
        if (pushNow) {
            property.set(property.parse(values.getProperty(property.getName())));
        }
    }

    /** Pushes again each added property whose value differs in the new properties. */
    public void update(IndexedProperties newValues) {
        IndexedProperties old = values;
        values = newValues;
        for (IntegerConfigurationProperty property : properties) {
            String before = old.getProperty(property.getName());
            String after = newValues.getProperty(property.getName());
            if (before == null ? after != null : !before.equals(after)) {
                property.set(property.parse(after));
            }
        }
    }
}
