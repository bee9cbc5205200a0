/*
 * Holds one HTTP status, header map and body and carries them across a Parcel. Writing and reading
 * follow the same order: status, headers, body.
 */
package com.pritavex.utilities.http;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpResponse implements HttpResult {
    private final int responseCode;
    private final Map<String, List<String>> headers;
    private final byte[] body;

    public HttpResponse(int responseCode, Map<String, List<String>> headers, byte[] body) {
        this.responseCode = responseCode;
        // Stored as given without copying, so later changes the caller makes show through.
        this.headers = headers;
        this.body = body;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(responseCode);
        out.writeMap(headers);
        out.writeByteArray(body);
    }

    public static final Parcelable.Creator<HttpResponse> CREATOR = new Parcelable.Creator<HttpResponse>() {
        @Override
        @SuppressWarnings("unchecked")
        public HttpResponse createFromParcel(Parcel in) {
            int code = in.readInt();
            // Headers come back as a HashMap whatever kind of map was written, and values are read
            // with this class's loader.
            Map<String, List<String>> headers = new HashMap<String, List<String>>();
            in.readMap(headers, HttpResponse.class.getClassLoader());
            // The body is read last to match writeToParcel; reordering either side would misread
            // every field.
            return new HttpResponse(code, headers, in.createByteArray());
        }

        @Override
        public HttpResponse[] newArray(int size) {
            return new HttpResponse[size];
        }
    };
}
