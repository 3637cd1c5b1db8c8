package app.tracking;

/**
 * This enum defines the fraud statuses a user can have.
 */
public enum FraudStatus {
    /** The user is not flagged for fraud. */
    NONE(0),
    /** The user is flagged for fraud. */
    FRAUD(1);
    public final int code;

    FraudStatus(int code) {
        this.code = code;
    }

    /** Returns the code of this status. */
    public int getCode() {
        return code;
    }

    /**
     * Returns the {@link FraudStatus} for the code.
     */
    public static FraudStatus fromCode(int code) {
        // Any code other than FRAUD's, including unknown values, maps to NONE.
        return (code == FRAUD.getCode()) ? FRAUD : NONE;
    }
}
