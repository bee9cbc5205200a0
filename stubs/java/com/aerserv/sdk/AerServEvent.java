/*
 * Stand-in for the AerServ ad SDK's event kinds.
 */
package com.aerserv.sdk;

public enum AerServEvent {
    AD_LOADED, AD_FAILED, AD_REWARDED, AD_VCS, AD_CLICKED, EXTERNAL_APPLICATION_ENTERED, EXTERNAL_APPLICATION_EXITED
}
