package com.pritavex.qos.sdk;

import android.location.Location;

import com.pritavex.qos.sdk.QosServerParser.QosServerInfo;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.googleplayservices.TUGooglePlayLocationServices;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is a helper class that allows the retrieval of the different constants used by ThroughputTester in
 * different ways.
 */
public class TestConfiguration {
    /**
     * The log tag.
     */
    private static final String TAG = "TTQoSTestConfiguration";
    /**
     * Whether a stop of the running test was requested (internally used)
     */
    private static volatile boolean stopRequested = false;
    /**
     * Whether a throughput or server response test is running.
     */
    private static boolean testActive = false;
    /**
     * Whether a test was requested in continuous mode
     */
    private static boolean continuousMode = false;
    /**
     * The connection timeout in milliseconds.
     */
    private static final int connectTimeoutMillis = 10000;
    /**
     * The read timeout in milliseconds.
     */
    private static final int readTimeoutMillis = 10000;
    /**
     * The maximum write timeout in milliseconds.
     */
    private static final int writeTimeoutMillis = 10000;
    /**
     * The socket timeout in milliseconds.
     */
    private static final int socketTimeoutMillis = 10000;

    /**
     * The number of packets to send per burst during server response measurements.
     */
    private static final int packetsPerBurst = 10;

    /**
     * The time period to wait between bursts measured in milliseconds.
     */
    private static final double packetSpacingMillis = 500;

    /**
     * This is the number of packets to use as warmup for the test.
     */
    private static final int warmupPacketCount = 10;

    /**
     * The size of intervals to take samples in milliseconds.
     */
    private static final int sampleIntervalMillis = 1000;

    /**
     * The size of the throughput test to execute.
     */
    private static TTQoSTestSize.TestSize testSize = SdkConfig.getDefaultTestSize();

    /**
     * Sets the stop requested value.
     *
     * @param _stopRequested The stop requested value to set.
     */
    static void setStopRequested(boolean _stopRequested) {
        // A static flag shared across the process. Setting it only records state; nothing in this
        // class acts on it.
        stopRequested = _stopRequested;
    }

    /**
     * Sets whether a test is running. Unlike stopRequested, which asks a test to stop, this
     * only records state.
     *
     * @param _testActive True while a test runs.
     */
    static void setTestActive(boolean _testActive) {
        testActive = _testActive;
    }

    /**
     * Sets the continuous mode value used for QoS data collection.
     *
     * @param _continuousMode The continuous mode value to set.
     */
    static void setContinuousMode(boolean _continuousMode) {
        // QosTestCoordinator sets this true just before each runner call and false right after it.
        continuousMode = _continuousMode;
    }


