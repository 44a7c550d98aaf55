package unnamed;

import javax.microedition.lcdui.Image;

// numbered resource n is the jar entry /res/n; named ones (/hdr, /moregames) are read by name
public class ResourceLoader extends java.io.InputStream {
    private byte[] data;
    private int pos;

    public ResourceLoader(int n) {
        data = loadBytes(n);
    }

    public static Object loadImage(int n) {
        byte[] b = loadBytes(n);
        return Image.createImage(b, 0, b.length);
    }

    public static byte[] loadBytes(int n) {
        return MediaHost.readResource(new StringBuffer().append("res/").append(n).toString());
    }

    public static byte[] readFile(String name) {
        return MediaHost.readResource(name.substring(1));
    }

    public int read() {
        return pos < data.length ? data[pos++] & 0xFF : -1;
    }
}
