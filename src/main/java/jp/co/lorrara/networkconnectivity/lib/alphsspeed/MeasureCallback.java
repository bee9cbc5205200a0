package jp.co.lorrara.networkconnectivity.lib.alphsspeed;

import java.util.Map;

/**
 * Receives the result map of one SpmsTools measurement; type is 1 for download, 2 for upload.
 */
public interface MeasureCallback {
    void onResult(Map<String, String> result, int type);
}
