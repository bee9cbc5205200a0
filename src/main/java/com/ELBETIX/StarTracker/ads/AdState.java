package com.ELBETIX.StarTracker.ads;

/**
 * The state of one ad slot; AdsFetcher.run acts on it once per tick.
 */
enum AdState {
    NO_ADS,
    ADS_LOADING,
    ADS_LOADED,
    ADS_SHOW,
    ADS_REUSE
}
