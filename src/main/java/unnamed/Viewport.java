/*
 * Darkens the screen by tiling a cached translucent black band 8 rows high. setSize must come
 * before paint, since the band takes its width from it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// darkens the screen: level 0xFFFFFF draws nothing, 0 is black
public final class Viewport {
    public int level;
    private int width;
    private int height;
    private Image band;     // black rows of the current alpha
    private int bandAlpha = -1;

    public Viewport() {}

    public final void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public final void paint(MediaHost g) {
        // Only the low byte of level counts: level 0xC0 gives alpha 63.
        int alpha = 255 - (level & 0xFF);
        if (alpha <= 0)
            return;
        // The band is rebuilt only when alpha or width changes; bandAlpha starts at -1, so the
        // first paint always builds it.
        if (alpha != bandAlpha || band.getWidth() != width) {
            int[] rgb = new int[width << 3];
            for (int i = 0; i < rgb.length; i++)
                rgb[i] = alpha << 24;
            band = Image.createRGBImage(rgb, width, 8, true);
            bandAlpha = alpha;
        }
        // The last strip is cut to the rows left: height 20 draws 8, 8, then 4.
        for (int y = 0; y < height; y += 8)
            g.drawRegion(band, 0, 0, width, Math.min(8, height - y), 0, 0, y, 20);
    }
}