    /**
     * Finds the server in the listed of servers based on the phone's lat and long.
     *
     * @param jsonResponse The json object holding the server list.
     * @return the QTServer obj whereby the phone is closest, or null if none was found.
     */
    private static QosServerInfo findNearestServer(JSONObject jsonResponse) {
        // Returns null when the list cannot be parsed, when location services are neither
        // connected nor connecting, or when no server has usable coordinates.
        ArrayList<QosServerInfo> servers;
        QosServerInfo server = null;
        try {
            servers = parseServers(jsonResponse);
            if(servers!=null){
                // Connecting also counts, so the last known coordinates may be read before a
                // connection completes. They are checked against the error code below.
                if(TUGooglePlayLocationServices.isConnected() || TUGooglePlayLocationServices.isConnecting()){
                    Location devLoc = new Location("LastDevLoc");
                    devLoc.setLatitude(TUGooglePlayLocationServices.getLastKnownLatitude());
                    devLoc.setLongitude(TUGooglePlayLocationServices.getLastKnownLongitude());
                    // A device coordinate equal to TUException's default error code means there is
                    // no position, and then no server is chosen.
                    if(devLoc.getLatitude()!=TUException.getDefaultErrorCode()
                            && devLoc.getLongitude()!=TUException.getDefaultErrorCode()){
                        double distance;
                        double minDistance=Double.MAX_VALUE;
                        for(QosServerInfo currentServer: servers){
                            // Servers whose latitude or longitude equals the error code are
                            // skipped rather than treated as being at distance 0.
                            if(currentServer.getLatitude()!=TUException.getDefaultErrorCode()
                                    && currentServer.getLongitude()!=TUException.getDefaultErrorCode()){
                                Location serverLoc = new Location("Server Loc");
                                serverLoc.setLatitude(currentServer.getLatitude());
                                serverLoc.setLongitude(currentServer.getLongitude());

                                if(TUGooglePlayLocationServices.validLocation(serverLoc) && TUGooglePlayLocationServices.validLocation(devLoc)){
                                    // distanceTo gives metres as a float, widened to double for
                                    // the comparison.
                                    distance = serverLoc.distanceTo(devLoc);
                                    // The comparison is strictly less-than, so on equal distances
                                    // the server listed first is kept.
                                    if(distance<minDistance){
                                        minDistance = distance;
                                        server = currentServer;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed. Because server is updated inside the loop,
            // the nearest server found before the failure is still returned.
            TULog.utilitiesLog(TUBaseLogCode.ERROR.low, TAG, "Failure to obtain QTServers for location", e);

        }
        return server;
    }


    /**
     * This method will parse the qtServers element in order to obtain the full list of available servers.
     * @param jsonObject the json object with the server information
     * @return the list of available servers, or null if none could be parsed.
     */
    private static ArrayList<QosServerInfo> parseServers(JSONObject jsonObject){
        ArrayList<QosServerInfo> servers;
        try{
            // A missing "qtServers" key, a value that is not an array, a null jsonObject or a null
            // result from the parser all end in null.
            if(jsonObject.has("qtServers")){
                JSONArray serversObj = jsonObject.getJSONArray("qtServers");
                if (serversObj != null) {
                    servers = QosServerParser.parseServers(serversObj);
                    if(servers != null){
                        return servers;
                    }
                }
            }
        }
        catch(Exception e){
            // Exceptions are printed and not rethrown.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method performs the necessary screening of the returned server elements in order to return the
     * list of servers available for throughput measurements.
     * @param container the dynamic test container.
     * @return the string array with the download, upload and server response urls.
     */
    protected static String[] getTestUrls(TTQoSDynamicTestContainer container){
        // Slot 0 holds the download URL, 1 the upload URL and 2 the server response URL.
        // QosTestCoordinator passes slot 2 to the server response test.
        String[] testUrls = new String[3];
        QosServerInfo server = findNearestServer(container.getQtServers());
        if(server==null){
            testUrls[0] = container.getDownloadThroughputURL();
            testUrls[1] = container.getUploadThroughputURL();
        }
        else{
            // Each URL falls back to the container separately, so the nearest server can supply
            // some entries and the container the rest.
            if(server.getDownloadThroughput()!=null){
                testUrls[0] = server.getDownloadThroughput();
            }
            else{
                testUrls[0] = container.getDownloadThroughputURL();
            }
            if(server.getUploadThroughput()!=null){
                testUrls[1] = server.getUploadThroughput();
            }
            else{
                testUrls[1] = container.getUploadThroughputURL();
            }
            if(server.getServer()!=null){
                testUrls[2] = server.getServer();
                // This early return keeps the nearest server's response URL. Every other path
                // falls through to the container's URL below.
                return testUrls;
            }

        }
        testUrls[2] = container.getQosServerResponseTestUrl();
        return testUrls;
    }

    /**
     * This method performs the necessary screening of the returned server elements in order to return the
     * latency test server available for measurements.
     * @param container the dynamic test container.
     * @return the server response test url.
     */
    protected static String getServerResponseUrl(TTQoSDynamicTestContainer container){
        String testUrl;
        QosServerInfo server = findNearestServer(container.getQtServers());
        // With no nearest server, the container's server response URL is used.
        if(server==null){
            testUrl = container.getQosServerResponseTestUrl();
        }
        else{
            testUrl = server.getServer()!=null ? server.getServer() : container.getQosServerResponseTestUrl();
        }
        return testUrl;
    }

    /**
     * Gets the stop requested value.
     *
     * @return The stop requested value.
     */
    static boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Gets the continuous mode value used for QoS data collection.
     *
     * @return The continuous mode value.
     */
    public static boolean isContinuousMode() {
        return continuousMode;
    }

    /**
     * Gets the current test size of the throughput test that will be performed.
     *
     * @return The test size.
     */
    static TTQoSTestSize.TestSize getTestSize() {
        return testSize;
    }

    /**
     * Gets the connect timeout.
     *
     * @return The connect timeout in milliseconds.
     */
    static int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    /**
     * Gets the read timeout.
     *
     * @return The read timeout in milliseconds.
     */
    static int getReadTimeoutMillis() {
        return readTimeoutMillis;
    }

    /**
     * Gets the write timeout.
     *
     * @return The write timeout in milliseconds.
     */
    static int getWriteTimeoutMillis() {
        return writeTimeoutMillis;
    }

    /**
     * Gets the socket timeout.
     *
     * @return The socket timeout in milliseconds.
     */
    static int getSocketTimeoutMillis() {
        return socketTimeoutMillis;
    }


    /**
     * Getter for the number of packets per burst during server response measurements.
     *
     * @return The number of packets per burst during server response measurements
     */
    static int getPacketsPerBurst() {
        return packetsPerBurst;
    }

    /**
     * Getter for the number of milliseconds between packet bursts during server response
     * measurements.
     *
     * @return The number of milliseconds between packet bursts.
     */
    static double getPacketSpacingMillis() {
        return packetSpacingMillis;
    }

    /**
     * Gets the number of packets to use as warmup for the test.
     *
     * @return The number of packets to use for warmup.
     */
    static int getWarmupPacketCount() {
        return warmupPacketCount;
    }

    /**
     * Gets the length of time to take measurement samples in milliseconds.
     *
     * @return The sample length in milliseconds.
     */
    static int getSampleIntervalMillis() {
        return sampleIntervalMillis;
    }

}
