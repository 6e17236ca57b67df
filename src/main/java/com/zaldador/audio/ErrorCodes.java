/*
 * Integer codes carried by DeviceException: zero is success and failures are negative, grouped by
 * hundreds. The code shown here raises -201, -202, -204, -301, -302 and -303.
 */
package com.zaldador.audio;

/**
 * The codes that AbstractAudioLink, AbstractDevice and AudioService throw in a DeviceException.
 */
public final class ErrorCodes {
    public static final int SUCCESS = 0;
    public static final int ERROR_UNSUPPORTED = -101;
    public static final int ERROR_NOT_OPENED = -201;
    public static final int ERROR_BUSY = -202;
    public static final int ERROR_STATE = -203;
    public static final int ERROR_DEVICE_FAILED = -204;
    public static final int ERROR_ABORTED = -205;
    public static final int ERROR_TIMEOUT = -301;
    public static final int ERROR_LENGTH = -302;
    public static final int ERROR_COMMUNICATION = -303;
    public static final int ERROR_INTERNAL = -401;
}
