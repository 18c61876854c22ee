// Stand-in for Blurry's (jp.wasabeef:blurry 2.x) public Blur class, which no served version has:
// of(context, source, factor) scales the source down by the sampling factor, box-blurs it in
// plain Java (horizontal then vertical pass, edges clamped, per ARGB channel) and scales the
// result to the requested width x height. Returns null when width or height is 0.
package jp.wasabeef.blurry.internal;

import android.content.Context;
import android.graphics.Bitmap;

public class Blur {

    public static Bitmap of(Context context, Bitmap source, BlurFactor factor) {
        if (source == null || factor == null || factor.width <= 0 || factor.height <= 0) {
            return null;
        }
        int sampling = Math.max(1, factor.sampling);
        int smallWidth = Math.max(1, factor.width / sampling);
        int smallHeight = Math.max(1, factor.height / sampling);

        Bitmap scaled = Bitmap.createScaledBitmap(source, smallWidth, smallHeight, true);
        int[] pixels = new int[smallWidth * smallHeight];
        scaled.getPixels(pixels, 0, smallWidth, 0, 0, smallWidth, smallHeight);

        int radius = Math.max(0, factor.radius);
        // Blurry blurs with RenderScript, falling back to its own stack blur, and tints with
        // BlurFactor's color; this box blur reads no color, so its pixels differ from the
        // library's.
        if (radius > 0) {
            int[] temp = new int[pixels.length];
            boxBlur(pixels, temp, smallWidth, smallHeight, radius, true);
            boxBlur(temp, pixels, smallWidth, smallHeight, radius, false);
        }

        Bitmap blurred = Bitmap.createBitmap(smallWidth, smallHeight, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, smallWidth, 0, 0, smallWidth, smallHeight);
        return Bitmap.createScaledBitmap(blurred, factor.width, factor.height, true);
    }

    /**
     * One box-blur pass along rows (horizontal) or columns: each output pixel is the mean of the
     * 2 * radius + 1 pixels around it, with positions past the edge taking the edge pixel.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius,
            boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int sumA = 0;
            int sumR = 0;
            int sumG = 0;
            int sumB = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = in[index(line, clamp(k, length), width, horizontal)];
                sumA += (p >>> 24) & 0xff;
                sumR += (p >> 16) & 0xff;
                sumG += (p >> 8) & 0xff;
                sumB += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, width, horizontal)] = ((sumA / window) << 24)
                        | ((sumR / window) << 16) | ((sumG / window) << 8) | (sumB / window);
                int leaving = in[index(line, clamp(i - radius, length), width, horizontal)];
                int entering = in[index(line, clamp(i + radius + 1, length), width, horizontal)];
                sumA += ((entering >>> 24) & 0xff) - ((leaving >>> 24) & 0xff);
                sumR += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                sumG += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                sumB += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }
}
