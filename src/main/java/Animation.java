import javax.microedition.lcdui.Graphics;

// Animation: plays one animation of GameCanvas.buttonSprites[index] at a screen position.
public final class Animation {
    public SpriteFont sprite;
    int x;
    int y;
    int anim;
    int step;
    int tick;

    public Animation(int index, int x, int y) {
        sprite = GameCanvas.buttonSprites[index];
        this.x = x;
        this.y = y;
    }

    int count() {
        return sprite == null ? 0 : sprite.getFrameCount(anim);
    }

    // Restarts an animation at startStep; startStep < 0 puts it at its end (finished).
    public void setAnimation(int animation, int startStep, boolean fl) {
        anim = animation;
        tick = 0;
        step = startStep < 0 ? count() : startStep;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // One tick: a step lasts duration + 1 ticks; stops after the last step.
    public void update() {
        // count() is 0 for a null sprite, so the && stops before sprite is read.
        if (step < count() && ++tick > sprite.getFrameDuration(anim, step)) {
            step++;
            tick = 0;
        }
    }

    public void paint(Graphics g) {
        int c = count();
        if (c > 0) {
            // A finished animation has step == c, which is clamped to c - 1 so the last frame
            // stays on screen.
            sprite.drawAnimFrame(g, anim, step < c ? step : c - 1, x, y, 0, 0, 0);
        }
    }

    // Finished, or within n steps of the end.
    public boolean isDone(int n) {
        // With 5 steps, step 3 and n = 2 give true.
        return step + n >= count();
    }

    public boolean isReady() {
        return isDone(0);
    }
}
