package com.pelmenix.firebasepushnotification;

public class Config {
    /**
     * How many notifications the service has shown.
     */
    public static int NOTIFICATION_COUNT = 0;
}
