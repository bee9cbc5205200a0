/*
 * Turns a JSON array of server entries into QosServerInfo objects, reading a host string, download
 * and upload throughput strings, and a latitude and longitude for each entry. An absent key leaves
 * a null string, or the TUException default error code for a coordinate. All but one of
 * QosServerInfo's setters are private, so code outside the parser only reads the parsed values.
 */
package com.pritavex.qos.sdk;

import com.pritavex.utilities.TUException;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosServerParser {

    private static String TAG = "";

    /**
     * Parses a JSONArray into an ArrayList of <code>QosServerInfo</code>. A missing key results in a null value,
     * or in the default error code for coordinates.
     *
     * @param array
     *         incoming server array
     *
     * @return ArrayList of <code>QosServerInfo</code>
     */
    public static ArrayList<QosServerInfo> parseServers(JSONArray array) {
        // The list is created before the try, so a parse error still returns whatever entries were
        // added before it.
        ArrayList<QosServerInfo> serverList = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object. That
                // ends the whole loop, and the servers parsed before that element are still
                // returned.
                JSONObject obj = array.getJSONObject(i);

                if (obj != null) {
                    QosServerInfo serverInfo = new QosServerInfo();
                    // A present key is read with getString, so a value that cannot be read as a
                    // string throws and stops parsing instead of falling back to null.
                    if (obj.has("server")) {
                        serverInfo.setServer(obj.getString("server"));
                    } else {
                        serverInfo.setServer(null);
                    }

                    if (obj.has("downloadThroughput")) {
                        serverInfo.setDownloadThroughput(obj.getString("downloadThroughput"));
                    } else {
                        serverInfo.setDownloadThroughput(null);
                    }

                    if (obj.has("uploadThroughput")) {
                        serverInfo.setUploadThroughput(obj.getString("uploadThroughput"));
                    } else {
                        serverInfo.setUploadThroughput(null);
                    }

                    // Coordinates are read as doubles. A value that cannot be read as a number
                    // throws and ends parsing like any other JSONException.
                    if (obj.has("latitude")) {
                        serverInfo.setLatitude(obj.getDouble("latitude"));
                    } else {
                        serverInfo.setLatitude(TUException.getDefaultErrorCode());
                    }

                    if (obj.has("longitude")) {
                        serverInfo.setLongitude(obj.getDouble("longitude"));
                    } else {
                        serverInfo.setLongitude(TUException.getDefaultErrorCode());
                    }

                    serverList.add(serverInfo);
                }
            }
        } catch (JSONException e) {
            // Parse failures are logged as a low-level warning and are not rethrown.
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, " JSONException getting QT server array: "
                    + e.getLocalizedMessage(), e);
        }

        return serverList;
    }

    /**
     * Holds one parsed server entry. The coordinates start at the default error code, so an entry
     * whose coordinate keys were missing still reports that sentinel.
     */
    public static class QosServerInfo {

        private String server;
        private String downloadThroughput;
        private String uploadThroughput;
        private double latitude = TUException.getDefaultErrorCode();
        private double longitude = TUException.getDefaultErrorCode();

        private void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        private void setServer(String server) {
            this.server = server;
        }

        private void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        private void setDownloadThroughput(String downloadThroughput) {
            this.downloadThroughput = downloadThroughput;
        }

        /**
         * Unlike the other setters, this one is package-visible rather than private.
         */
        final void setUploadThroughput(String uploadThroughput) {
            this.uploadThroughput = uploadThroughput;
        }

        public String getServer() {
            return server;
        }

        public String getDownloadThroughput() {
            return downloadThroughput;
        }

        public String getUploadThroughput() {
            return uploadThroughput;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        @Override
        public String toString() {
            // Renders the entry as JSON-like text. A null string field appears as the quoted text
            // null, and the coordinates are written unquoted with longitude before latitude.
            return "{" + "\"" + "server" + "\": " + "\"" + getServer() + "\"" + ","
                    + "\"" + "downloadThroughput" + "\": " + "\"" + getDownloadThroughput() + "\"" + ","
                    + "\"" + "uploadThroughput" + "\": " + "\"" + getUploadThroughput() + "\"" + "," + "\""
                    + "longitude" + "\": " + getLongitude() + "," + "\"" + "latitude"
                    + "\": " + getLatitude()
                    + "}";
        }
    }
}
