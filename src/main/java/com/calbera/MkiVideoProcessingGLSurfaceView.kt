/*
 * Bridges the player and the GL renderer across two threads. Whenever its surface is created, the
 * renderer builds the texture, a SurfaceTexture and a Surface on the GL thread, then posts the
 * Surface to the main thread, where it is stored and given to the current player. setPlayer, also
 * on the main thread, detaches the old player from that Surface and attaches the new one, so
 * whichever step comes last completes the hookup. Frame arrival and every setter call
 * requestRender, and the setters write the processor's volatile fields directly.
 */
package com.calbera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.video.VideoSize
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import javax.microedition.khronos.opengles.GL10

/**
 * GLSurfaceView that receives the player's video into an external OES texture through a
 * SurfaceTexture and draws each frame with [MkiDPTZVideoProcessor]. Renders only when a new frame
 * arrives or a setting changes. All GL work happens on the GL thread inside the renderer.
 */
class MkiVideoProcessingGLSurfaceView(
  context: Context,
  requireSecureContext: Boolean,
  private val processor: MkiDPTZVideoProcessor
) : GLSurfaceView(context) {
  private val mainHandler = Handler(Looper.getMainLooper())
  private var player: ExoPlayer? = null
  // Main thread only: the Surface currently fed to the player.
  private var surface: Surface? = null

  /**
   * Updates the frame aspect each time the player reports a new video size.
   */
  private val playerListener = object : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) = updateFrameAspect(videoSize)
  }

  private val renderer = object : Renderer {
    private var texture = 0
    private var surfaceTexture: SurfaceTexture? = null
    // Reused on every frame to receive the SurfaceTexture's 4x4 transform, so a draw allocates
    // nothing.
    private val transformMatrix = FloatArray(16)

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
      // Called again after the EGL context is lost, so everything is recreated.
      surfaceTexture?.release()
      val textures = IntArray(1)
      GLES20.glGenTextures(1, textures, 0)
      texture = textures[0]
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
      // External textures allow no mipmaps and only clamp-to-edge wrapping, so linear filtering
      // with clamping is the usual setup.
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
      // The program must be built again in each new context, since a lost context takes its
      // objects with it.
      processor.initialize()
      // The frame listener only requests a render; updateTexImage runs in onDrawFrame on the GL
      // thread, where the texture's context is current.
      val newSurfaceTexture = SurfaceTexture(texture).apply { setOnFrameAvailableListener { requestRender() } }
      surfaceTexture = newSurfaceTexture
      val newSurface = Surface(newSurfaceTexture)
      // The swap runs on the main thread so it never races setPlayer, and the old Surface is
      // released only after the player has moved to the new one.
      mainHandler.post {
        val oldSurface = surface
        surface = newSurface
        player?.setVideoSurface(newSurface)
        oldSurface?.release()
      }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) = processor.setSurfaceSize(width, height)

    override fun onDrawFrame(gl: GL10?) {
      // There is nothing to draw until onSurfaceCreated has made a SurfaceTexture.
      val surfaceTexture = surfaceTexture ?: return
      // Latches the newest frame into the texture; frames that arrived between renders are never
      // drawn.
      surfaceTexture.updateTexImage()
      surfaceTexture.getTransformMatrix(transformMatrix)
      // SurfaceTexture timestamps are in nanoseconds, so dividing by 1000 gives microseconds.
      processor.draw(texture, surfaceTexture.timestamp / 1000, transformMatrix)
    }
  }

  init {
    setEGLContextClientVersion(2)
    if (requireSecureContext) {
      // Protected content needs both a protected context and a protected window surface, so one
      // object supplies both.
      setEGLContextFactory(SecureEglFactory)
      setEGLWindowSurfaceFactory(SecureEglFactory)
    }
    setRenderer(renderer)
    renderMode = RENDERMODE_WHEN_DIRTY
  }

  /** Moves the video output to [player]; call on the main thread. */
  fun setPlayer(player: ExoPlayer?) {
    // Passing the same player again returns early, so its listener is never added twice.
    if (this.player === player) return
    this.player?.run {
      removeListener(playerListener)
      // Passing the Surface clears it only if it is the one the old player is currently using.
      clearVideoSurface(surface)
    }
    this.player = player
    player?.run {
      addListener(playerListener)
      // Reads the size already known, since the listener reports only later changes.
      updateFrameAspect(videoSize)
      // Null until the renderer's post arrives; that post then attaches the Surface itself.
      surface?.let { setVideoSurface(it) }
    }
  }

  fun setProcessorEnabled(enabled: Boolean) {
    processor.processorEnabled = enabled
    requestRender()
  }

  fun setWallMounted(wallMounted: Boolean) {
    processor.wallMounted = wallMounted
    requestRender()
  }

  fun setOrientation(orientation: Orientation) {
    processor.orientation = orientation
    requestRender()
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Always consuming the event keeps the rest of the gesture coming to this view, including the
    // second finger; a render is requested because the pinch may have changed zoom.
    processor.onTouchEvent(event)
    requestRender()
    return true
  }

  private fun updateFrameAspect(videoSize: VideoSize) {
    if (videoSize.width > 0 && videoSize.height > 0) {
      // Uses the display aspect: 1440 by 1080 with a pixel ratio of 4/3 gives 1440 × 4/3 / 1080 ≈
      // 1.78. Zero sizes are skipped and keep the previous aspect.
      processor.frameAspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
      requestRender()
    }
  }

  /** Creates a protected (EGL_PROTECTED_CONTENT_EXT) GLES 2 context and window surface. */
  private object SecureEglFactory : EGLContextFactory, EGLWindowSurfaceFactory {
    private const val EGL_PROTECTED_CONTENT_EXT = 0x32C0
    private const val EGL_CONTEXT_CLIENT_VERSION = 0x3098

    /**
     * The attribute list asks for client version 2 and protected content, ended by EGL_NONE.
     */
    override fun createContext(egl: EGL10, display: EGLDisplay, config: EGLConfig): EGLContext =
      egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
        intArrayOf(EGL_CONTEXT_CLIENT_VERSION, 2, EGL_PROTECTED_CONTENT_EXT, 1, EGL10.EGL_NONE))

    override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext) {
      egl.eglDestroyContext(display, context)
    }

    override fun createWindowSurface(
      egl: EGL10, display: EGLDisplay, config: EGLConfig, nativeWindow: Any?
    ): EGLSurface? = try {
      egl.eglCreateWindowSurface(display, config, nativeWindow,
        intArrayOf(EGL_PROTECTED_CONTENT_EXT, 1, EGL10.EGL_NONE))
    } catch (e: IllegalArgumentException) {
      null // Native window not yet valid; GLSurfaceView retries.
    }

    override fun destroySurface(egl: EGL10, display: EGLDisplay, surface: EGLSurface) {
      egl.eglDestroySurface(display, surface)
    }
  }
}
