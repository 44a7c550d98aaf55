/*
 * Lazily builds one MicroEmulator host and one Session on it, then returns that same Session to
 * every later caller. Headless keeps its Common object private, so it is read by reflection. It is
 * then configured and registered with MIDletBridge, and only after that is the Session created.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Test helper: MicroEmulator's headless host (240x320 device, record stores in memory) and one Session on it.
final class Emulator {
    /**
     * Null until the first call; after that it is shared by every test class that runs in the same
     * JVM.
     */
    private static Session session;

    static Session session() throws Exception {
        if (session == null) {
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common common = (Common) field.get(new Headless());
            common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            MIDletBridge.setMicroEmulator(common);
            session = new Session();
        }
        return session;
    }
}
