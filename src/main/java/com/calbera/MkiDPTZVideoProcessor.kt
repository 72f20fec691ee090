/*
 * Holds the GL program and the live view settings for one video surface, and turns each frame into
 * one draw call. On the GL thread a caller runs initialize once a context exists, passes the
 * surface size, calls draw per frame with the external texture and its transform, and calls
 * release at the end. The settings written from other threads are read once per draw. Touch events
 * feed a pinch detector that scales zoom and reports it at once. The shader either samples the
 * frame directly or casts a ray per pixel through the rotated virtual camera into the fisheye
 * circle.
 */
package com.calbera

import android.content.Context
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws one external (OES) video frame as a full-screen quad: either the plain frame, or a
 * dewarped perspective view of a circular equidistant 180° fisheye frame (digital pan/tilt/zoom).
 * Orientation angles are in degrees: theta pans around the vertical axis, phi tilts down from the
 * horizon. Pinch zoom is clamped to [MIN_ZOOM]..[MAX_ZOOM] and only applies to the dewarped view;
 * it is reported through [onPinch] either way. GL calls happen only in [initialize], [draw] and
 * [release], on the GL thread; the properties may be set from any thread.
 */
class MkiDPTZVideoProcessor(
  context: Context,
  private val onPinch: (processorEnabled: Boolean, scale: Double) -> Unit
) {
  @Volatile var processorEnabled = false
  @Volatile var wallMounted = false
  @Volatile var orientation = Orientation(0f, 0f)
  /** Display aspect ratio (width / height) of the video frame, used to place the fisheye circle. */
  @Volatile var frameAspect = 1f
  /**
   * Only the pinch detector changes it, multiplying by each step's factor from a start of 1, so it
   * stays inside the clamped range.
   */
  @Volatile var zoom = 1f
    private set

  private var program = 0
  /**
   * Kept at least 1 by setSurfaceSize, so the aspect ratio sent to the shader never divides by
   * zero.
   */
  private var viewWidth = 1
  private var viewHeight = 1
  /**
   * A direct buffer in native order, as glVertexAttribPointer needs for client-side arrays; it is
   * filled once and rewound so reads start at the first vertex.
   */
  private val quad: FloatBuffer = ByteBuffer.allocateDirect(QUAD.size * 4)
    .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(QUAD).position(0) }

  private val scaleDetector = ScaleGestureDetector(
    context,
    object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
      override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Example: zoom 3.5 and a scale factor of 1.2 give 4.2, clamped to 4, and the listener
        // receives the clamped value.
        zoom = (zoom * detector.scaleFactor).coerceIn(MIN_ZOOM, MAX_ZOOM)
        onPinch(processorEnabled, zoom.toDouble())
        // Returning true makes the detector measure the next factor from this step, so the factors
        // compound across the gesture.
        return true
      }
    })

  fun onTouchEvent(event: MotionEvent): Boolean = scaleDetector.onTouchEvent(event)

  /** Compiles and links the program; call on the GL thread once a context exists. */
  fun initialize() {
    // Compile and link failures go through fail, which logs and throws, so program is assigned
    // only after a successful link.
    program = GLES20.glCreateProgram().also {
      GLES20.glAttachShader(it, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
      GLES20.glAttachShader(it, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
      GLES20.glLinkProgram(it)
      val status = IntArray(1)
      GLES20.glGetProgramiv(it, GLES20.GL_LINK_STATUS, status, 0)
      if (status[0] == 0) fail("link failed: " + GLES20.glGetProgramInfoLog(it))
    }
  }

  fun setSurfaceSize(width: Int, height: Int) {
    viewWidth = maxOf(width, 1)
    viewHeight = maxOf(height, 1)
  }

  fun draw(frameTexture: Int, frameTimestampUs: Long, transformMatrix: FloatArray) {
    GLES20.glViewport(0, 0, viewWidth, viewHeight)
    GLES20.glClearColor(0f, 0f, 0f, 1f)
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    GLES20.glUseProgram(program)
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, frameTexture)
    // Texture unit 0, matching the glActiveTexture call above.
    GLES20.glUniform1i(uniform("uTexture"), 0)
    // Maps the quad's 0..1 coordinates, or the dewarped ones, onto the stored frame.
    GLES20.glUniformMatrix4fv(uniform("uTexTransform"), 1, false, transformMatrix, 0)
    // Worked case for the shader mapping: on a wall mount, phi 0 looks at the centre of the
    // fisheye circle. On a ceiling mount the camera's forward axis becomes the fisheye's vertical
    // axis, so phi 0 lands on the rim and phi 90 on the centre.
    GLES20.glUniform1i(uniform("uDewarp"), if (processorEnabled) 1 else 0)
    GLES20.glUniform1i(uniform("uWallMounted"), if (wallMounted) 1 else 0)
    // Reads the volatile once, so theta and phi come from the same Orientation even if another
    // thread replaces it during the draw.
    val orientation = orientation
    GLES20.glUniform1f(uniform("uTheta"), Math.toRadians(orientation.theta.toDouble()).toFloat())
    GLES20.glUniform1f(uniform("uPhi"), Math.toRadians(orientation.phi.toDouble()).toFloat())
    GLES20.glUniform1f(uniform("uZoom"), zoom)
    // In the shader the shorter view side spans -1..1 and the longer side stretches by this ratio,
    // all divided by zoom. At zoom 1 a 16:9 view spans about -1.78..1.78 across. Rays more than
    // 90° off the optical axis give r above 1 and are drawn black.
    GLES20.glUniform1f(uniform("uViewAspect"), viewWidth.toFloat() / viewHeight)
    // In the shader the fisheye circle fills the frame's shorter side, centred at 0.5, 0.5. For
    // frameAspect 2 its radius is 0.25 of the width and 0.5 of the height in texture units.
    GLES20.glUniform1f(uniform("uFrameAspect"), frameAspect)
    val position = GLES20.glGetAttribLocation(program, "aPosition")
    val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
    quad.position(0)
    // A stride of 16 bytes is four floats per vertex: the position starts at float 0 and the
    // texture coordinate at float 2.
    GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad)
    quad.position(2)
    GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad)
    GLES20.glEnableVertexAttribArray(position)
    GLES20.glEnableVertexAttribArray(texCoord)
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    GLES20.glDisableVertexAttribArray(position)
    GLES20.glDisableVertexAttribArray(texCoord)
  }

  /**
   * Needs the context current on the GL thread; resetting to 0 makes a second call do nothing.
   */
  fun release() {
    if (program != 0) GLES20.glDeleteProgram(program)
    program = 0
  }

  private fun uniform(name: String) = GLES20.glGetUniformLocation(program, name)

  private fun compile(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val status = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    if (status[0] == 0) fail("compile failed: " + GLES20.glGetShaderInfoLog(shader))
    return shader
  }

  /**
   * The Nothing return type lets callers use it inside an if without a following return.
   */
  private fun fail(message: String): Nothing {
    Log.e(TAG, message)
    throw RuntimeException(message)
  }

  companion object {
    private const val TAG = "MkiDPTZVideoProcessor"
    const val MIN_ZOOM = 1f
    const val MAX_ZOOM = 4f

    // x, y, s, t for a triangle strip covering the viewport.
    private val QUAD = floatArrayOf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f)

    private val VERTEX_SHADER = """
      attribute vec4 aPosition;
      attribute vec2 aTexCoord;
      varying vec2 vTexCoord;
      void main() {
        gl_Position = aPosition;
        vTexCoord = aTexCoord;
      }
    """.trimIndent()

    // Camera space: x right, y up, z forward; base field of view 90° across the shorter side.
    private val FRAGMENT_SHADER = """
      #extension GL_OES_EGL_image_external : require
      precision highp float;
      uniform samplerExternalOES uTexture;
      uniform mat4 uTexTransform;
      uniform bool uDewarp;
      uniform bool uWallMounted;
      uniform float uTheta;
      uniform float uPhi;
      uniform float uZoom;
      uniform float uViewAspect;
      uniform float uFrameAspect;
      varying vec2 vTexCoord;
      const float HALF_PI = 1.5707963;
      void main() {
        vec2 uv = vTexCoord;
        if (uDewarp) {
          vec2 extent = uViewAspect >= 1.0 ? vec2(uViewAspect, 1.0) : vec2(1.0, 1.0 / uViewAspect);
          vec3 ray = normalize(vec3((2.0 * vTexCoord - 1.0) * extent / uZoom, 1.0));
          float ct = cos(uPhi), st = sin(uPhi);
          ray = vec3(ray.x, ray.y * ct - ray.z * st, ray.y * st + ray.z * ct);
          float cp = cos(uTheta), sp = sin(uTheta);
          ray = vec3(ray.x * cp + ray.z * sp, ray.y, ray.z * cp - ray.x * sp);
          // Fisheye frame: z along the optical axis (down for ceiling, forward for wall).
          vec3 f = uWallMounted ? ray : vec3(ray.x, ray.z, -ray.y);
          float r = acos(clamp(f.z, -1.0, 1.0)) / HALF_PI;
          if (r > 1.0) {
            gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
            return;
          }
          vec2 circle = uFrameAspect >= 1.0 ? vec2(0.5 / uFrameAspect, 0.5) : vec2(0.5, 0.5 * uFrameAspect);
          float len = length(f.xy);
          uv = 0.5 + (len > 0.0 ? f.xy / len : vec2(0.0)) * r * circle;
        }
        gl_FragColor = texture2D(uTexture, (uTexTransform * vec4(uv, 0.0, 1.0)).xy);
      }
    """.trimIndent()
  }
}
