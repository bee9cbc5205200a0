/*
 * Pairs an export's outcome Bundle with its request, giving onPostExecute the context.
 */
package com.pritavex.utilities.export;

import android.os.Bundle;

public final class ExportResult {
    final Bundle bundle;
    final ExportRequest request;
    ExportResult(final Bundle bundle, final ExportRequest request) {
        this.bundle = bundle;
        this.request = request;
    }
}
