// Stand-in for the Mule 4 runtime: the HTTP connector's request operations.
package org.mule.extension.http.internal.request;

public class HttpRequestOperations {
}
