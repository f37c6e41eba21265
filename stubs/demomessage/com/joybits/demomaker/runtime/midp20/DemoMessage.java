/*
 * Stand-in for the demo wrapper library's DemoMessage class, which cannot be had. It keeps only
 * what EC calls: startApp remembers the MIDlet, notifyDestroyed hands on to the MIDlet's own
 * notifyDestroyed. It shows no demo message and checks nothing.
 */
package com.joybits.demomaker.runtime.midp20;

import javax.microedition.midlet.MIDlet;

public final class DemoMessage {
    private static MIDlet midlet;

    public static void startApp(MIDlet app) {
        midlet = app;
    }

    public static void notifyDestroyed() {
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }
}
