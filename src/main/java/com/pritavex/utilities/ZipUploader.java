/*
 * Passes its arguments unchanged to FileUploader, so a zip is sent as raw bytes like any other
 * file with the same boolean result.
 */
package com.pritavex.utilities;

import android.content.Context;

import java.io.File;

/**
 * Uploads a zip the way FileUploader uploads any file.
 */
public final class ZipUploader {

    private ZipUploader() {
    }

    public static boolean upload(Context context, String deploymentKey, String nickname, File zip, boolean isLog) {
        return FileUploader.upload(context, deploymentKey, nickname, zip, isLog);
    }
}
