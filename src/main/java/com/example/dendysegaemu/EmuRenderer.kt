/*
 * Draws each emulator frame on the GL thread. Every frame it clears the screen, passes the current
 * graphics settings and surface size to LibretroBridge, and then runs one frame.
 */
package com.example.dendysegaemu

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class EmuRenderer(
    initialSettings: GraphicsSettings = GraphicsSettings()
) : GLSurfaceView.Renderer {
    /**
     * Other threads write this, and each frame reads it once into a local, so a single frame never
     * mixes two settings objects.
     */
    @Volatile var settings: GraphicsSettings = initialSettings

    private var surfaceWidth = 1
    private var surfaceHeight = 1

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // A newly created surface comes with a new GL context, so the bridge's graphics state is
        // reset before any frame is drawn.
        LibretroBridge.resetGraphics()
        GLES20.glClearColor(0f, 0f, 0f, 1f)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        surfaceWidth = width.coerceAtLeast(1)
        surfaceHeight = height.coerceAtLeast(1)
    }

    override fun onDrawFrame(gl: GL10?) {
        val currentSettings = settings
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // Percent settings are passed as factors, so a brightness of 100 arrives as 1.0.
        LibretroBridge.configureGraphics(
            currentSettings.filter,
            currentSettings.aspect,
            currentSettings.integerScale,
            currentSettings.brightness / 100f,
            currentSettings.contrast / 100f,
            currentSettings.saturation / 100f,
            surfaceWidth,
            surfaceHeight
        )
        LibretroBridge.runFrame()
    }
}
