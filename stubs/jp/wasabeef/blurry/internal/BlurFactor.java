// Stand-in for Blurry's (jp.wasabeef:blurry 2.x) public BlurFactor class, which no served version
// has: the output size, blur radius and sampling factor that Blur.of works with.
package jp.wasabeef.blurry.internal;

/**
 * Radius and sampling start at 0, not Blurry's 25 and 1.
 */
public class BlurFactor {

    /** Output width in pixels. */
    public int width;

    /** Output height in pixels. */
    public int height;

    /** Blur radius in pixels of the scaled-down image. */
    public int radius;

    /** Sampling factor: the image is scaled down by this much before blurring. */
    public int sampling;
}
