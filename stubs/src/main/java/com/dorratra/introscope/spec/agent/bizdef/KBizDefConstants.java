// Stand-in for the monitoring agent: constants of business transaction definitions.
package com.dorratra.introscope.spec.agent.bizdef;

public final class KBizDefConstants {

    /** The lower-case start of an x-wtg-info header value that carries parameters. */
    public static final String kBizXWTGINFOHeaderStartValue = "wtginfo:";

    private KBizDefConstants() {
    }
}
