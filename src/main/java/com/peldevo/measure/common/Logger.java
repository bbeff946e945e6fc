/*
 * Thin wrappers over android.util.Log that accept any number of message parts and join them into
 * one string before logging at debug, error or verbose level. Overloads with a Throwable pass it
 * through so the stack trace is logged as well.
 */
package com.peldevo.measure.common;

import android.util.Log;

import java.lang.reflect.Array;

public class Logger {

    private static final boolean DEBUGABLE = true;

    private static final String SPLITTER = " ";

    private Logger() {

    }

    /**
     * Null parts are skipped, and each other part is followed by a space. Array elements are
     * appended back to back, so ("a", new int[]{1,2}, null, 3) gives "a 12 3 ".
     */
    private static String makeMsg(Object... msgs) {

        StringBuilder builder = new StringBuilder();

        for (Object msg : msgs) {
            if (msg != null) {
                if (msg.getClass().isArray()) {
                    // Reflection lets primitive arrays be read as well as object arrays.
                    int len = Array.getLength(msg);
                    for (int i = 0; i < len; i++) {
                        Object obj = Array.get(msg, i);
                        builder.append(obj);
                    }
                }
                else
                    builder.append(msg.toString());

                builder.append(SPLITTER);
            }
        }

        return builder.toString();
    }

    public static void d(String tag,Object... msgs){
    		Log.d(tag, makeMsg(msgs));

    }
    public static void e(String tag, Object... msgs) {
            Log.e(tag, makeMsg(msgs));

    }

    public static void v(String tag, Object... msgs) {
            Log.v(tag, makeMsg(msgs));
    }


    /**
     * The Throwable goes to Log as its own argument, so its stack trace is printed after the
     * joined message.
     */
    public static void d(String tag, Throwable e, Object... msgs) {
            Log.d(tag, makeMsg(msgs), e);
    }

    public static void e(String tag, Throwable e, Object... msgs) {
            Log.e(tag, makeMsg(msgs), e);

    }

    public static void v(String tag, Throwable e, Object... msgs) {
            Log.v(tag, makeMsg(msgs), e);

    }
}
