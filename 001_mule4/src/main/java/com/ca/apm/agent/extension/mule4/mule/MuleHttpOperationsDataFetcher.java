/*
 * Reads and edits HTTP data in Mule's HTTP stack by reflection, with no compile-time dependency on
 * its classes. For requests, it follows a chain: a filter chain context gives its message,
 * getRequest gives the request, then come its HTTP header and the MIME headers. Header values are
 * read, added or overwritten on those MIME headers. Response accessors return the status code,
 * reason phrase and header map; request and request-packet accessors return URL, path, query
 * string and header values. A null input returns null, or an empty list for header names, or does
 * nothing for the write methods.
 */
package com.ca.apm.agent.extension.mule4.mule;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.getObjectFromField;
import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.getObjectFromMethod;
import static com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil.getObjectFromSCMethod;

public class MuleHttpOperationsDataFetcher {
    private static final String GET_MESSAGE = "getMessage";
    private static final String GET_HTTP_HEADER = "getHttpHeader";
    private static final String GET_HTTP_REQUEST = "getRequest";
    private static final String GET_HEADERS = "getHeaders";
    private static final String GET_HEADER = "getHeader";
    private static final String GET_HEADER_VALUE_DC = "getValue";
    private static final String ADD_VALUE = "addValue";
    private static final String SET_STRING = "setString";
    private static final String GET_STATUS_CODE = "getStatusCode";
    private static final String GET_REASON_PHRASE = "getReasonPhrase";
    private static final String FLD_HEADERS = "headers";
    private static final String GET_URI = "getUri";
    private static final String GET_HEADER_VALUE = "getHeaderValue";
    private static final String GET_PATH = "getPath";
    private static final String GET_REQUEST_URI = "getRequestURI";
    private static final String GET_QUERY_STRING = "getQueryString";
    private static final String TO_STRING = "toString";
    private static final String GET_HEADER_NAMES = "getHeaderNames";

    private static final String FLD_REQUEST_PACKET = "requestPacket";

    /**
     * Parameter type names that pick the overload taking a single String, used for every
     * header-name or header-value argument.
     */
    private static final String[] STRING_PARAM = {"java.lang.String"};

    private MuleHttpOperationsDataFetcher() {
        throw new IllegalArgumentException("Object can not be created");
    }

    public static Integer getStatusCodeFromResponse(Object defaultHttpResponse) {
        if (defaultHttpResponse == null) {
            return null;
        }
        // The getStatusCode result is cast to Integer, so a different boxed type throws
        // ClassCastException here.
        return (Integer) getObjectFromMethod(defaultHttpResponse, GET_STATUS_CODE);
    }

    public static String getReasonPhraseFromResponse(Object defaultHttpResponse) {
        if (defaultHttpResponse == null) {
            return null;
        }
        return (String) getObjectFromMethod(defaultHttpResponse, GET_REASON_PHRASE);
    }

    public static Map<String, String> getHeadersFromResponse(Object defaultHttpResponse) {
        if (defaultHttpResponse == null) {
            return null;
        }
        // The headers field is read from the class two levels above the response's runtime class,
        // so it is found even when it is declared on an ancestor. A class with fewer ancestors
        // gives null.
        Class baseHttpMessageClz = defaultHttpResponse.getClass().getSuperclass();
        if (baseHttpMessageClz == null) {
            return null;
        }
        Class baseMessageWithHeadersClz = baseHttpMessageClz.getSuperclass();
        if (baseMessageWithHeadersClz == null) {
            return null;
        }
        return (Map<String, String>) getObjectFromField(baseMessageWithHeadersClz, defaultHttpResponse, FLD_HEADERS);
    }

    public static Object getHttpContent(Object filterChainContext) {
        if (filterChainContext == null) {
            return null;
        }
        // Calls getMessage on the filter chain context, so the result is whatever message object
        // that context holds.
        return getObjectFromMethod(filterChainContext, GET_MESSAGE);
    }

    public static Object getHttpRequestFromHRC(Object httpResponsePacket) {
        if (httpResponsePacket == null) {
            return null;
        }
        // getRequest is reached through getObjectFromSCMethod, the same way as in
        // getRequestFromRC.
        return getObjectFromSCMethod(httpResponsePacket, GET_HTTP_REQUEST);
    }

    public static Object getHttpHeaderFromHRC(Object httpRequestPacket) {
        if (httpRequestPacket == null) {
            return null;
        }
        return getObjectFromMethod(httpRequestPacket, GET_HTTP_HEADER);
    }

