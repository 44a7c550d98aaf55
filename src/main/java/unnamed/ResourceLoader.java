package unnamed;

public class ResourceLoader extends java.io.InputStream {
    public ResourceLoader(int a0) {}
    public static Object loadImage(int a0) { return null; }
    public static byte[] loadBytes(int a0) { return null; }
    public static byte[] readFile(String a0) { return null; }
    public int read() { return -1; }
}
