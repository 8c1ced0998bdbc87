/*
 * Fills the placeholders {protocol}, {host}, {port}, {path} and {url} in a backend metric name
 * with values read by reflection from a request's URI object. formatMetric first finds that URI
 * through deriveUri, then runs one replace step per placeholder in a fixed order. Each step does
 * nothing if its placeholder is absent and writes "default" when the value can't be read. The
 * agent is used only to pass its module feedback to the reflection helpers.
 */
package com.ca.apm.agent.extension.mule4.esb.formatter;

import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;

import java.util.regex.Pattern;

public class WSBackendPathFormatter {
    private static final String PROTOCOL = "{protocol}";
    private static final String HOST = "{host}";
    private static final String PORT = "{port}";
    private static final String PATH = "{path}";
    private static final String URL = "{url}";
    /**
     * Written in place of any placeholder whose value cannot be read, including when no URI was
     * found.
     */
    private static final String DEFAULT = "default";

    private static Pattern pattern = Pattern.compile("/([^/]*)/([^/]*)/([^/]*)/");

    private IAgent agent;

    public WSBackendPathFormatter(IAgent agent) {
        this.agent = agent;
    }
    
    public String formatMetric(String name, Object request) {
        // Example: with a URI whose port field is 8080, Backend|{port} becomes Backend|8080, and
        // if no URI is found it becomes Backend|default; a name without placeholders comes back as
        // given.
        Object uri = deriveUri(request);
        name = replaceProtocol(name, uri);
        name = replaceHost(name, uri);
        name = replacePort(name, uri);
        name = replacePath(name, uri);
        name = replaceURL(name, uri);

        return name;
    }
    
    /**
     * Tries sources in a fixed order and keeps the first non-null one: the uri field when a getUri
     * method exists, then the originalUri field, then the uri field when getURI exists, then the
     * rawUri field when getRawURI exists. Only if every field read gives null are the getUri,
     * getURI and getRawURI methods themselves invoked. Returns null if nothing is found.
     */
    private Object deriveUri(Object request) {
        Object uri = null;
        try {
            //Try reading the URI object from the request's fields first
            if (ReflectionUtils.checkMethodExists(request, "getUri", true, agent.IAgent_getModuleFeedback()))
                uri = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "uri");

            if (uri == null) {
                uri = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "originalUri");
                if (uri == null && ReflectionUtils.checkMethodExists(request, "getURI", true, agent.IAgent_getModuleFeedback()))
                    uri = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "uri");
                if (uri == null && ReflectionUtils.checkMethodExists(request, "getRawURI", true, agent.IAgent_getModuleFeedback()))
                    uri = ReflectionUtils.getFieldValueOfObject(request.getClass(), request, "rawUri");
            }

            //If fields are not retrieved call invoke method to get the values
            if (uri == null) {
                if (ReflectionUtils.checkMethodExists(request, "getUri", true, agent.IAgent_getModuleFeedback()))
                    uri = ReflectionUtils.invokeMethodOnObject(request, "getUri", true, agent.IAgent_getModuleFeedback());
                if (uri == null && ReflectionUtils.checkMethodExists(request, "getURI", true, agent.IAgent_getModuleFeedback()))
                    uri = ReflectionUtils.invokeMethodOnObject(request, "getURI", true, agent.IAgent_getModuleFeedback());
                if (uri == null && ReflectionUtils.checkMethodExists(request, "getRawURI", true, agent.IAgent_getModuleFeedback()))
                    uri = ReflectionUtils.invokeMethodOnObject(request, "getRawURI", true, agent.IAgent_getModuleFeedback());
            }
        } catch (Exception e) {
            // An exception stops the search; it is logged, and whatever was found before it,
            // possibly null, is returned.
            MuleUtility.logError("Error getting URI from request: "+e.getMessage());
            MuleUtility.logDebug(e.getMessage(), e);
        }

        return uri;
    }


    /**
     * @param name metric name with placeholders.
     * @param uri The URI value.
     * @return Will return formatted String.
     */
    private String replaceURL(String name, Object uri) {
        if(name.contains(URL)) {
            String url = DEFAULT;
            try {
                // A null URI makes this line throw; the catch logs an error and keeps default.
                url = (String) ReflectionUtils.getFieldValueOfObject(uri.getClass(), uri, "url");
                url = ReflectionUtils.formatToBeResourceSafe(url);
            } catch (Exception e) {
                MuleUtility.logError("Error formatting url: "+e.getMessage());
            }
            name = StringUtils.replace(name, URL, url);
        }

        return name;
    }

    /**
     * @param name metric name with placeholders.
     * @param uri The URI value.
     * @return Will return formatted String.
     */
    private String replacePath(String name, Object uri) {
        if (name.contains(PATH)) {
            String path = DEFAULT;
            try {
                if (uri != null) {
                    // Reads the path field directly rather than calling a method, and passes it
                    // through formatToBeResourceSafe before substitution.
                    path = (String) ReflectionUtils.getFieldValueOfObject(uri.getClass(), uri, "path");
                    path = ReflectionUtils.formatToBeResourceSafe(path);
                }
            } catch (Exception e) {
                MuleUtility.logDebug(e.getMessage(), e);
            }
            name = StringUtils.replace(name, PATH, path);
        }

        return name;
    }

    /**
     * @param name metric name with placeholders.
     * @param uri The URI value.
     * @return Will return formatted String.
     */
    private String replacePort(String name, Object uri) {
        if (name.contains(PORT)) {
            String port = DEFAULT;
            try {
                if(uri != null){
                    // A null or non-Integer port field makes this step throw, and the catch keeps
                    // default.
                    Integer portInter = (Integer) ReflectionUtils.getFieldValueOfObject(uri.getClass(),uri,"port");
                    port = Integer.toString(portInter);
                }
            } catch (Exception e) {
                MuleUtility.logDebug(e.getMessage(), e);
            }
            name = StringUtils.replace(name, PORT, port);
        }

        return name;
    }

    /**
     * @param name metric name with placeholders.
     * @param uri The URI value.
     * @return Will return formatted String.
     */
    private String replaceHost(String name, Object uri) {
        if (name.contains(HOST)) {
            String host = DEFAULT;
            try {
                if(uri != null){
                    // Reads the host field and passes it through formatToBeResourceSafe; a failure
                    // is logged only at debug level and keeps default.
                    host = (String) ReflectionUtils.getFieldValueOfObject(uri.getClass(),uri,"host");
                    host = ReflectionUtils.formatToBeResourceSafe(host);
                }
            } catch (Exception e) {
                MuleUtility.logDebug(e.getMessage(), e);
            }
            name = StringUtils.replace(name, HOST, host);
        }
        return name;
    }

    /**
     * @param name metric name with placeholders.
     * @param uri The URI value.
     * @return Will return formatted String.
     */
    private String replaceProtocol(String name, Object uri) {
        if (name.contains(PROTOCOL)) {
            String protocol = DEFAULT;
            try {
                // A null URI throws at this getClass call, which the catch turns into default.
                if (uri.getClass() != null) {
                    // The protocol comes from the URI's scheme field.
                    protocol = (String) ReflectionUtils.getFieldValueOfObject(uri.getClass(), uri, "scheme");
                    protocol = ReflectionUtils.formatToBeResourceSafe(protocol);
                }
            } catch (Exception e) {
                MuleUtility.logDebug(e.getMessage(), e);
            }
            name = StringUtils.replace(name, PROTOCOL, protocol);
        }
        return name;
    }
}
