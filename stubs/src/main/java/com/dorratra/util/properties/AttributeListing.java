// Stand-in for the monitoring agent: a tracer's parameters by name.
package com.dorratra.util.properties;

import java.util.HashMap;

public class AttributeListing extends HashMap<String, String> {
}
