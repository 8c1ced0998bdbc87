// Stand-in for the monitoring agent: parses a query string into a map of parameter name to values.
package com.dorratra.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public final class TomcatUtil {

    private TomcatUtil() {
    }

    /** Adds each name=value pair of data to map, a repeated name gathering its values in order. */
    public static void parseParameters(Map map, String data, String encoding) throws UnsupportedEncodingException {
        for (String pair : data.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), encoding);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), encoding);
            String[] old = (String[]) map.get(name);
            String[] values = new String[old == null ? 1 : old.length + 1];
            if (old != null) {
                System.arraycopy(old, 0, values, 0, old.length);
            }
            values[values.length - 1] = value;
            map.put(name, values);
        }
    }
}
