/*
 * Steps through the frames of the sprite given to setAnimation, and paints that frame or reads its
 * anchor points. update takes the milliseconds since its last call and does nothing once stopped
 * or finished.
 */
package unnamed;

// plays the frames of a sprite: speed is in frames per second
public final class Button {
    public int mode = 1;     // 1 plays once, 0 loops (enableLoop)
    public int frame;
    public int index = -1;   // sprite shown, -1 after stop
    public int sprite = -1;  // sprite last set
    private int speed;
    private int time;        // ms * speed
    private boolean active;

    public Button() {}

    public final boolean isActive() {
        return active;
    }

    public final void stop() {
        active = false;
        index = -1;
    }

    public final void update(int dt) {
        if (!active)
            return;
        int count = Gfx.getFrameCount(index);
        time += dt * speed;
        // time is milliseconds times frames per second, so dividing by 1000 gives whole frames:
        // speed 10 after 250 ms gives time 2500, frame 2.
        frame = time / 1000;
        if (frame >= count) {
            if (mode == 0) {
                // Looping keeps what ran past the end: with 4 frames, time 4300 becomes 300, frame
                // 0.
                time %= count * 1000;
                frame = time / 1000;
            } else {
                // Play-once holds the last frame and goes inactive, but index is kept, so paint
                // still draws it.
                frame = count - 1;
                active = false;
            }
        }
    }

    public final void enableLoop() {
        mode = 0;
    }

    public final void setAnimation(int id, int speed) {
        sprite = index = id;
        this.speed = speed;
        time = 0;
        frame = 0;
        active = true;
    }

    public final void paint(MediaHost g, int x, int y, boolean flip) {
        Gfx.drawIcon(g, index, frame, x, y, flip);
    }

    public final void getAnchor(int[] out, int point) {
        Gfx.getPoint(out, index, frame, point);
    }
}
