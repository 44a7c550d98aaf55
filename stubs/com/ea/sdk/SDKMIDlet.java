// Stand-in for the maker's SDK class com.ea.sdk.SDKMIDlet, which is not available:
// only the members the game calls. a() ends the application, a(String) answers an application property.
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

public abstract class SDKMIDlet extends MIDlet {
    public static void a() {
    }

    public static String a(String key) {
        return null;
    }
}
