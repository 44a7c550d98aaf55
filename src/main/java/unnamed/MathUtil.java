package unnamed;

public final class MathUtil {
    public static int mul(int a0, int a1) { return 0; }
    public static int div(int a0, int a1) { return 0; }
    public static int sin(int a0) { return 0; }
    public static int cos(int a0) { return 0; }
    public static int clamp(int a0, int a1, int a2) { return 0; }
    public static int ratio(int a0, int a1, int a2) { return 0; }
    public static int sign(int a0) { return 0; }
}
