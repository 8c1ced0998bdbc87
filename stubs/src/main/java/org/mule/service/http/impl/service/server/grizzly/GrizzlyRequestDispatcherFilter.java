// Stand-in for the Mule 4 runtime: the Grizzly filter of the HTTP service that hands each request to
// its listener's request handler, with the context of the request and the callback for its response.
package org.mule.service.http.impl.service.server.grizzly;

public class GrizzlyRequestDispatcherFilter {

    /** Answers the request with the response its handler made. */
    public interface HttpResponseReadyCallback {
        void responseReady(DefaultHttpResponse response);
    }

    /** The callback that writes the handler's response back for the request. */
    public static HttpResponseReadyCallback responseReadyCallback(final GrizzlyHttpRequestAdapter httpRequest,
            final Object requestHandler) {
        return new HttpResponseReadyCallback() {
            public void responseReady(DefaultHttpResponse response) {
                // The stand-in has no connection to write to and logs the answer instead.
                System.out.println(requestHandler.getClass().getSimpleName() + " answered "
                        + httpRequest.getPath() + " with " + response.getStatusCode());
            }
        };
    }

    /** The request as the listener's handler receives it. */
    public static class HttpRequestContext {
        private final GrizzlyHttpRequestAdapter request;

        public HttpRequestContext(GrizzlyHttpRequestAdapter request) {
            this.request = request;
        }

        public GrizzlyHttpRequestAdapter getRequest() {
            return request;
        }
    }

    /** The flow variable responseContext: where the flow's response is to go. */
    public static class HttpResponseContext {
        private final HttpResponseReadyCallback responseCallback;

        public HttpResponseContext(HttpResponseReadyCallback responseCallback) {
            this.responseCallback = responseCallback;
        }
    }
}
