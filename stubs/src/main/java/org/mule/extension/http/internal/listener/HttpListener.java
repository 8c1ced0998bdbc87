// Stand-in for the Mule 4 runtime: the HTTP connector's listener source, the request handler of a flow.
package org.mule.extension.http.internal.listener;

public class HttpListener {
}
