/*
 * Blends packed ARGB colour ints with source-over compositing and swaps a colour's alpha byte.
 * compositeColors first merges the two alphas with combineAlpha, then weights each RGB channel by
 * those alphas in blendChannel, using integer arithmetic that truncates.
 */
package app.color;

import android.graphics.Color;

public abstract class ColorMath {
    private static final ThreadLocal<double[]> cache = new ThreadLocal<>();

    private static int combineAlpha(int fgAlpha, int bgAlpha) {
        // Opacities combine as one minus the product of transparencies: for 128 over 128,
        // 127*127/255 truncates to 63, giving 192.
        return 255 - (((255 - bgAlpha) * (255 - fgAlpha)) / 255);
    }

    public static int compositeColors(int foreground, int background) {
        int bgAlpha = Color.alpha(background);
        int fgAlpha = Color.alpha(foreground);
        int a = combineAlpha(fgAlpha, bgAlpha);
        return Color.argb(a, blendChannel(Color.red(foreground), fgAlpha, Color.red(background), bgAlpha, a), blendChannel(Color.green(foreground), fgAlpha, Color.green(background), bgAlpha, a), blendChannel(Color.blue(foreground), fgAlpha, Color.blue(background), bgAlpha, a));
    }

    private static int blendChannel(int c1, int a1, int c2, int a2, int a) {
        if (a == 0) {
            return 0;
        }
        return (((255 * c1) * a1) + ((c2 * a2) * (255 - a1))) / (a * 255);
    }

    public static int withAlpha(int origColor, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // Keeps the low 24 RGB bits and replaces the top byte, so 0xFF112233 with alpha 0x80 gives
        // 0x80112233.
        return (16777215 & origColor) | (alpha << 24);
    }
}
