// Stand-in for an image-blur library's options class, kept under the obfuscated name the app
// uses (a.a.a.a.b): a = output width, b = output height, c = blur radius, d = sampling factor.
package a.a.a.a;

public class b {

    /** Output width in pixels. */
    public int a;

    /** Output height in pixels. */
    public int b;

    /** Blur radius in pixels of the scaled-down image. */
    public int c;

    /** Sampling factor: the image is scaled down by this much before blurring. */
    public int d;
}
