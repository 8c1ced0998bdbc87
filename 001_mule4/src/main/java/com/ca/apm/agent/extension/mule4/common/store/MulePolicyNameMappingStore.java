/*
 * Static, thread-safe lookup from policy template identifiers to readable policy names. It is
 * preloaded with defaults when the class loads and can be extended at runtime through put.
 */
package com.ca.apm.agent.extension.mule4.common.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MulePolicyNameMappingStore {

    private static final Map<String, String> POLICY_NAME_MAPPING = new ConcurrentHashMap<>();

    static {
        initDefaultValues();
    }

    private MulePolicyNameMappingStore() {
        // Throws so that the class is only used through its static members.
        throw new IllegalArgumentException("Object can not be created");
    }

    /**
     * Keeps the first value stored for a key: a later put with the same key leaves the existing
     * name unchanged, so this method cannot overwrite the defaults.
     */
    public static void put(String k, String v) {
        Object valueObj = POLICY_NAME_MAPPING.get(k);
        if (valueObj == null) {
            POLICY_NAME_MAPPING.put(k, v);
        }
    }

    public static String get(String k) {
        return POLICY_NAME_MAPPING.get(k);
    }

    public static boolean isExists(String k) {
        return POLICY_NAME_MAPPING.containsKey(k);
    }

    private static void initDefaultValues() {

        put("client-id-enforcement-policy-template", "Client ID enforcement");
        put("rate-limiting-policy-template", "Rate limiting");
        put("spike-control-policy-template", "Spike Control");
        put("cors-policy-template", "Cross-Origin resource sharing");
        put("ldap-authentication-policy-template", "Basic Authentication - LDAP");
        put("http-basic-authentication-policy-template", "Basic authentication - Simple");
        put("ip-blacklist-policy-template", "IP blacklist");
        put("ip-whitelist-policy-template", "IP whitelist");
        put("jwt-validation-policy-template", "JWT Validation");
        // This key and the template key above both resolve to the same display name.
        put("jwt-validation", "JWT Validation");

    }
}
