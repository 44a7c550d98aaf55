// Stand-in for the maker's SDK class com.ea.sdk.SDKMIDlet, which is not available:
// only the members the game calls. a() ends the application, a(String) answers an application property.
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class SDKMIDlet extends MIDlet {
    private static SDKMIDlet midlet;

    protected SDKMIDlet() {
        midlet = this;
    }

    public static void a() {
        try {
            midlet.destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
    }

    public static String a(String key) {
        return midlet.getAppProperty(key);
    }
}
