package jp.co.lorrara.networkconnectivity.lib.speed.listener;

import jp.co.lorrara.networkconnectivity.lib.speed.MeasureResult;

/**
 * Told the result of one speed measurement, then that it is final.
 */
public interface SpeedTestListener {
    void onMeasureResult(MeasureResult result);

    void onResultFixed();
}
