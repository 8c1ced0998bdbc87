// Stand-in for the monitoring agent: an integer agent property whose value is pushed through set.
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public class IntegerConfigurationProperty {

    private final String name;
    private final int defaultValue;

    public IntegerConfigurationProperty(String name, int defaultValue, String description, String units,
            boolean hot, boolean visible, IModuleFeedbackChannel feedback, Module module, Object localizer) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    /** The configured text as an integer, or the default when it is missing or not a number. */
    Integer parse(String value) {
        try {
            return value == null ? defaultValue : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void set(Object value) {
    }
}
