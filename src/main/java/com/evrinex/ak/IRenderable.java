package com.evrinex.ak;

/**
 * A view that can draw its renderer's frame on request.
 */
public interface IRenderable {
    /**
     * Callers only ask for a frame; the renderer does the drawing.
     */
    void requestRender();
}
