package com.ca.apm.agent.extension.mule4.common.data;

/**
 * Tracking data of one gateway API.
 */
public class MuleApiData {
    /**
     * Null until set; MuleApiDataStore keeps no data whose id is null.
     */
    private Long apiId;

    public Long getApiId() {
        return apiId;
    }

    public void setApiId(Long apiId) {
        this.apiId = apiId;
    }
}
