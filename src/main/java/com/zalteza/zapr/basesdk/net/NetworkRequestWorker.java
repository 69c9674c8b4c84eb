/*
 * Runs one GenericHttpRequest over HttpURLConnection and reports the result to its listener.
 * Headers are set first, then the optional body is written, gzipped when requested. The status
 * decides what follows: a 2xx reply is read as UTF-8 text into a GenericHttpResponse, while any
 * other status or an IOException becomes a NetworkError. The finally block disconnects any
 * connection that was opened.
 */
package com.zalteza.zapr.basesdk.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class NetworkRequestWorker implements Runnable {

    private GenericHttpRequest request;
    private NetworkRequestListener listener;

    public NetworkRequestWorker(GenericHttpRequest request, NetworkRequestListener listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getCompleteRequestUrl()).openConnection();
            connection.setRequestMethod(request.httpMethod);
            for (Map.Entry<String, String> header : request.requestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A null body sends nothing, as for a GET; setDoOutput has to come before
            // getOutputStream.
            if (request.postData != null) {
                connection.setDoOutput(true);
                if (request.useGzipForPostUpload) {
                    // Set before the stream opens, because request properties cannot change once
                    // the connection is established.
                    connection.setRequestProperty("Content-Encoding", "gzip");
                }
                OutputStream out = connection.getOutputStream();
                if (request.useGzipForPostUpload) {
                    // Closing the GZIPOutputStream writes the gzip trailer and also closes the
                    // connection's stream.
                    out = new GZIPOutputStream(out);
                }
                out.write(request.postData.getBytes("UTF-8"));
                out.close();
            }
            // Sends the request if it has not gone yet and blocks for the reply.
            int responseCode = connection.getResponseCode();
            // Integer division keeps 200 to 299. For example, 204/100 is 2, while 304/100 is 3 and
            // is reported as an error.
            if (responseCode / 100 != 2) {
                listener.onNetworkErrorOccurred(new NetworkError("HTTP " + responseCode + " " + connection.getResponseMessage()), request);
                return;
            }
            GenericHttpResponse response = new GenericHttpResponse();
            response.contentType = connection.getContentType();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the content type names.
            response.responseData = body.toString("UTF-8");
            listener.onNetworkRequestComplete(response, request);
        } catch (IOException ex) {
            // String.valueOf gives the exception's class name followed by its message.
            listener.onNetworkErrorOccurred(new NetworkError(String.valueOf(ex)), request);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
