package com.pritavex.qos.sdk;

/**
 * Holds the label and the upload and download byte sizes of a throughput test size.
 */
public class TestSizeParams {
    /**
     * String variable for the server test URL.
     */
    private String serverUrl = "";
    /**
     * Integer test size for upload tests.
     */
    private int uploadTestSize = 0;
    /**
     * Integer test size for download tests.
     */
    private int downloadTestSize = 0;

    /**
     * TestSizeParams. Used to differentiate the different test sizes and what are their exact datasize values, as
     * testSize is an enum, the switch will select the corresponding portion of the code to execute.
     *
     * @param elementSize size of the test desired.
     */
    public TestSizeParams(TTQoSTestSize.TestSize elementSize) {

        // A null elementSize makes this switch throw NullPointerException. A TestSize constant
        // with no case leaves the defaults: label "" and both sizes 0.
        switch (elementSize) {
            case MICRO_TEST:
                serverUrl = ThroughputTestSizes.MICRO_TEST.getLabel();
                // In every case the upload size comes from getMinBytes and the download size from
                // getMaxBytes of the matching ThroughputTestSizes entry.
                uploadTestSize = ThroughputTestSizes.MICRO_TEST.getMinBytes();
                downloadTestSize = ThroughputTestSizes.MICRO_TEST.getMaxBytes();

                break;
            case SMALL_TEST:
                serverUrl = ThroughputTestSizes.SMALL_TEST.getLabel();
                uploadTestSize = ThroughputTestSizes.SMALL_TEST.getMinBytes();
                downloadTestSize = ThroughputTestSizes.SMALL_TEST.getMaxBytes();

                break;
            case MEDIUM_TEST:
                serverUrl = ThroughputTestSizes.MEDIUM_TEST.getLabel();
                uploadTestSize = ThroughputTestSizes.MEDIUM_TEST.getMinBytes();
                downloadTestSize = ThroughputTestSizes.MEDIUM_TEST.getMaxBytes();

                break;
            case MEDIUM_LARGE_TEST:
                serverUrl = ThroughputTestSizes.MEDIUM_LARGE_TEST.getLabel();
                uploadTestSize = ThroughputTestSizes.MEDIUM_LARGE_TEST.getMinBytes();
                downloadTestSize = ThroughputTestSizes.MEDIUM_LARGE_TEST.getMaxBytes();

                break;
            case LARGE_TEST:
                serverUrl = ThroughputTestSizes.LARGE_TEST.getLabel();
                uploadTestSize = ThroughputTestSizes.LARGE_TEST.getMinBytes();
                downloadTestSize = ThroughputTestSizes.LARGE_TEST.getMaxBytes();

                break;
            case HUGE_TEST:
                serverUrl = ThroughputTestSizes.HUGE_TEST.getLabel();
                uploadTestSize = ThroughputTestSizes.HUGE_TEST.getMinBytes();
                downloadTestSize = ThroughputTestSizes.HUGE_TEST.getMaxBytes();

                break;
            case CONTINUOUS_TEST:
                serverUrl = ThroughputTestSizes.CONTINUOUS_TEST.getLabel();
                uploadTestSize = ThroughputTestSizes.CONTINUOUS_TEST.getMinBytes();
                downloadTestSize = ThroughputTestSizes.CONTINUOUS_TEST.getMaxBytes();

                break;
            case MASSIVE_TEST2010:
                serverUrl = ThroughputTestSizes.MASSIVE_TEST2010.getLabel();
                uploadTestSize = ThroughputTestSizes.MASSIVE_TEST2010.getMinBytes();
                downloadTestSize = ThroughputTestSizes.MASSIVE_TEST2010.getMaxBytes();

                break;
            case MASSIVE_TEST3015:
                serverUrl = ThroughputTestSizes.MASSIVE_TEST3015.getLabel();
                uploadTestSize = ThroughputTestSizes.MASSIVE_TEST3015.getMinBytes();
                downloadTestSize = ThroughputTestSizes.MASSIVE_TEST3015.getMaxBytes();

                break;
            case MASSIVE_TEST5025:
                serverUrl = ThroughputTestSizes.MASSIVE_TEST5025.getLabel();
                uploadTestSize = ThroughputTestSizes.MASSIVE_TEST5025.getMinBytes();
                downloadTestSize = ThroughputTestSizes.MASSIVE_TEST5025.getMaxBytes();

                break;
        }
    }

    /**
     * Returns the text associated to a specific test (f.e., MICRO_TEST.getLabel()).
     *
     * @return string associated to any value of the test size dictionary.
     */
    String getServerUrl() {
        // Holds the ThroughputTestSizes label, not a URL, or "" when no case matched.
        return serverUrl;
    }

    /**
     * Returns the upload test size based on the selection.
     *
     * @return integer with the value for the test size configured.
     */
    public int getUploadTestSize() {
        // Bytes from getMinBytes, or 0 when no case matched.
        return uploadTestSize;
    }

    /**
     * Returns the download test size based on the selection.
     *
     * @return integer with the value for the test size configured.
     */
    public int getDownloadTestSize() {
        // Bytes from getMaxBytes, or 0 when no case matched.
        return downloadTestSize;
    }
}
