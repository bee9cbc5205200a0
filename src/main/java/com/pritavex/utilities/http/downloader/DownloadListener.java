/*
 * Callback pair for a request; ResultHandlerCallback calls exactly one of them per message.
 */
package com.pritavex.utilities.http.downloader;

/**
 * Receives the result of a request, or why it failed.
 */
public interface DownloadListener<T> {
    void onSuccess(T result);

    void onFailure(Exception e);
}
