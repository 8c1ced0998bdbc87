// Stand-in for the Mule 4 runtime: an API managed by the API gateway, and the gateway policies' results.
package org.mule.runtime.gateway.api;

import java.util.Map;

public class Api {

    private final TrackingInfo trackingInfo;

    public Api(Long id) {
        this.trackingInfo = new TrackingInfo(id);
    }

    public TrackingInfo getTrackingInfo() {
        return trackingInfo;
    }

    public static class TrackingInfo {
        private final Long id;

        TrackingInfo(Long id) {
            this.id = id;
        }

        public Long getId() {
            return id;
        }
    }

    /** The chain of a policy's processors that a request passes through. */
    public static class PolicyChain {
    }

    /** The headers that the CORS policy answers with. */
    public static class CorsResponse {
        private final Map<String, String> headers;

        public CorsResponse(Map<String, String> headers) {
            this.headers = headers;
        }

        public String get(String name) {
            return headers.get(name);
        }
    }

    /** The rate limiting policy's answer to a request that is let through. */
    public static class RateLimitResult {
        private final long availableQuota;
        private final long maximumAllowedRequests;
        private final long remainingFrame;

        public RateLimitResult(long availableQuota, long maximumAllowedRequests, long remainingFrame) {
            this.availableQuota = availableQuota;
            this.maximumAllowedRequests = maximumAllowedRequests;
            this.remainingFrame = remainingFrame;
        }

        public long getAvailableQuota() {
            return availableQuota;
        }

        public long getMaximumAllowedRequests() {
            return maximumAllowedRequests;
        }

        public long getRemainingFrame() {
            return remainingFrame;
        }
    }

    /** The rate limiting policy's answer to a request over the quota. */
    public static class QuotaExceeded extends Exception {
        private final long maximumAllowedRequests;
        private final long remainingFrame;

        public QuotaExceeded(long maximumAllowedRequests, long remainingFrame) {
            super("Quota exceeded");
            this.maximumAllowedRequests = maximumAllowedRequests;
            this.remainingFrame = remainingFrame;
        }

        public long getAvailableQuota() {
            return 0;
        }

        public long getMaximumAllowedRequests() {
            return maximumAllowedRequests;
        }

        public long getRemainingFrame() {
            return remainingFrame;
        }
    }
}
