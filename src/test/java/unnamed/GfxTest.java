/*
 * Checks Gfx's sprite table, Button animation timing, PNG recolouring and palette-slot drawing
 * against the shared emulator Session's controller. The class-level setup runs the controller's
 * start steps only when no menu exists yet, so the order of test classes does not matter. Pixel
 * checks decode images into ARGB arrays and count colours with the alpha byte masked off.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GfxTest {
    /**
     * Static, because the BeforeClass method must set it before any test runs.
     */
    private static GameController game;

    // GameController's start steps 1-6 (fonts, random, the CRC table, Gfx.prepare, load, init), unless StartTest ran them
    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.session().controller;
        // A non-null menu means an earlier test class already ran the start steps. The loop makes
        // seven update calls, steps 0 to 6.
        if (game.getMenu() == null)
            for (int step = 0; step <= 6; step++)
                game.update(0);
    }

    private static int[] pixels(Image image) {
        int[] p = new int[image.getWidth() * image.getHeight()];
        // Reads the whole image row by row, with the scanline equal to the width.
        image.getRGB(p, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return p;
    }

    private static int[] plain(int id) {
        // Decodes the resource as stored, without recolouring, as the baseline for comparisons.
        byte[] png = ResourceLoader.loadBytes(id);
        return pixels(Assets.createImage(png, png.length));
    }

    private static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] & 0xFFFFFF) == rgb)
                n++;
        return n;
    }

    @Test
    public void spriteTableGivesFramesSizesBoundsAndPoints() {
        assertEquals(13, Gfx.getFrameCount(1426));               // one icon per customisation row
        assertEquals(7, Gfx.getFrameCount(763));                 // hair options + 1
        assertEquals(16, Gfx.getFrameCount(2000 + 9 * 64 + 63)); // last body animation
        assertEquals(0, Gfx.getFrameCount(234));                 // "none"
        assertEquals(15, Gfx.getHeight(1405, 0));
        assertEquals(16, Gfx.getWidth(1422, 0));
        int[] r = new int[4];
        Gfx.getBounds(r, 1428, 0);
        // The four values are x, y, width and height. The frame bounds of sprite 1405 are {0, -15,
        // 16, 15}, which puts the frame's height above its origin.
        assertArrayEquals(new int[] { -60, 0, 120, 22 }, r);
        Gfx.getBounds(r, 1405, 0);                               // no bounds of its own: the frame
        assertArrayEquals(new int[] { 0, -15, 16, 15 }, r);
        Gfx.getPoint(r, 1428, 0, 1);
        assertEquals(68, r[0]);
        assertEquals(11, r[1]);
        Gfx.getPoint(r, 1442, 1, 0);                             // the head moves with the frame
        assertEquals(-82, r[1]);
    }

    @Test
    public void buttonFramesAdvanceBySpeedAndAOneShotEnds() {
        // At 16 frames a second a frame lasts 62.5 units. So 62 is still frame 0, 63 is frame 1,
        // 188 is frame 3, and 250 ends the 4 frames, leaving the button inactive.
        Button b = new Button();
        assertFalse(b.isActive());
        b.setAnimation(1406, 16);                                // soft-key indicator: 4 frames, 16 a second
        b.update(62);
        assertEquals(0, b.frame);
        b.update(1);
        assertEquals(1, b.frame);
        b.update(125);
        assertEquals(3, b.frame);
        assertTrue(b.isActive());
        b.update(62);
        assertFalse(b.isActive());
        assertEquals(3, b.frame);                                // holds the last frame
        b.update(500);
        assertEquals(3, b.frame);
    }

    @Test
    public void aLoopRestartsAndStopHidesIt() {
        Button b = new Button();
        // With looping on, 4 frames a second gives 250 per frame. So 1000 wraps back to frame 0
        // and 1500 lands on frame 6 mod 4, which is 2.
        b.enableLoop();
        b.setAnimation(1442, 4);                                 // the preview as MainMenu plays it
        b.update(1000);
        assertEquals(0, b.frame);
        b.update(500);
        assertEquals(2, b.frame);
        assertTrue(b.isActive());
        // stop sets index to -1 and makes the button inactive, but keeps the sprite id.
        b.stop();
        assertFalse(b.isActive());
        assertEquals(-1, b.index);
        assertEquals(1442, b.sprite);
    }

    @Test
    public void recolourSwapsTemplateColoursAndKeepsThePngValid() {
        // Cloned because from[14] is changed below, which leaves the shared template array
        // untouched.
        int[] from = GameStats.TEMPLATE_COLORS.clone();
        int[] to = new int[32];
        for (int i = 0; i < 32; i++)
            to[i] = 0x010000 * (i + 1);
        from[14] = 0xFF00FF;                                     // top base colour left alone
        int[] plain = plain(122);
        int[] done = pixels(game.recolorPng(122, from, to));   // a wrong PLTE CRC would not decode
        assertTrue(count(plain, from[2]) > 0);
        assertEquals(count(plain, from[2]), count(done, to[2]));
        assertEquals(0, count(done, from[2]));
        // A colour outside the template has the same count before and after.
        assertEquals(count(plain, 0x4B87D2), count(done, 0x4B87D2));
        // 124-129 (outfits): shoe colours take the skin's, and to comes back unchanged
        int[] outfit = plain(124);
        int[] shod = pixels(game.recolorPng(124, from, to));
        assertTrue(count(outfit, from[30]) > 0);
        assertEquals(count(outfit, from[30]), count(shod, to[2]) - count(outfit, from[2]));
        // to[30] is still (30 + 1) << 16, so the shoe substitution did not write into the caller's
        // array.
        assertEquals(0x1F0000, to[30]);
    }

    @Test
    public void bodyDrawsFromItsPaletteSlotWithTheHairAtTheHeadPoint() {
        Image screen = Image.createImage(100, 100);
        // The Image's Graphics is set on the host by hand, so drawSprite paints into an image the
        // test can read back.
        MediaHost g = new MediaHost(new int[] { 100, 100, 0 });
        g.graphics = screen.getGraphics();
        int[] anchor = new int[2];
        assertFalse(Gfx.drawSprite(g, 2000, 0, 50, 80, 763, 1, anchor, false));   // sheet not loaded
        int[] from = GameStats.TEMPLATE_COLORS;
        int[] to = from.clone();
        to[14] = 0xFF0000;                                       // top base: red in slot 2
        // Loads sheets 122 and 120 into palette slot 2, with the top base colour swapped for red.
        assertTrue(Gfx.loadImage(122, from, to, 2));
        assertTrue(Gfx.loadImage(120, from, to, 2));
        Gfx.setTint(2);
        assertTrue(Gfx.drawSprite(g, 2000, 0, 50, 80, 763, 1, anchor, false));
        // The anchor returns the head point, at x 50 and y 41.
        assertArrayEquals(new int[] { 50, 41 }, anchor);
        int[] p = pixels(screen);
        assertTrue(count(p, 0xFF0000) > 0);
        // Pixel (50, 40) sits at index 40 * 100 + 50 of the row-major array.
        assertEquals(from[6], p[40 * 100 + 50] & 0xFFFFFF);      // hair just above the head point
        Gfx.setTint(3);                                          // nothing in slot 3, nor in slot 0
        assertFalse(Gfx.drawSprite(g, 2000, 0, 10, 80, -1, 0, null, false));
        Gfx.setTint(0);
        // Frees both sheets from slot 2 after the tint goes back to 0, so the static Gfx state is
        // left as the test found it.
        Gfx.release(122, 2);
        Gfx.release(120, 2);
    }
}
