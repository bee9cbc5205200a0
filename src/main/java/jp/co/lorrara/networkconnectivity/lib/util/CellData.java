/*
 * Carries the registered cell's identifiers as public ints. Each starts at Integer.MAX_VALUE, so a
 * reader can tell an unread value from a real 0. type has no such default and stays null until it
 * is set.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

/**
 * The identity of the registered cell. Integer.MAX_VALUE marks a value that was not read.
 */
public final class CellData {
    public int baseStationId = Integer.MAX_VALUE;
    public int latitude = Integer.MAX_VALUE;
    public int longitude = Integer.MAX_VALUE;
    public int systemId = Integer.MAX_VALUE;
    public int networkId = Integer.MAX_VALUE;
    public int cid = Integer.MAX_VALUE;
    public int psc = Integer.MAX_VALUE;
    public int lac = Integer.MAX_VALUE;
    public int frequency = Integer.MAX_VALUE;
    public int ci = Integer.MAX_VALUE;
    public int pci = Integer.MAX_VALUE;
    public int tac = Integer.MAX_VALUE;
    public String type;
}
