// Stand-in for the WebRTC VideoRenderer, written for this app: binds a video track to the
// callbacks that would draw its frames. No frames exist here, so Callbacks has no methods.
package org.webrtc;

public class VideoRenderer {

    public interface Callbacks {
    }

    private final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        // Only stores callbacks; WebRTC also wraps them natively.
        this.callbacks = callbacks;
    }
}
