package unnamed;

// 16.16 fixed point
public final class MathUtil {
    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    // angles in 16.16 radians (411775 = 2 pi)
    public static int sin(int a) {
        return (int) Math.floor(Math.sin(a / 65536.0) * 65536.0 + 0.5);
    }

    public static int cos(int a) {
        return (int) Math.floor(Math.cos(a / 65536.0) * 65536.0 + 0.5);
    }

    // lo wins when lo > hi (a short list is centred, see MainMenu.selectValue)
    public static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(v, hi));
    }

    // where v lies between a (0) and b (65536), not clamped
    public static int ratio(int a, int b, int v) {
        return div(v - a, b - a);
    }

    public static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }
}
