/*
 * Opens and migrates the library's SQLite database and hands one shared helper to every DAO
 * through getInstance. A fresh install runs onCreate, which builds all tables in one transaction.
 * An existing file at an older version runs onUpgrade, which chains the single-step migrations in
 * order from oldVersion up to newVersion. Each migration step runs in its own transaction and logs
 * errors instead of throwing them, so a failed step is rolled back while the steps after it still
 * run. The constructor also deletes an older database file that has a different name.
 */
package jp.co.lorrara.networkconnectivity.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import jp.co.lorrara.networkconnectivity.lib.db.dto.ActionLogTable;
import jp.co.lorrara.networkconnectivity.lib.db.dto.JsonRawDataTable;
import jp.co.lorrara.networkconnectivity.lib.db.dto.LastKnownLocationConverter;
import jp.co.lorrara.networkconnectivity.lib.db.dto.LocationLogTable;
import jp.co.lorrara.networkconnectivity.lib.db.dto.MeasureLogTable;
import jp.co.lorrara.networkconnectivity.lib.util.LorraraLogger;

public final class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance = null;
    /**
     * Changing this file name makes every install start from an empty database through onCreate.
     */
    private static final String DATABASE_NAME = "ConnLibNEW.db";
    /**
     * Raising this needs a new single-step migration method and matching cases in onUpgrade, or
     * existing databases are left on the old schema.
     */
    static final int DATABASE_VERSION = 5;
    /**
     * Holds the Context of the first getInstance caller and uses it only for logging.
     */
    private Context context = null;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        try {
            // The older file is deleted outright, so none of its rows are carried over into
            // ConnLibNEW.db.
            File file = context.getDatabasePath("ConnLib.db");
            if (file.exists()) {
                LorraraLogger.log(this.context, "DatabaseHelper", "OLD_DB_DELETED");
                file.delete();
            }
        } catch (Exception e) {
            LorraraLogger.logException(this.context, "DatabaseHelper", "DatabaseHelper", e);
        }
    }

    /**
     * Only the first call's Context is used; later calls get the same helper whatever Context they
     * pass.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            LorraraLogger.log(this.context, "DatabaseHelper", "DB onCreate");
            // DB生成
            db.beginTransaction();
            // 移動履歴テーブル
            db.execSQL(ActionLogTable.getCreateSql());
            db.execSQL(JsonRawDataTable.getCreateSql());
            db.execSQL(MeasureLogTable.getCreateSql());
            db.execSQL(ActionLogTable.getCreateIndexSql());
            db.execSQL(LocationLogTable.getCreateSql());
            // The ActionLog and LocationLog layouts are reused under the names StayActionLog and
            // StayCondition, which lets ActionLogDao work on either table by passing its name.
            db.execSQL(ActionLogTable.getCreateSql("StayActionLog"));
            db.execSQL(LocationLogTable.getCreateSql("StayCondition"));
            db.execSQL(LastKnownLocationConverter.getCreateSql());
            // setting用 speed parameter
            db.execSQL("DROP TABLE IF EXISTS SpeedParameter");
            // SpeedParameter is keyed by countryCode, so SpeedParameterDao can match at most one
            // row per country.
            db.execSQL("create table SpeedParameter(countryCode text,destNECAddress text,destNDSAddress text,downParameterType integer,upParameterType integer,speedCnt integer,foregroundSpeedCnt integer,interval integer,morningSpeedCnt integer,middleSpeedHour integer,afternoonSpeedCnt integer, primary key(countryCode))");

            // setting用 SpeedDetailParameter
            db.execSQL("DROP TABLE IF EXISTS SpeedDetailParameter");
            // SpeedDetailParameter is keyed by measureKey together with countryCode, so one
            // country can hold several rows, which SpeedDetailParameterDao reads back in
            // measureKey order.
            db.execSQL("create table SpeedDetailParameter(measureKey integer,countryCode text,networkType text,retryType integer,mode integer,upperLimitSpeed real,lowerLimitSpeed real,packetSendInterval integer,initPacketSize integer,packetSize integer,packetAddSize integer,trainInterval integer,estimateTime integer,estimateInterval integer,estimateCnt integer,tcpPort integer,udpPort integer,downloadUrl text,upperLimitRetryRate real,lowerLimitRetryRate real,pageEstimateCnt integer,pageUpperLimitRetryRate real,pageLowerLimitRetryRate real,minAveElapsedTime real,maxAveElapsedTime real,bottomElapsedTime real,tcpOverHead real,thresholdRetioMin real,thresholdRetioMax real,pctNextRetio real,packetLossPctRetio real, primary key(measureKey,countryCode))");
            // Without this call endTransaction rolls back. An exception skips it, so a failed
            // create leaves no partial schema and the error is only logged.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LorraraLogger.logException(this.context, "DatabaseHelper", "onCreate", e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LorraraLogger.log(this.context, "DatabaseHelper", "onUpgrade oldVersion=" + oldVersion + ",newVersion=" + newVersion);
        // Each case runs every single-step migration from oldVersion up to newVersion. For
        // example, oldVersion 2 and newVersion 5 run 2To3, then 3To4, then 4To5. Any pair that is
        // not listed falls through and changes nothing.
        switch (oldVersion) {
            case 1:
                switch (newVersion) {
                    case 2:
                        onUpgrade1To2(db);
                        break;
                    case 3:
                        onUpgrade1To2(db);
                        onUpgrade2To3(db);
                        break;
                    case 4:
                        onUpgrade1To2(db);
                        onUpgrade2To3(db);
                        onUpgrade3To4(db);
                        break;
                    case 5:
                        onUpgrade1To2(db);
                        onUpgrade2To3(db);
                        onUpgrade3To4(db);
                        onUpgrade4To5(db);
                        break;
                }
                break;
            case 2:
                switch (newVersion) {
                    case 3:
                        onUpgrade2To3(db);
                        break;
                    case 4:
                        onUpgrade2To3(db);
                        onUpgrade3To4(db);
                        break;
                    case 5:
                        onUpgrade2To3(db);
                        onUpgrade3To4(db);
                        onUpgrade4To5(db);
                        break;
                }
                break;
            case 3:
                switch (newVersion) {
                    case 4:
                        onUpgrade3To4(db);
                        break;
                    case 5:
                        onUpgrade3To4(db);
                        onUpgrade4To5(db);
                        break;
                }
                break;
            case 4:
                switch (newVersion) {
                    case 5:
                        onUpgrade4To5(db);
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void onUpgrade1To2(SQLiteDatabase db) {
        LorraraLogger.log(this.context, "DatabaseHelper", "onUpgrade1To2");

        try {
            db.beginTransaction();

            // Adds a networkMode column, and existing ActionLog rows get NULL in it.
            String alterVersion1to2 = "ALTER TABLE ActionLog ADD networkMode INTEGER";
            db.execSQL(alterVersion1to2);

            db.setTransactionSuccessful();

        } catch (Exception e) {
            LorraraLogger.logException(this.context, "DatabaseHelper", "onUpgrade1To2", e);
        } finally {
            db.endTransaction();
        }
    }

    private void onUpgrade2To3(SQLiteDatabase db) {
        LorraraLogger.log(this.context, "DatabaseHelper", "onUpgrade2To3");
        try {
            db.beginTransaction();
            // アクティビティ情報
            db.execSQL("ALTER TABLE ActionLog ADD activityType INTEGER");
            db.execSQL("ALTER TABLE ActionLog ADD activityConfidence INTEGER");
            db.execSQL("ALTER TABLE ActionLog ADD activityDate TEXT");

            // ホワイトリスト
            db.execSQL("ALTER TABLE ActionLog ADD whiteListMode INTEGER");

            // SQLite's ALTER TABLE adds one column per statement, so each new speed column needs
            // its own statement, and existing rows get NULL in each one.
            db.execSQL("ALTER TABLE ActionLog ADD speedStartAt text");
            db.execSQL("ALTER TABLE ActionLog ADD speedValue double");
            db.execSQL("ALTER TABLE ActionLog ADD speedSize INTEGER");
            db.execSQL("ALTER TABLE ActionLog ADD speedStatus INTEGER");
            db.execSQL("ALTER TABLE ActionLog ADD speedTime INTEGER");
            db.execSQL("ALTER TABLE ActionLog ADD speedParameterKey INTEGER");
            db.execSQL("ALTER TABLE ActionLog ADD speedErrorCode text");
            db.execSQL("ALTER TABLE ActionLog ADD speedEndAt text");
            db.execSQL("ALTER TABLE ActionLog ADD speedJitter DOUBLE");
            db.execSQL("ALTER TABLE ActionLog ADD speedRtt DOUBLE");
            db.execSQL("ALTER TABLE ActionLog ADD speedPacketLossRate DOUBLE");
            db.execSQL("ALTER TABLE ActionLog ADD speedRunTime DOUBLE");
            db.execSQL("ALTER TABLE ActionLog ADD speedPhase DOUBLE");
            db.execSQL("ALTER TABLE ActionLog ADD speedApiVer text");

            //TABLE
            db.execSQL(MeasureLogTable.getCreateSql());

            //INDEX
            db.execSQL(ActionLogTable.getCreateIndexSql());

            //LOCATIONLOG
            db.execSQL(LocationLogTable.getCreateSql());

            // setting用 speed parameter
            db.execSQL("DROP TABLE IF EXISTS SpeedParameter");
            // Both settings tables are dropped and rebuilt with the same definitions onCreate
            // uses, so any settings rows stored before the upgrade are lost.
            db.execSQL("create table SpeedParameter(countryCode text,destNECAddress text,destNDSAddress text,downParameterType integer,upParameterType integer,speedCnt integer,foregroundSpeedCnt integer,interval integer,morningSpeedCnt integer,middleSpeedHour integer,afternoonSpeedCnt integer, primary key(countryCode))");

            // setting用 SpeedDetailParameter
            db.execSQL("DROP TABLE IF EXISTS SpeedDetailParameter");
            db.execSQL("create table SpeedDetailParameter(measureKey integer,countryCode text,networkType text,retryType integer,mode integer,upperLimitSpeed real,lowerLimitSpeed real,packetSendInterval integer,initPacketSize integer,packetSize integer,packetAddSize integer,trainInterval integer,estimateTime integer,estimateInterval integer,estimateCnt integer,tcpPort integer,udpPort integer,downloadUrl text,upperLimitRetryRate real,lowerLimitRetryRate real,pageEstimateCnt integer,pageUpperLimitRetryRate real,pageLowerLimitRetryRate real,minAveElapsedTime real,maxAveElapsedTime real,bottomElapsedTime real,tcpOverHead real,thresholdRetioMin real,thresholdRetioMax real,pctNextRetio real,packetLossPctRetio real, primary key(measureKey,countryCode))");

            // If any statement above throws, none of this step's changes are kept, but onUpgrade
            // still goes on to the next step.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            LorraraLogger.logException(this.context, "DatabaseHelper", "onUpgrade2To3", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds a locationStatus column to ActionLog in its own transaction, and existing rows get NULL
     * in it.
     */
    private void onUpgrade3To4(SQLiteDatabase db) {
        LorraraLogger.log(this.context, "DatabaseHelper", "onUpgrade3To4");
        try {
            db.beginTransaction();

            // 測位ステータス登録
            db.execSQL("ALTER TABLE ActionLog ADD locationStatus INTEGER");

            db.setTransactionSuccessful();

        } catch (Exception e) {
            LorraraLogger.logException(this.context, "DatabaseHelper", "onUpgrade3To4", e);
        } finally {
            db.endTransaction();
        }

    }

    private void onUpgrade4To5(SQLiteDatabase db) {
        LorraraLogger.log(this.context, "DatabaseHelper", "onUpgrade4To5");
        try {
            db.beginTransaction();
            // Adds accuracy and per-network byte-count columns to ActionLog, one statement per
            // column, and existing rows get NULL in each.
            db.execSQL("ALTER TABLE ActionLog ADD bearingAccuracy DOUBLE");
            db.execSQL("ALTER TABLE ActionLog ADD speedAccuracy DOUBLE");
            db.execSQL("ALTER TABLE ActionLog ADD mobileDownBytes INTEGER");
            db.execSQL("ALTER TABLE ActionLog ADD mobileUpBytes INTEGER");
            db.execSQL("ALTER TABLE ActionLog ADD wifiDownBytes INTEGER");
            db.execSQL("ALTER TABLE ActionLog ADD wifiUpBytes INTEGER");

            db.setTransactionSuccessful();
        } catch (Exception e) {
            LorraraLogger.logException(this.context, "DatabaseHelper", "onUpgrade4To5", e);
        } finally {
            db.endTransaction();
        }
    }

}
