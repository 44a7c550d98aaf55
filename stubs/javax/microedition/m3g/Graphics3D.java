// Stand-in for JSR-184's javax.microedition.m3g.Graphics3D, which the host (MicroEmulator) lacks.
// MediaHost only calls getInstance(); no 3D renderer is rebuilt. It goes on the emulator's class path.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }
}
