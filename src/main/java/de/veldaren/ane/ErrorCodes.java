/*
 * Holds the extension's integer error codes as public constants, with small values for general and
 * FRE runtime errors and values from 100 for task-specific failures.
 */
package de.veldaren.ane;

public class ErrorCodes {

    public static final int ERR_UNKNOWN = 1;
    /**
     * Codes 10 to 13 pair with FRE exception names, while 1 is the catch-all.
     */
    public static final int ERR_ILLEGAL_STATE_EXCEPTION = 10;
    public static final int ERR_FRE_TYPE_MISMATCH_EXCEPTION = 11;
    public static final int ERR_FRE_INVALID_OBJECT_EXCEPTION = 12;
    public static final int ERR_FRE_WRONG_THREAD_EXCEPTION = 13;

    /**
     * Codes from 100 upward name tag, timer, async task and handler failures.
     */
    public static final int ERR_READ_TAG = 100;
    public static final int ERR_WRONG_MANUFACTURER = 101;
    public static final int ERR_SLEEP_TIMER_FAILED = 102;
    public static final int ERR_ASYNC_TASK_FAILED = 103;
    public static final int ERR_CLOSE_NFC_TAG_FAILED = 104;
    public static final int ERR_INIT_SIGMA_PROTOCOL_MSG_NTAG_HANDLER_FAILED = 105;
    public static final int ERR_NFC_TAG_IS_NULL = 106;

}
