/*
 * Declares an empty interface that has no methods or constants.
 */
package jp.co.lorrara.networkconnectivity.lib.speed;

public interface Marker {
}
