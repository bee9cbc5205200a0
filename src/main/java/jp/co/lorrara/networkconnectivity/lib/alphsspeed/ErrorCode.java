/*
 * Maps integer failure codes of a speed measurement to text labels. SpmsTools writes the label
 * under ret_reason and the number under status in the result map. Native return values are matched
 * back to constants through fromCode.
 */
package jp.co.lorrara.networkconnectivity.lib.alphsspeed;

public enum ErrorCode {
    RetryErrorTypeUnkonw(0, "不明"),
    RetryErrorTypeDupCall(100, "dup call"),
    RetryErrorTypeAuthApiey(101, "auth_error(invalid api-key)"),
    RetryErrorTypeConkeyOrHostOrPort(102, "auth_error(invalid con-key or host or port)"),
    RetryErrorTypeHostOrPort1(103, "getaddrinfo1(invalid host or port)"),
    RetryErrorTypeHostOrPort2(104, "getaddrinfo1(invalid host or port2)"),
    RetryErrorTypeCouldNotOpenUdp(105, "could not open udp"),
    RetryErrorTypecouldNotSetNonblockingMode(106, "could not set nonblocking mode"),
    RetryErrorTypeCouldNotSendKey(107, "auth_error(could not send key)"),
    RetryErrorTypeCouldNotSendNotify(108, "could not send notify"),
    RetryErrorTypeNoReslutData(109, "no reslut data"),
    RetryErrorTypeMinusSpeedValue(110, "minus speed value"),
    RetryErrorTypeUserCancel(111, "user cancel"),
    RetryErrorTypeInvalidConnectKey(112, "invalid connect key"),
    RetryErrorTypeTimeOut(501, "timed out"),
    RetryErrorTypeNoBigPacket(502, "no big packet"),
    RetryErrorType503(503, "error type 503 (reserved for future use)"),
    RetryErrorType504(504, "error type 504 (reserved for future use)"),
    RetryErrorType505(505, "error type 505 (reserved for future use)"),
    RetryErrorType506(506, "error type 506 (reserved for future use)"),
    RetryErrorType507(507, "error type 507 (reserved for future use)"),
    RetryErrorType508(508, "error type 508 (reserved for future use)"),
    RetryErrorType509(509, "error type 509 (reserved for future use)"),
    ;

    final private String label;
    /**
     * Package-private so SpmsTools can read it directly when it writes the status entry. Every
     * constant has a distinct value, so fromCode can match at most one constant.
     */
    final int code;

    ErrorCode(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Scans values() in declaration order and returns the first match. Any unmatched code falls
     * back to RetryErrorTypeUnkonw with code 0: fromCode(501) gives RetryErrorTypeTimeOut, while
     * fromCode(42) gives RetryErrorTypeUnkonw.
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return RetryErrorTypeUnkonw;
    }

    /**
     * Returns the label, not the constant name, so the result map carries text such as "timed
     * out".
     */
    @Override
    public String toString() {
        return label;
    }
}
