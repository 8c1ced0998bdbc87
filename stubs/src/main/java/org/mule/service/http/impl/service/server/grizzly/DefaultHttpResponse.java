// Stand-in for the Mule 4 runtime: the response an HTTP listener's flow answers with.
package org.mule.service.http.impl.service.server.grizzly;

import java.util.Map;

public class DefaultHttpResponse extends BaseHttpMessage {

    private final int statusCode;
    private final String reasonPhrase;

    public DefaultHttpResponse(int statusCode, String reasonPhrase, Map<String, String> headers) {
        super(headers);
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}

class BaseHttpMessage extends BaseMessageWithHeaders {
    BaseHttpMessage(Map<String, String> headers) {
        super(headers);
    }
}

class BaseMessageWithHeaders {
    private final Map<String, String> headers;

    BaseMessageWithHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
