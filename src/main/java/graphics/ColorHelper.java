package graphics;

public class ColorHelper {
    /**
     * The colour with its alpha replaced, alpha 0 (transparent) to 255 (opaque).
     */
    public static int setAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
