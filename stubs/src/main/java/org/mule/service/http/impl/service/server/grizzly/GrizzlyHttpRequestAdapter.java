// Stand-in for the Mule 4 runtime: the HTTP service's request, read from the Grizzly request packet.
package org.mule.service.http.impl.service.server.grizzly;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.ProcessingState;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

public class GrizzlyHttpRequestAdapter extends GrizzlyHttpMessage {

    public GrizzlyHttpRequestAdapter(HttpRequestPacket requestPacket) {
        super(requestPacket);
    }

    public String getPath() {
        return requestPacket.getRequestURI();
    }

    public URI getUri() {
        String query = requestPacket.getQueryString();
        return URI.create(requestPacket.getRequestURI() + (query == null ? "" : "?" + query));
    }

    public Collection<String> getHeaderNames() {
        Collection<String> names = new ArrayList<String>();
        for (String name : requestPacket.getHeaders().names()) {
            names.add(name);
        }
        return names;
    }

    public String getHeaderValue(String name) {
        return requestPacket.getHeader(name);
    }

    /** A request packet as Grizzly's HTTP server filter decodes it from the connection. */
    public static class DecodedRequestPacket extends HttpRequestPacket {
        private final ProcessingState processingState = new ProcessingState();

        public DecodedRequestPacket(String method, String uri, String query) {
            setMethod(method);
            setRequestURI(uri);
            setQueryString(query);
        }

        @Override
        public ProcessingState getProcessingState() {
            return processingState;
        }
    }
}

/** The HTTP service's message over a Grizzly request packet. */
class GrizzlyHttpMessage {
    protected final HttpRequestPacket requestPacket;

    GrizzlyHttpMessage(HttpRequestPacket requestPacket) {
        this.requestPacket = requestPacket;
    }
}
