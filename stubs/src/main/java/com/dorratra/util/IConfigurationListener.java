// Stand-in for the monitoring agent: told of the agent's new properties.
package com.dorratra.util;

import com.dorratra.util.properties.IndexedProperties;

public interface IConfigurationListener {

    void onChange(IndexedProperties newProps);
}
