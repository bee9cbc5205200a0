/*
 * Three outcomes whose labels SpmsTools writes as ret_status and, for success or native failure,
 * as ret_reason.
 */
package jp.co.lorrara.networkconnectivity.lib.alphsspeed;

public enum ResultStatus {
    Unknown(0, "Unknown"), Success(1, "Success"), Error(-1, "Error");

    final private String label;
    final private int code;

    ResultStatus(int code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
