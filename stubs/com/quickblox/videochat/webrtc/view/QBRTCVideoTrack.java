// Stand-in for the QuickBlox QBRTCVideoTrack, written for this app: a local or remote video
// track of a call that keeps the renderers added to it.
package com.quickblox.videochat.webrtc.view;

import org.webrtc.VideoRenderer;

import java.util.ArrayList;
import java.util.List;

public class QBRTCVideoTrack {

    private final List<VideoRenderer> renderers = new ArrayList<VideoRenderer>();

    public QBRTCVideoTrack() {
    }

    public void addRenderer(VideoRenderer renderer) {
        // Renderers are only kept and never get frames, unlike QuickBlox, whose track renders
        // video into them.
        if (renderer != null && !renderers.contains(renderer)) {
            renderers.add(renderer);
        }
    }
}
