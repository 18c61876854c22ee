/*
 * Gives each surface one lazily created renderer callback and remembers the last config handed in
 * for it. getRenderer and updateRenderer each use their own map and share no other state, so the
 * order of calls does not matter.
 */
package com.raldenex.randomchatvideo.libs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.webrtc.VideoRenderer;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's video view, as a plain view: it draws no video (no GL here). It keeps one renderer
 * callback per surface, MAIN for the remote video and SECOND for the local camera, and the
 * config each surface was last given.
 */
public class RTCGLVideoView extends View {

    public enum RendererSurface {MAIN, SECOND}

    public static class RendererConfig {
        public boolean frontCamera;
    }

    /**
     * An EnumMap keyed by surface holds at most one entry per surface and rejects a null key with
     * NullPointerException on put.
     */
    private final Map<RendererSurface, VideoRenderer.Callbacks> renderers = new EnumMap<>(RendererSurface.class);
    private final Map<RendererSurface, RendererConfig> configs = new EnumMap<>(RendererSurface.class);

    public RTCGLVideoView(Context context) {
        super(context);
    }

    public RTCGLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the same object on every call for a surface: the first call creates the callback and
     * stores it, and later calls find it in renderers. A null surface misses in get and then
     * throws at put.
     */
    public VideoRenderer.Callbacks getRenderer(RendererSurface surface) {
        VideoRenderer.Callbacks renderer = renderers.get(surface);
        if (renderer == null) {
            renderer = new VideoRenderer.Callbacks() {
            };
            renderers.put(surface, renderer);
        }
        return renderer;
    }

    /**
     * A second call for the same surface replaces the earlier config. A null config is stored as
     * given.
     */
    public void updateRenderer(RendererSurface surface, RendererConfig config) {
        configs.put(surface, config);
    }
}
