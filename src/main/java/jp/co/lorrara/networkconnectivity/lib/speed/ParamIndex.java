/*
 * Indexes measurement conditions by network type, mode and retry type for direct lookup. When the
 * requested network type has no conditions, lookup falls back to network type 9.
 */
package jp.co.lorrara.networkconnectivity.lib.speed;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import jp.co.lorrara.networkconnectivity.lib.db.dto.MeasureCondition;

/**
 * 測定条件Map
 *
 */
public final class ParamIndex {

    private HashMap<String, MeasureCondition> entries = null;

    private Set<Integer> networkTypes = null;

    public ParamIndex(Collection<MeasureCondition> entries) {
        this.populate(entries);
    }

    /**
     * 値マップ構築
     *
     * @param entries 測定条件DTOリスト
     */
    private void populate(Collection<MeasureCondition> entries) {

        this.entries = new HashMap<String, MeasureCondition>();
        this.networkTypes = new HashSet<Integer>();

        // A null collection gives an empty index, so every find returns null.
        if (entries != null) {
            for (MeasureCondition e : entries) {
                networkTypes.add(e.networkType);
                // Entries sharing all three values collide on one key, and the one iterated last
                // wins.
                this.entries.put(
                        String.format("networkType:%d-mode:%d-retryType:%d", e.networkType, e.mode, e.retryType),
                        e);
            }
        }
    }

    /**
     * 値マップから引数の条件に該当する測定条件抽出
     *
     * @param networkType ネットワーク種類（未登録の場合は9として検索）
     * @param mode 測定種類
     * @param retryType リトライ種類
     * @return 測定条件DTO
     */
    public final MeasureCondition find(int networkType, int mode, int retryType) {

        // Example: with conditions for types 1 and 9 only, find(5, 0, 0) looks up type 9; if type
        // 9 is missing too, the result is null.
        int _networkType = this.networkTypes.contains(networkType) ? networkType : 0x09;

        String key = String.format("networkType:%d-mode:%d-retryType:%d", _networkType, mode, retryType);

        return entries.get(key);
    }
}
