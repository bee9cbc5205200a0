package com.ELBETIX.StarTracker;

import jp.co.lorrara.networkconnectivity.lib.util.AbstractPermitLogProvider;

/**
 * Tells other apps that embed the network-connectivity library whether this app logs
 * (authority com.ELBETIX.StarTracker.NetworkTestModuleProvider).
 */
public class NetworkTestModuleProvider extends AbstractPermitLogProvider {
}
