package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

// sprites (resource 77), the colour palette (78) and the images 100-399 in four palette slots
public final class Gfx {
    /**
     * Number of shorts per frame record in frames, in the field order given below.
     */
    private static final int STRIDE = 15;
    // per frame: image, sx, sy, w, h, ox, oy (top left from the anchor), bounds x, y, w, h, point 0 x, y, point 1 x, y
    private static short[] frames;
    private static short[] ids;       // sprite ids, sorted
    private static int[] starts;      // first entry in seq of each sprite, one more at the end
    private static short[] seq;       // frame numbers of the sprites
    private static int[] palette;
    private static Image[] images;    // (id - 100) * 4 + slot
    private static int tint;

    public static boolean prepare() {
        byte[] rgb = ResourceLoader.loadBytes(78);
        palette = new int[rgb.length / 3];
        for (int i = 0; i < palette.length; i++)
            palette[i] = (rgb[i * 3] & 0xFF) << 16 | (rgb[i * 3 + 1] & 0xFF) << 8 | rgb[i * 3 + 2] & 0xFF;
        return true;
    }

    public static boolean load() {
        // Resource layout: frame count, the frame records, sprite count, total sequence length,
        // then for each sprite its id, frame count and frame numbers.
        DataInputStream in = new DataInputStream(new ResourceLoader(77));
        try {
            short[] f = new short[in.readShort() * STRIDE];
            for (int i = 0; i < f.length; i++)
                f[i] = in.readShort();
            int n = in.readShort();
            short[] id = new short[n];
            // One extra entry, so a sprite's frame count is starts[r + 1] - starts[r].
            int[] start = new int[n + 1];
            short[] s = new short[in.readShort()];
            for (int i = 0, k = 0; i < n; i++) {
                id[i] = in.readShort();
                start[i] = k;
                for (int c = in.readShort(); c > 0; c--)
                    s[k++] = in.readShort();
                start[i + 1] = k;
            }
            // The tables are replaced only after every read has succeeded; a failed read leaves
            // the previous ones in place.
            frames = f;
            ids = id;
            starts = start;
            seq = s;
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void init() {
        // 300 image ids (100..399) times four palette slots.
        images = new Image[300 * 4];
        tint = 0;
    }

    public static boolean loadImage(int id, int[] from, int[] to, int slot) {
        int k = (id - 100) * 4 + slot;
        // An image already in the slot is kept even if other colours are asked for; release it
        // first to recolour.
        if (images[k] == null) {
            try {
                if (from != null && to != null) {
                    images[k] = GameController.instance.recolorPng(id, from, to);
                    if (images[k] == null) {
                        return false;
                    }
                } else {
                    byte[] data = ResourceLoader.loadBytes(id);
                    images[k] = Assets.createImage(data, data.length);
                }
            } catch (Throwable e) {
                // Any failure, out of memory included, returns false and leaves the slot empty.
                return false;
            }
        }
        return true;
    }

    public static void load(int id) {
        loadImage(id, null, null, 0);
    }

    public static void release(int id, int slot) {
        // Emptying a tint slot makes draw fall back to slot 0.
        images[(id - 100) * 4 + slot] = null;
    }

    public static void setTint(int slot) {
        tint = slot;
    }

    public static void setColor(MediaHost g, int index) {
        g.setColor(palette[index]);
    }

    private static int rowOf(int sprite) {
        // ids must be sorted for the binary search.
        return MediaHost.binarySearch(ids, sprite, 0, ids.length - 1, -1, null);
    }

    // offset of the frame in frames, -1 for a sprite that does not exist
    private static int frameAt(int sprite, int frame) {
        int r = rowOf(sprite);
        // frame is not checked against the sprite's frame count.
        return r < 0 ? -1 : seq[starts[r] + frame] * STRIDE;
    }

    // draws from the tint's slot, else from slot 0; the frame's offset, -1 when nothing is loaded
    private static int draw(MediaHost g, int sprite, int frame, int x, int y, boolean flip) {
        int f = frameAt(sprite, frame);
        if (f < 0)
            return -1;
        int k = (frames[f] - 100) * 4;
        Image image = images[k + tint] != null ? images[k + tint] : images[k];
        if (image == null)
            return -1;
        int w = frames[f + 3];
        int ox = frames[f + 5];
        // MediaHost takes the transform in the upper half; 2 = mirror
        g.drawRegion(image, frames[f + 1], frames[f + 2], w, frames[f + 4], flip ? 2 << 16 : 0,
                flip ? x - ox - w : x + ox, y + frames[f + 6], 20);
        return f;
    }

    public static void drawSprite(MediaHost g, int sprite, int frame, int x, int y) {
        draw(g, sprite, frame, x, y, false);
    }

    public static void drawIcon(MediaHost g, int sprite, int frame, int x, int y, boolean flip) {
        draw(g, sprite, frame, x, y, flip);
    }

    public static void drawButton(MediaHost g, Button button, int x, int y) {
        draw(g, button.index, button.frame, x, y, false);
    }

    // a body frame, then the head overlay (frame overlayFrame) at its head point (point 0), whose place goes to anchor
    public static boolean drawSprite(MediaHost g, int sprite, int frame, int x, int y, int overlay, int overlayFrame, int[] anchor, boolean flip) {
        int f = draw(g, sprite, frame, x, y, flip);
        if (f < 0)
            return false;
        // The head point's x is mirrored along with the body.
        int hx = x + (flip ? -frames[f + 11] : frames[f + 11]);
        int hy = y + frames[f + 12];
        if (overlay != -1)
            draw(g, overlay, overlayFrame, hx, hy, flip);
        if (anchor != null) {
            anchor[0] = hx;
            anchor[1] = hy;
        }
        return true;
    }

    public static int getFrameCount(int sprite) {
        int r = rowOf(sprite);
        return r < 0 ? 0 : starts[r + 1] - starts[r];
    }

    public static int getWidth(int sprite, int frame) {
        // The sprite must exist; the same applies to getHeight, getBounds and getPoint.
        return frames[frameAt(sprite, frame) + 3];
    }

    public static int getHeight(int sprite, int frame) {
        return frames[frameAt(sprite, frame) + 4];
    }

    public static void getBounds(int[] out, int sprite, int frame) {
        int f = frameAt(sprite, frame);
        for (int i = 0; i < 4; i++)
            out[i] = frames[f + 7 + i];
    }

    public static void getPoint(int[] out, int sprite, int frame, int point) {
        // Point p sits at offsets 11 + 2p and 12 + 2p of the frame record.
        int f = frameAt(sprite, frame) + 11 + (point << 1);
        out[0] = frames[f];
        out[1] = frames[f + 1];
    }
}
