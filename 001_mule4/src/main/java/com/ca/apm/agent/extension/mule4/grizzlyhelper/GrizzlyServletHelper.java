/*
 * Implements the servlet request helper interface for request objects that are not servlet
 * requests, reading each value through reflective calls in MuleGatewayReflectionUtil. The main
 * entry is get, which dispatches on a key string: it calls a single getter, builds a header,
 * prefixed-header or post-parameter map, or hands prefixed keys to accessors held by the
 * LoaderContext. The static key sets list which keys get can answer and are shared by all
 * instances. Instance state is a separately set request object used for query parameters, an
 * optional feedback channel, and application data cached on first lookup. Many session, context
 * and resource methods return fixed null or empty values.
 */
package com.ca.apm.agent.extension.mule4.grizzlyhelper;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.dorratra.introscope.agent.trace.servlet.IDirectParameterAccessor;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.introscope.spec.agent.bizdef.KBizDefConstants;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GrizzlyServletHelper implements IServletRequestHelper {

    /**
     * Parameter type list for reflective calls that take one String; getHeader and getAttribute
     * pair it with a one-element argument array.
     */
    private static final String[] STRING_PARAM = {String.class.getName()};
    /**
     * Read only by getParameterMap(Object), which ignores its own argument, so
     * setGrizzlyHttpRequest has to be called before query or post parameters are read; until then
     * the reflective lookup receives null.
     */
    private Object grizzlyHttpRequest;
    /**
     * Filled on the first call to getApplicationName or getServletContextName and never reset, so
     * every later call on this instance returns the same flow name, whatever object is passed.
     */
    private MuleAppData muleAppData;
    /**
     * Static and shared by all instances; lists the plain keys that get answers by calling one
     * getter.
     */
    private final static Set<String> keySet = new HashSet<String>();
    /**
     * Holds the single key for which get builds a post-parameter map.
     */
    private final static Set<String> postKeySet = new HashSet<String>();
    /**
     * Holds the keys that get answers with maps built from request headers, or with null.
     */
    private final static Set<String> extraKeySet = new HashSet<String>();
    /**
     * Optional; while it is null, getPostParameterMap writes no debug output.
     */
    private IModuleFeedbackChannel fFeedback = null;

    /*
     * addiing data to standard set
     */
    static {
        // Each string added here has to match a branch in get exactly, because get compares keys
        // with equals.
        keySet.add("Context Path");
        keySet.add("Scheme");
        keySet.add("Server Name");
        keySet.add("Server Port");
        keySet.add("URL");
        keySet.add("URL Query");
        keySet.add("Refering URL");
        keySet.add("CorGUID");
        keySet.add("Session ID");
        keySet.add("Application Name");
        keySet.add("HTTP Method");
        keySet.add("Remote Client Address");
        keySet.add("User ID");
        extraKeySet.add("introscope.agent.HttpServletTracer.headerParameters");
        extraKeySet.add("XWTG");
        extraKeySet.add("introscope.agent.HttpServletTracer.cookieParameters");
        postKeySet.add("introscope.agent.HttpServletTracer.postParameters");
    }

    public void setGrizzlyHttpRequest(Object grizzlyHttpRequest) {
        this.grizzlyHttpRequest = grizzlyHttpRequest;
    }

    public String getApplicationName(Object servletConfig, Object request) {
        if (muleAppData == null) {
            muleAppData = MuleExtractData.getMuleAppData(request);
        }

        return muleAppData.getFlowName();
    }

    public String getMethod(Object request) {
        // Two reflective steps: the request yields a method object, and that object's
        // getMethodString gives the name; a null first result returns null before the second call
        // is made.
        Object method = MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getMethod");
        if (method == null) {
            return null;
        }
        return (String) MuleGatewayReflectionUtil.getObjectFromMethod(method, "getMethodString");
    }

    public String getRequestURI(Object request) {
        return (String) MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getRequestURI");
    }

    public String getQueryString(Object request) {
        return (String) MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getQueryString");
    }

    public Map getParameterMap(Object request) {
        // Reads query parameters from the stored request field, not from the request argument.
        return (Map) MuleGatewayReflectionUtil
            .getObjectFromSCMethod(grizzlyHttpRequest, "getQueryParams");
    }

    public String getServerName(Object request) {
        // serverName returns a holder object whose toString gives the host text; a null holder
        // returns null.
        Object dataChunk = MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "serverName");
        if (dataChunk == null) {
            return null;
        }
        return (String) MuleGatewayReflectionUtil
            .getObjectFromMethod(dataChunk, "toString");
    }

    public String getLocalAddr(Object request) {
        return (String) MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getLocalAddress");
    }

    public int getServerPort(Object request) {
        // The reflective result is cast to Integer and unboxed, so the call has to return an
        // Integer.
        return (Integer) MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getServerPort");
    }

    public String getProtocol(Object request) {
        Object protocol = MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getProtocol");
        if (protocol == null) {
            return null;
        }
        // Same two-step lookup as getMethod: a protocol object first, then its getProtocolString.
        return (String) MuleGatewayReflectionUtil.getObjectFromMethod(protocol, "getProtocolString");
    }

    public int getRemotePort(Object request) {
        return (Integer) MuleGatewayReflectionUtil.getObjectFromSCMethod(request, "getRemotePort");
    }

    public String getRemoteAddr(Object request) {
        return (String) MuleGatewayReflectionUtil
            .getObjectFromSCMethod(request, "getRemoteAddress");
    }

    /**
     * Calls getHeader(String) reflectively with key as the single argument; how names are matched
     * is up to the request object.
     */
    public String getHeader(Object request, String key) {
        return (String) MuleGatewayReflectionUtil
            .getObjectFromSCMethod(request, "getHeader", STRING_PARAM, new Object[]{key});
    }

    /**
     * Adapts the names iterable of the request's header container into the Enumeration the
     * interface expects. Returns null when either the container or its names are unavailable. The
     * returned Enumeration walks one iterator and cannot be restarted, so each scan needs a fresh
     * call.
     */
    public Enumeration getHeaderNames(final Object request) {
        Object mimeHeaders = MuleGatewayReflectionUtil
            .getObjectFromSCMethod(request, "getHeaders");
        if (mimeHeaders == null) {
            return null;
        }

        Iterable<String> keysIterable = (Iterable<String>) MuleGatewayReflectionUtil
            .getObjectFromSCMethod(mimeHeaders, "names");
        if (keysIterable == null) {
            return null;
        }

        final Iterator<String> headerNamesIt = keysIterable.iterator();

        return new Enumeration() {
            public boolean hasMoreElements() {
                return headerNamesIt.hasNext();
            }

            public Object nextElement() {
                return headerNamesIt.next();
            }
        };
    }

    /**
     * The servlet object itself serves as its config, so getServletName reports the servlet's
     * simple class name.
     */
    public Object getServletConfig(Object servlet) {
        return servlet;
    }

    public Object getServletContext(Object servletConfig) {
        return null;
    }

    public String getServletName(Object servletConfig) {
        return servletConfig.getClass().getSimpleName();
    }

    /**
     * Shares the cached app data with getApplicationName, so whichever of the two runs first
     * decides the name for this instance.
     */
    public String getServletContextName(Object servletContext) {
        if (muleAppData == null) {
            muleAppData = MuleExtractData.getMuleAppData(servletContext);
        }

        return muleAppData.getFlowName();
    }

    public String safeGetServletContextName(Object servletContext) {
        return getServletContextName(servletContext);
    }

    public String safeGetServletContextStringIdentifier(Object servletContext,
        Object servletContextName) {
        return null;
    }

    public InputStream getResourceAsStream(Object servletContext, String path) {
        return null;
    }

    public URL getResource(Object servletContext, String path) throws MalformedURLException {
        return null;
    }

    public String getRealPath(Object servletContext, String path) {
        return null;
    }

    /**
     * No session object exists here, so getSessionId's first path becomes getId(null), which
     * returns null.
     */
    public Object getSession(boolean isNewSession, Object request) {
        return null;
    }

    public String getId(Object httpSession) {
        return null;
    }

    public Object getServletInputStream(Object request, byte[] byteArray) throws IOException {
        return null;
    }

    public byte[] getStoredRequestStream(Object request) {
        return null;
    }

    public String getRequestedSessionId(Object request) {
        return null;
    }

    /**
     * Any non-null attribute is converted with toString, so attributes that are not strings come
     * back as text.
     */
    public String getAttribute(Object request, String name) {
        Object attribute = MuleGatewayReflectionUtil
            .getObjectFromSCMethod(request, "getAttribute", STRING_PARAM, new Object[]{name});
        return attribute != null ? attribute.toString() : null;
    }

    public String getContextPath(Object request) {
        return null;
    }

    public String getRemoteUser(Object request) {
        return null;
    }

    /**
     * Returns an empty array rather than null, so callers can iterate over it without a null
     * check.
     */
    public Object[] getCookies(Object request) {
        return new Object[]{};
    }

    /**
     * Scheme and context path are fixed at null, so get reports null for those keys.
     */
    public String getScheme(Object request) {
        return null;
    }

    public String getServletPath(Object request) {
        return null;
    }

    public BufferedReader getReader(Object request) {
        return null;
    }

    public Map getParameterMap(Object request, String charEncoding) {
        return null;
    }

    public String getCharacterEncoding(Object request) {
        return (String) MuleGatewayReflectionUtil
            .getObjectFromSCMethod(request, "getCharacterEncoding");
    }

    /**
     * Boxes the int from getServerPort into an Integer.
     */
    public Object getServerPortAsInteger(Object request) {
        return getServerPort(request);
    }

    public String getSessionAttribute(Object httpSession, String key) {
        return null;
    }

    public String getSessionValue(Object session, String key) {
        return null;
    }

    /**
     * Returns the shared static set itself, so a caller that changes it changes it for every
     * instance.
     */
    public Set getKeySet() {
        return keySet;
    }

    public Set getPostKeySet() {
        return postKeySet;
    }

    public Set getExtraKeySet() {
        return extraKeySet;
    }

    /**
     * Dispatches on cachedarg as a key string; a null or non-string key yields null. Keys with a
     * header, request-attribute, session-attribute or request-parameter prefix go to the accessor
     * the LoaderContext holds for that exact key. Named keys call the matching getter, and the map
     * keys build header, prefixed-header or post-parameter maps. ThreadDeath is rethrown so a
     * thread stop still propagates, while any other Throwable, including a failed cast of a
     * reflective result, returns null so that one bad value does not break the trace.
     */
    public Object get(Object request, Object servletConfig, Map parameterMap,
        LoaderContext context, Object cachedarg, String charEncoding) {
        if (cachedarg == null) {
            return null;
        }

        if (cachedarg instanceof String) {
            String key = cachedarg.toString();
            try {
                if (key.startsWith("httprequest.header.")) {
                    return activateAccessor(request, context,
                        (IDirectParameterAccessor) context.getAccessor(key), parameterMap);
                } else if (key.startsWith("httprequest.attribute.")) {
                    return activateAccessor(request, context,
                        (IDirectParameterAccessor) context.getAccessor(key), parameterMap);
                } else if (key.startsWith("httpsession.attribute.")) {
                    return activateAccessor(request, context,
                        (IDirectParameterAccessor) context.getAccessor(key), parameterMap);
                } else if (key.startsWith("httprequest.parameter.")) {
                    // parameterMap is owned by the caller and filled in place only while it is
                    // empty, so later keys for the same request reuse it.
                    if (parameterMap.isEmpty()) {
                        parameterMap.putAll(getParameterMap(request, charEncoding));
                    }

                    return activateAccessor(request, context,
                        (IDirectParameterAccessor) context.getAccessor(key), parameterMap);
                } else if (key
                    .equals("introscope.agent.HttpServletTracer.postParameters")) {
                    if (parameterMap.isEmpty()) {
                        parameterMap.putAll(getParameterMap(request, charEncoding));
                    }

                    // A null or empty result falls through to the final return null, so an empty
                    // map is never reported.
                    Map result = getPostParameterMap(request, parameterMap, charEncoding);
                    if (result != null && result.size() > 0) {
                        return result;
                    }
                } else if (key.equals("User ID")) {
                    return context.getUserIdAccessor().IUserIDAccessor_accessUserID(this, request);
                } else if (key.equals("Context Path")) {
                    return getContextPath(request);
                } else if (key.equals("Scheme")) {
                    return getScheme(request);
                } else if (key.equals("Server Port")) {
                    // Integer.toString turns the port into text, e.g. 8081 becomes "8081".
                    return Integer.toString(getServerPort(request));
                } else if (key.equals("Remote Client Address")) {
                    return getRemoteAddr(request);
                } else if (key.equals("Server Name")) {
                    return getServerName(request);
                } else if (key.equals("URL")) {
                    return getRequestURI(request);
                } else if (key.equals("URL Query")) {
                    return getQueryString(request);
                } else if (key.equals("Refering URL")) {
                    // Reads the Referer header, spelled as in HTTP.
                    return getHeader(request, "Referer");
                } else if (key.equals("CorGUID")) {
                    String wilyCorrelation = getAttribute(request, key);
                    // The value "0" is treated as no correlation id and returned as null.
                    if (wilyCorrelation != null && !wilyCorrelation.equals("0")) {
                        return wilyCorrelation;
                    }

                    return null;
                } else if (key.equals("Session ID")) {
                    return getSessionId(request);
                } else if (key.equals("Application Name")) {
                    // getServletConfig returns its argument, so the config object itself reaches
                    // getServletContextName, which extracts the flow name from it on first use.
                    return getServletContextName(getServletConfig(servletConfig));
                } else if (key.equals("HTTP Method")) {
                    return getMethod(request);
                } else if (key
                    .equals("introscope.agent.HttpServletTracer.headerParameters")) {
                    return getHeaderParamMap(request);
                } else if (key
                    .equals("XWTG")) {
                    return getXWTGParamMap(request);
                } else if (key
                    .equals("introscope.agent.HttpServletTracer.cookieParameters")) {
                    return getCookieMap(request);
                } else if (key
                    .equals("x-apm-bt")) {
                    // The header scan matches x-apm-bt after trimming and lowercasing each header
                    // name.
                    return getExternalbtParamter(request);
                } else if (key
                    .equals("x-apm-bt")) {
                    return getBRTMbtParamter(request);
                }
                // Keys that match no branch return null.
                return null;
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Tries the session's id first; if that path throws, it falls back to the requested session
     * id, and a second failure returns null. ThreadDeath is rethrown at both levels.
     */
    private Object getSessionId(Object request) {
        try {
            return getId(getSession(false, request));
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable e) {
            try {
                return getRequestedSessionId(request);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e1) {
                return null;
            }
        }
    }

    /**
     * A missing accessor for the key gives null instead of an exception.
     */
    private Object activateAccessor(Object request, LoaderContext context,
        IDirectParameterAccessor paramAccessor,
        Map parameterMap) {
        if (paramAccessor != null) {
            return paramAccessor.IParameterAccessor_accessParameter(this, request, context,
                parameterMap);
        } else {
            return null;
        }
    }

    /**
     * Returns the entries of the stored request's query-parameter map (see
     * getParameterMap(Object)) that fParameterMap lacks or holds with a different first value;
     * array values are compared by their first element only. Example: a local map {a=1, b=2}
     * against fParameterMap {a=1, b=3} gives {b=2}, and a local c=4 with no c in fParameterMap
     * adds c=4. A null local map gives an empty map, not null.
     */
    public Map getPostParameterMap(Object request, Map fParameterMap, String parEncoding) {

        Map fPostParameterMap = new HashMap();
        String requestEncoding = getCharacterEncoding(request);

        // The debug string is built only when a channel is set and debug is enabled.
        if ((fFeedback != null) && fFeedback.isDebugEnabled()) {
            fFeedback.debug(
                "getPostParameterMap: URI=" + getRequestURI(request) + ", fParameterMap="
                    + fParameterMap + ", parEncoding=" + parEncoding + ", requestEncoding="
                    + requestEncoding);
        }

        Map localMap = getParameterMap(request);
        if (localMap != null) {
            Iterator localIterator = localMap.entrySet().iterator();
            while (localIterator.hasNext()) {
                Map.Entry localEntry = (Map.Entry) localIterator.next();
                String localKey = (String) localEntry.getKey();

                String localValue = null;
                Object localObjValue = localEntry.getValue();
                // Values may be plain strings or string arrays, and only the first array element
                // is kept; any other type leaves localValue null.
                if (localObjValue instanceof String) {
                    localValue = (String) localObjValue;
                } else if (localObjValue instanceof String[]) {
                    localValue = ((String[]) localObjValue)[0];
                }

                if (fParameterMap.get(localKey) == null) {
                    fPostParameterMap.put(localKey, localValue);
                } else if ((fParameterMap.get(localKey) instanceof String) && (
                    !fParameterMap.get(localKey).equals(localValue))) {
                    fPostParameterMap.put(localKey, localValue);
                } else if (fParameterMap.get(localKey) instanceof String[]) {
                    String queryValue = ((String[]) fParameterMap.get(localKey))[0];
                    if (!localValue.equals(queryValue)) {
                        fPostParameterMap.put(localKey, localValue);
                    }
                }

            }
            return fPostParameterMap;
        } else {
            return fPostParameterMap;
        }
    }

    private Object getCookieMap(Object request) {
        return null;
    }

    /**
     * Walks every header name, comparing its trimmed lowercase form with x-apm-bt, and keeps the
     * value of the last match, so with two matching names the later one wins; returns null when
     * headers are unavailable or none match.
     */
    private String getBRTMbtParamter(Object request) {
        String header = null;
        Enumeration headerNames = getHeaderNames(request);
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String headerKey = (String) headerNames.nextElement();
                if (headerKey != null && headerKey.toString().trim().toLowerCase()
                    .equals("x-apm-bt")) {
                    header = getHeader(request, headerKey);
                }
            }
            return header;
        }
        return header;

    }

    /**
     * Same header scan and last-match rule as getBRTMbtParamter.
     */
    private String getExternalbtParamter(Object request) {
        String header = null;
        Enumeration headerNames = getHeaderNames(request);
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String headerKey = (String) headerNames.nextElement();
                if (headerKey != null && headerKey.toString().trim().toLowerCase()
                    .equals("x-apm-bt")) {
                    header = getHeader(request, headerKey);
                }
            }
            return header;
        }
        return header;

    }

    /**
     * Finds the x-wtg-info header, where the last match wins, and parses it only if its lowercased
     * value starts with KBizDefConstants.kBizXWTGINFOHeaderStartValue and has text after that
     * prefix. The rest is passed to TomcatUtil.parseParameters with UTF-8 into a fresh map.
     * Returns null when the header is absent, lacks the prefix, is the prefix alone, parses to
     * nothing, or the encoding is rejected.
     */
    private Object getXWTGParamMap(Object request) {
        String xWTGParam = null;

        Enumeration headerNames = getHeaderNames(request);
        String headerKey;
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                headerKey = (String) headerNames.nextElement();
                if (headerKey != null && headerKey.toString().trim().toLowerCase()
                    .equals("x-wtg-info")) {
                    xWTGParam = getHeader(request, headerKey);
                }
            }
        }

        if (xWTGParam != null) {
            Map xWTGInfoParamMap = new HashMap();

            int startIndex = 0;

            if (xWTGParam.toLowerCase().startsWith(KBizDefConstants.kBizXWTGINFOHeaderStartValue)) {

                startIndex += KBizDefConstants.kBizXWTGINFOHeaderStartValue.length();

                // startIndex also acts as the parse flag: a header exactly as long as the prefix,
                // e.g. prefix length 5 and header length 5, fails 5 < 5, resets to 0 and so yields
                // null.
                if (startIndex < xWTGParam.length()) {
                    xWTGParam = xWTGParam.substring(startIndex);
                } else {
                    startIndex = 0;
                }
            }
            if (startIndex > 0) {
                try {
                    TomcatUtil.parseParameters(xWTGInfoParamMap, xWTGParam, "UTF-8");

                    if (xWTGInfoParamMap != null && xWTGInfoParamMap.size() > 0) {
                        return xWTGInfoParamMap;
                    } else {
                        return null;
                    }
                }
                catch (UnsupportedEncodingException e) {
                    return null;
                }

            } else {
                return null;
            }

        } else {
            return null;
        }

    }

    /**
     * Collects every header except cookie, x-wtg-info and host, compared after trimming and
     * lowercasing, keyed by the name as sent. The map is created on the first kept header, so the
     * result is null rather than empty when no header qualifies or the names are unavailable.
     */
    private Map getHeaderParamMap(Object servletRequest) {
        Map headersMap = null;

        Enumeration headerNames = getHeaderNames(servletRequest);
        String headerKey;
        String headerValue;
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                headerKey = (String) headerNames.nextElement();
                if (headerKey != null && !headerKey.toString().trim().toLowerCase().equals("cookie")
                    && !headerKey.toString().trim().toLowerCase().equals("x-wtg-info") && !headerKey
                    .toString()
                    .trim()
                    .toLowerCase()
                    .equals("host")) {
                    headerValue = getHeader(servletRequest, headerKey);
                    if (headersMap == null) {
                        headersMap = new HashMap();
                        headersMap.put(headerKey, headerValue);
                    } else {
                        headersMap.put(headerKey, headerValue);
                    }
                }
            }

            return headersMap;
        } else {
            return headersMap;
        }

    }

    /**
     * Enables debug output in getPostParameterMap; passing null turns it off again.
     */
    public void setFeedback(IModuleFeedbackChannel feedback) {
        fFeedback = feedback;

    }

    private static String getStringValueFromObject(Object request, String methodName) {
        Object obj = MuleGatewayReflectionUtil.getObjectFromSCMethod(request, methodName);
        return (obj == null) ? null : (String) obj;
    }

}
