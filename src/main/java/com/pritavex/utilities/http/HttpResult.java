/*
 * Common shape of HTTP outcomes. Being Parcelable lets a result travel in a Bundle, which is how
 * ResultHandlerCallback reads it.
 */
package com.pritavex.utilities.http;

import android.os.Parcelable;

import java.util.List;
import java.util.Map;

/**
 * The outcome of an HTTP request: status, headers and body.
 */
public interface HttpResult extends Parcelable {
    int getResponseCode();

    Map<String, List<String>> getHeaders();

    byte[] getBody();
}
