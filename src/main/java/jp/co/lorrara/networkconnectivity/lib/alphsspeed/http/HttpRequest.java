/*
 * Builds and sends one GET or POST request with HttpURLConnection. The constructor fixes the URL,
 * the method and ten-second timeouts, while addHeader and the public bodyBytes field add request
 * state. open then builds the URL, configures and connects, and writes any POST body. It returns
 * the live connection for the caller to read, or null when the URL is malformed or an I/O step
 * fails.
 */
package jp.co.lorrara.networkconnectivity.lib.alphsspeed.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class HttpRequest {

    /**
     * 通信先URL
     */
    private final String                url;
    private final boolean               isGet;
    private final boolean               isPost;
    private final int                   connectTimeout;
    private final int                   readTimeout;
    private Map<String, String>         headers        = null;
    private String                      body           = null;
    public byte[]                       bodyBytes      = null;
    private StringBuilder               query          = null;

    public HttpRequest(String url, String method) {
        this.url = url;
        // Ten seconds each for connect and read, so a silent or unreachable server ends the request.
        this.connectTimeout = 10 * 1000;
        this.readTimeout = 10 * 1000;

        if (StringUtils.equalsIgnoreCase(method, "GET")) {
            this.isGet = true;
            this.isPost = false;
        } else if (StringUtils.equalsIgnoreCase(method, "POST")) {
            this.isGet = false;
            this.isPost = true;
        } else {
            // The method is matched without regard to case, so "get" and "Post" are accepted; null
            // or any other method, such as "PUT", throws here.
            throw new IllegalArgumentException("invalid mathod");
        }
    }

    /**
     * 通信URL生成
     * * メンバ変数の通信先URLとqueryStr引数からURLを生成します。
     *
     * @param queryStr クエリ文字列
     * @return 生成したURL
     */
    private URL buildUrl(final String queryStr) {

        URL url = null;
        try {
            if (this.isGet && queryStr != null) {
                url = new URL(this.url + "?" + queryStr);
            } else {
                url = new URL(this.url);
            }
        } catch (MalformedURLException e) {
        }

        return url;
    }

    /**
     * 通信接続
     *
     * @return HTTP通信オブジェクト
     */
    public final HttpURLConnection open() {

        HttpURLConnection connection = null;

        // クエリ文字列
        String queryStr = null;
        // body wins over query when both are set; the chosen string only reaches the URL for GET
        // requests.
        if (this.body != null) {
            queryStr = this.body;
        } else if (this.query != null) {
            queryStr = this.query.toString();
        }

        URL url = this.buildUrl(queryStr);

        if (url != null) {
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                // Redirects are not followed, so a 3xx response is returned to the caller as it
                // is.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(this.connectTimeout);
                connection.setReadTimeout(this.readTimeout);

                if (this.isGet) {
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(false);
                }

                if (this.isPost) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                }

                if (this.headers != null) {
                    for (String key : this.headers.keySet()) {
                        connection.setRequestProperty(key, this.headers.get(key));
                    }
                }

                // Method and headers must be set before connect; the POST output stream is only
                // requested after it.
                connection.connect();

                if (this.isPost) {
                    OutputStream os = connection.getOutputStream();
                    byte[] data = new byte[0];
                    // Body precedence for POST: bodyBytes first, then body, then query, each as
                    // UTF-8 when taken from a string; with none of them the body is empty.
                    if (this.bodyBytes != null) {
                        data = this.bodyBytes;
                    } else if (this.body != null) {
                        data = StringUtils.toUtf8Bytes(this.body);
                    } else if (this.query != null) {
                        data = StringUtils.toUtf8Bytes(this.query.toString());
                    }
                    os.write(data);
                    os.flush();
                    os.close();
                }

            } catch (IOException e) {
                // Any IOException while connecting or writing drops the connection and returns
                // null, the same result as a malformed URL.
                if (connection != null) {
                    connection.disconnect();
                }
                connection = null;
            }
        }

        return connection;
    }

    /**
     * HTTPヘッダ設定
     *
     * @param name ヘッダ名
     * @param value 値
     */
    public final void addHeader(String name, String value) {

        // 前後の空白(全角空白・改行・タブ含む)を除いたヘッダ名
        String _name = null;
        // A null name throws NullPointerException here; the trim below treats half-width and
        // full-width spaces, CR, LF and tab as blank.
        if (name.length() != 0) {
            final String spaces = " \u3000\r\n\t";
            int start = 0;
            int end = name.length() - 1;
            while (start <= end && spaces.indexOf(name.charAt(start)) >= 0) {
                start++;
            }
            // The second loop stops at start, so one non-blank character survives: " x " trims to
            // "x", while "  \t" leaves start past end and gives no name.
            while (start < end && spaces.indexOf(name.charAt(end)) >= 0) {
                end--;
            }
            if (start <= end) {
                _name = name.substring(start, end + 1);
            }
        }

        // The trimmed name only decides validity: an empty or all-blank name throws
        // NullPointerException.
        if (_name == null) {
            throw new NullPointerException();
        }

        if (this.headers == null) {
            this.headers = new HashMap<String, String>();
        }

        // The untrimmed name is the key, so a repeated name replaces the earlier value, and
        // headers are sent in HashMap order.
        this.headers.put(name, value);
    }
}