    public static Object getMimeHeadersFromHH(Object httpHeader) {
        if (httpHeader == null) {
            return null;
        }
        // Like getHeadersFromResponse, this climbs two levels from the header's runtime class and
        // calls getHeaders as resolved there, with the header object as the target.
        Class httpRequestPacketClz = httpHeader.getClass().getSuperclass();
        if (httpRequestPacketClz == null) {
            return null;
        }
        Class httpHeaderClz = httpRequestPacketClz.getSuperclass();
        if (httpHeaderClz == null) {
            return null;
        }
        return getObjectFromMethod(httpHeaderClz, httpHeader, GET_HEADERS);
    }

    public static String getHeaderValueFromMH(Object mimeHeaders, String headerName) {
        if (mimeHeaders == null) {
            return null;
        }
        return (String) getObjectFromMethod(mimeHeaders, GET_HEADER, STRING_PARAM, new Object[]{headerName});
    }

    public static void addHeaderToMH(Object mimeHeaders, String headerName, String headerValue) {
        if (mimeHeaders == null) {
            return;
        }
        // Adding a header takes two steps: addValue(name) returns the value chunk for the new
        // entry, then setString(value) fills it. If no chunk comes back, nothing is written.
        Object dataChunk = getObjectFromMethod(mimeHeaders, ADD_VALUE, STRING_PARAM, new Object[]{headerName});
        if (dataChunk == null) {
            return;
        }
        getObjectFromMethod(dataChunk, SET_STRING, STRING_PARAM, new Object[]{headerValue});
    }

    public static void updateHeaderToMH(Object mimeHeaders, String headerName, String headerValue) {
        if (mimeHeaders == null) {
            return;
        }
        // getValue(name) fetches the chunk of an existing header and setString replaces its text.
        // If no chunk comes back, the header is left unchanged.
        Object dataChunk = getObjectFromMethod(mimeHeaders, GET_HEADER_VALUE_DC, STRING_PARAM, new Object[]{headerName});
        if (dataChunk == null) {
            return;
        }
        getObjectFromMethod(dataChunk, SET_STRING, STRING_PARAM, new Object[]{headerValue});
    }

    public static Object getRequestFromRC(Object requestContext) {
        if (requestContext == null) {
            return null;
        }
        return getObjectFromSCMethod(requestContext, GET_HTTP_REQUEST);
    }

    public static Object getHttpRequestPacket(Object grizzlyHttpRequestAdapter) {
        if (grizzlyHttpRequestAdapter == null) {
            return null;
        }
        // The requestPacket field is read from the adapter's direct superclass, not from its own
        // runtime class.
        return getObjectFromField(grizzlyHttpRequestAdapter.getClass().getSuperclass(), grizzlyHttpRequestAdapter, FLD_REQUEST_PACKET);
    }

    public static String getRequestUrlFromRequest(Object httpRequest) {
        if (httpRequest == null) {
            return null;
        }
        Object uri = getObjectFromSCMethod(httpRequest, GET_URI);
        if (uri == null) {
            return null;
        }
        // The URI object is turned into text by calling its own toString.
        return (String)getObjectFromMethod(uri, TO_STRING);
    }

    public static String getPathFromRequest(Object httpRequest) {
        if (httpRequest == null) {
            return null;
        }
        return (String) getObjectFromSCMethod(httpRequest, GET_PATH);
    }

    public static Collection<String> getHeaderNameFromRequest(Object httpRequest) {
        if (httpRequest == null) {
            // A null request gives an empty list rather than null, but a null result from the
            // helper is passed straight through.
            return Collections.emptyList();
        }
        return (Collection<String>) getObjectFromSCMethod(httpRequest, GET_HEADER_NAMES);
    }

    public static String getPathFromRequestPacket(Object requestPacket) {
        if (requestPacket == null) {
            return null;
        }
        return (String) getObjectFromSCMethod(requestPacket, GET_REQUEST_URI);
    }

    public static String getQueryStringFromRequestPacket(Object requestPacket) {
        if (requestPacket == null) {
            return null;
        }
        return (String) getObjectFromSCMethod(requestPacket, GET_QUERY_STRING);
    }

    public static String getHeaderValueFromRequest(Object httpRequest, String headerName) {
        if (httpRequest == null) {
            return null;
        }
        // Looks up a single header by name through getHeaderValue, passing it as a String
        // argument.
        return (String) getObjectFromSCMethod(httpRequest, GET_HEADER_VALUE, STRING_PARAM, new Object[]{headerName});
    }
}
