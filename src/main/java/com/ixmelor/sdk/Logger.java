/*
 * Checks every SDK log call against one volatile level before handing it to android.util.Log; a
 * lower level lets more messages through.
 */
package com.ixmelor.sdk;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log. The levels are Ixmelor's: a message is written
 * when the set level is at or below the message's own level (info 2, warn 3, error 5), so
 * LOG_NONE (15) silences everything.
 */
public class Logger {
    static final int INFO = 2;
    static final int WARN = 3;
    static final int ERROR = 5;
    private static final int DEFAULT_LEVEL = WARN;
    /**
     * -1 means the level was never set. getLevel treats it as WARN, and init fills it in only
     * then, so a level set before init survives.
     */
    private static volatile int level = -1;

    /** Sets the default level unless a level has been set already. */
    public static void init() {
        if (level < 0) {
            level = DEFAULT_LEVEL;
        }
    }

    /**
     * Unlike init, this overwrites any level already set, restoring WARN.
     */
    public static void reset() {
        level = DEFAULT_LEVEL;
    }

    /**
     * Any int is accepted; a value above 5, such as 15, drops every message.
     */
    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static int getLevel() {
        return level < 0 ? DEFAULT_LEVEL : level;
    }

    public static void info(String tag, String message) {
        // With the level at WARN (3), info (2) is dropped because 3 > 2, while warn and error are
        // written.
        if (getLevel() <= INFO) {
            Log.i(tag, message);
        }
    }

    public static void info(String tag, String message, Throwable t) {
        if (getLevel() <= INFO) {
            Log.i(tag, message, t);
        }
    }

    public static void warn(String tag, String message, Throwable t) {
        if (getLevel() <= WARN) {
            Log.w(tag, message, t);
        }
    }

    public static void warn(String tag, String message) {
        if (getLevel() <= WARN) {
            Log.w(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (getLevel() <= ERROR) {
            Log.e(tag, message);
        }
    }

    public static void error(String tag, String message, Throwable t) {
        if (getLevel() <= ERROR) {
            Log.e(tag, message, t);
        }
    }
}
