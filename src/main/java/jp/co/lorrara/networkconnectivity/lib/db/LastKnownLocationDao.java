package jp.co.lorrara.networkconnectivity.lib.db;

/**
 * The DAO of table LastKnowLocation; the process that saves the position runs the statements.
 */
public final class LastKnownLocationDao {
    private static LastKnownLocationDao instance = null;

    public static synchronized LastKnownLocationDao getInstance() {
        if (instance == null) {
            instance = new LastKnownLocationDao();
        }
        return instance;
    }
}
