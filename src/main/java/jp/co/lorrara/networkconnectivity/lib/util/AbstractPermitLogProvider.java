/*
 * Serves a read-only content provider whose every query answers with one row saying whether
 * PreferenceUtil reports the start alarm as set. Its URI is built from a package name, so a given
 * package's provider can be addressed from outside. Insert, update, delete and getType reject any
 * URI by throwing IllegalArgumentException.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public abstract class AbstractPermitLogProvider extends ContentProvider {

    public static final String URI = "content://%s.NetworkTestModuleProvider";

    private static final String[] PROJECTION = {"permitted"};

    /**
    *
    * @param context 必須
    * @return 標準のURI
    */
   public static Uri getDefaultProviderUri(Context context) {

       return Uri.parse(String.format(URI, context.getApplicationInfo().packageName));
   }

   /**
    * パッケージ名からURIを取得する
    *
    * @param packageName 必須
    * @return パッケージ名を含むURI
    */
   public static Uri getProviderUri(String packageName) {

       return Uri.parse(String.format(URI, packageName));
   }

   @Override
   public boolean onCreate() {
       return true;
   }

   @Override
   public String getType(Uri uri) {

       throw new IllegalArgumentException("unknown uri : " + uri);
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {

       throw new IllegalArgumentException("unknown uri : " + uri);
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {

       throw new IllegalArgumentException("unknown uri : " + uri);
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection,
           String[] selectionArgs) {

       throw new IllegalArgumentException("unknown uri : " + uri);
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection,
           String[] selectionArgs, String sortOrder) {

       // The URI, projection, selection and sort order are ignored: the cursor has the single
       // column permitted and one row, read fresh on each call.
       MatrixCursor cursor = new MatrixCursor(PROJECTION);
       cursor.addRow(new Boolean[]{PreferenceUtil.isStartAlarm(getContext())});

       return cursor;
   }

}
