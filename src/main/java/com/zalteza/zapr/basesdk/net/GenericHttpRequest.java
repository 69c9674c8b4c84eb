/*
 * Describes one HTTP request for NetworkRequestWorker: the URL, the method, an optional body, the
 * headers and whether to gzip the body.
 */
package com.zalteza.zapr.basesdk.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class GenericHttpRequest {

    public String requestBaseUrl;
    public String httpMethod;
    public String tag;
    public String postData;
    /**
     * LinkedHashMap keeps headers in the order they were added; adding a name again replaces its
     * value.
     */
    Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
    boolean useGzipForPostUpload = false;

    public void setUseGzipForPostUpload(boolean useGzipForPostUpload) {
        this.useGzipForPostUpload = useGzipForPostUpload;
    }

    public void addRequestHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    /**
     * Returns requestBaseUrl unchanged.
     */
    public String getCompleteRequestUrl() {
        return requestBaseUrl;
    }
}
