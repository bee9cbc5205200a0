/*
 * Immutable holder for one background export's arguments, whose package-private fields ExportTask
 * reads directly.
 */
package com.pritavex.utilities.export;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ExportRequest {
    final Context context;
    final String dbName;
    /**
     * The open database that ExportTask clears when the export requests it.
     */
    final SQLiteDatabase database;
    final String deploymentKey;
    final boolean fromStart;
    ExportRequest(Context context,final String dbName,final SQLiteDatabase database,final String deploymentKey, final boolean fromStart) {
        this.context = context;
        this.dbName = dbName;
        this.database = database;
        this.deploymentKey = deploymentKey;
        this.fromStart = fromStart;
    }
}
