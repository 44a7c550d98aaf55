/*
 * Checks MathUtil's 16.16 fixed-point helpers, where 65536 stands for 1.0, and the fadeCurve
 * offset in GameController, which the comment below says is built from them. Angles are radians in
 * the same format, so 102944 is about pi/2, 205887 about pi and 411775 about 2pi.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class MathUtilTest {
    // the soft-key label's slide (GameController.fadeCurve): sin/cos of 16.16 radians, products and quotients
    @Test
    public void softKeyLabelSlidesInOvershootsAndSettles() throws Exception {
        // The method is found by name and a long parameter, so renaming it or changing its
        // signature fails here only at run time.
        Method curve = GameController.class.getDeclaredMethod("fadeCurve", long.class);
        curve.setAccessible(true);
        // invoke boxes the result, so these asserts compare Integer objects and fadeCurve must
        // return int. The curve starts at 15, dips to -2 at 200, rests at 0 by 400, and a negative
        // time gives the same 15 as 0.
        assertEquals(15, curve.invoke(null, 0L));
        assertEquals(-2, curve.invoke(null, 200L));
        assertEquals(0, curve.invoke(null, 400L));
        assertEquals(15, curve.invoke(null, -1L));
    }

    @Test
    public void productsAndQuotientsKeepSixteenFractionBits() {
        assertEquals(491520, MathUtil.mul(196608, 163840));     // 3 * 2.5 = 7.5
        assertEquals(-98304, MathUtil.mul(-65536, 98304));
        // 200 * 102944 = 20588800; shifted right by 16 that is 314.16, and the fraction is cut to
        // 314.
        assertEquals(314, MathUtil.mul(200, 102944));            // int * fixed = int
        // (1 << 16) / 3 = 21845.33, and the fraction is cut toward zero.
        assertEquals(21845, MathUtil.div(1, 3));                 // int / int = fixed
        assertEquals(-32768, MathUtil.div(-65536, 131072));
        assertEquals(1310720000, MathUtil.div(40000, 2));      // 40000 << 16 needs a long
        // The raw product is 2^40, beyond int, so mul must also widen before shifting back down to
        // 2^24.
        assertEquals(16777216, MathUtil.mul(1 << 20, 1 << 20));  // 16.0 * 16.0 = 256.0
    }

    @Test
    public void sineAndCosineAtTheQuarterTurns() {
        assertEquals(0, MathUtil.sin(0));
        assertEquals(65536, MathUtil.sin(102944));
        // With int arguments this resolves to the double overload with delta 1, allowing one unit
        // of rounding because 205887 only approximates pi.
        assertEquals(0, MathUtil.sin(205887), 1);
        assertEquals(-65536, MathUtil.sin(308831));
        assertEquals(65536, MathUtil.cos(0));
        assertEquals(-65536, MathUtil.cos(205887));
        assertEquals(65536, MathUtil.cos(411775));
        // 65536 / sqrt(2) = 46340.95.
        assertEquals(46341, MathUtil.cos(51472), 1);             // pi / 4
    }

    @Test
    public void clampRatioAndSign() {
        assertEquals(5, MathUtil.clamp(5, 0, 10));
        assertEquals(0, MathUtil.clamp(-3, 0, 10));
        assertEquals(10, MathUtil.clamp(12, 0, 10));
        assertEquals(7, MathUtil.clamp(-20, 7, 0));              // lo wins over hi
        // (1500 - 1000) / (2000 - 1000) = 0.5, returned as 32768.
        assertEquals(32768, MathUtil.ratio(1000, 2000, 1500));
        assertEquals(65536, MathUtil.ratio(0, 58982, 58982));
        assertEquals(-32768, MathUtil.ratio(1000, 2000, 500));   // not clamped
        assertEquals(-1, MathUtil.sign(-7));
        assertEquals(0, MathUtil.sign(0));
        assertEquals(1, MathUtil.sign(65536));
    }
}
