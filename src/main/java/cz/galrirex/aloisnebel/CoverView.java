/*
 * Animates a rectangle linearly toward a target over STEPS_COUNT calls to update and fills it
 * through GLRenderer.fillRect.
 */
package cz.galrirex.aloisnebel;

public class CoverView {

    public static final int STEPS_COUNT    = 16;
    public static final int COVER_DURATION = 400;

    public static int       animationSteps;

    float x, y, width, height;
    float stepX, stepY;
    float stepW, stepH;

    public CoverView(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Steps are fixed per call from the current bounds. Example: x going from 0 to 160 gives stepX
     * 10, reaching 160 after 16 updates; further updates overshoot.
     */
    public void setAnimationTarget(float x1, float y1, float width1, float height1) {
        stepX = (x1 - x) / STEPS_COUNT;
        stepY = (y1 - y) / STEPS_COUNT;
        stepW = (width1 - width) / STEPS_COUNT;
        stepH = (height1 - height) / STEPS_COUNT;
    }

    /**
     * Jumps to new bounds without touching the step sizes.
     */
    public void reset(float x1, float y1, float width1, float height1) {
        x = x1;
        y = y1;
        width = width1;
        height = height1;
    }

    public void update() {
        x += stepX;
        y += stepY;
        width += stepW;
        height += stepH;
    }

    public void paint() {
        GLRenderer.fillRect(x, y, width, height);
    }
}
