/*
 * The content type and UTF-8 body text of a 2xx response, as NetworkRequestWorker fills them.
 */
package com.zalteza.zapr.basesdk.net;

public class GenericHttpResponse {

    public String contentType;
    public String responseData;
}
