/*
 * Captures standard output into an in-memory buffer while still echoing it to the console. start
 * swaps in a tee on System.out, text returns what has been captured so far, and stop puts the
 * saved console back.
 */
package com.calvabex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What the feed stand-in logged (each request it answered) since start(); stop() restores the console. */
public class FeedLog {
    private static PrintStream console;
    private static ByteArrayOutputStream log;

    public static synchronized void start() {
        // Restoring first makes console the real output again, so a second start does not wrap the
        // previous tee.
        stop();
        console = System.out;
        log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true) {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
    }

    public static synchronized String text() {
        // Needs an earlier start; after stop, it still returns the last capture.
        return log.toString();
    }

    public static synchronized void stop() {
        if (console != null)
            System.setOut(console);
        console = null;
    }
}
