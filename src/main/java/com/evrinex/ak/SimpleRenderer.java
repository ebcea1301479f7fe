/*
 * Renderer base that ignores lifecycle and surface creation, leaves onDrawFrame to subclasses, and
 * asks its renderable to redraw whenever the surface size changes.
 */
package com.evrinex.ak;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class SimpleRenderer implements GLSurfaceView.Renderer {
  /////////////////////////////////// 
  //Constructor
  /////////////////////////////////// 
  /**
   * Constructor 
   * 
   * @param renderable A renderable
   */
  public SimpleRenderer(IRenderable renderable)
  {
	m_renderable = renderable;
  }

  /////////////////////////////////// 
  //Overridden methods
  /////////////////////////////////// 
  public void onResume() { }

  public void onPause() { }

  public void onSurfaceCreated(GL10 gl, EGLConfig config) { }

  public void onSurfaceChanged(GL10 gl, int width, int height) {
	// With a GLTextureView as the renderable, this draws at once, nested inside the view's own
	// push and pop of the context.
	m_renderable.requestRender();
  }

  /////////////////////////////////// 
  //Private members
  /////////////////////////////////// 
  
  /** The associated renderable object */
  private IRenderable m_renderable;
}
