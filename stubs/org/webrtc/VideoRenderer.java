// Stand-in for the WebRTC VideoRenderer, written for this app: binds a video track to the
// callbacks that draw its frames. Callbacks.renderFrame has a default (drop the frame), so a
// view may implement it or not.
package org.webrtc;

public class VideoRenderer {

    /** A decoded video frame (only its size here). */
    public static class I420Frame {
        public final int width;
        public final int height;

        public I420Frame(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface Callbacks {
        default void renderFrame(I420Frame frame) {
        }
    }

    private final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public Callbacks getCallbacks() {
        return callbacks;
    }
}
