/*
 * Reads the response body of the assigned connection as UTF-8 text through StringUtils.readStream
 * and closes the stream. An IOException yields null, and the connection field must be set before
 * readBody is called.
 */
package jp.co.lorrara.networkconnectivity.lib.alphsspeed.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class HttpReader {

    public HttpURLConnection connection = null;

    /**
     * 応答本文読み込み
     *
     * @return 応答本文
     */
    public final String readBody() {

        String body = null;
        try {
            InputStream is = this.connection.getInputStream();
            body = StringUtils.readStream(is);
            is.close();

        } catch (IOException e) {
            body = null;
        }

        return body;
    }

}
