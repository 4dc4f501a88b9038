package com.example.dendysegaemu

import android.app.Application
import android.opengl.GLSurfaceView
import android.view.View
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowSurfaceView
import java.io.File

/**
 * The host's part under Robolectric, done as Android's installer would: the app's native libraries
 * (libemu_frontend.so and the core) lie in target/jniLibs, which is also java.library.path.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        applicationInfo.nativeLibraryDir = File("target/jniLibs").absolutePath
    }
}

/**
 * Stand-in for Android's GL thread: Robolectric never gives a GLSurfaceView a surface, so this
 * thread calls the renderer's onSurfaceCreated, onSurfaceChanged and then onDrawFrame continuously
 * while the view is resumed, until the view leaves its window.
 */
@Implements(GLSurfaceView::class)
class ShadowGLSurfaceView : ShadowSurfaceView() {
    @RealObject private lateinit var view: GLSurfaceView
    @Volatile private var resumed = true

    @Implementation
    protected fun setRenderer(renderer: GLSurfaceView.Renderer) {
        val thread = Thread {
            renderer.onSurfaceCreated(null, null)
            renderer.onSurfaceChanged(null, 1280, 720)
            while (!Thread.currentThread().isInterrupted) {
                if (resumed) renderer.onDrawFrame(null)
                try { Thread.sleep(16) } catch (_: InterruptedException) { break }
            }
        }.apply { isDaemon = true; start(); threads += this }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) = stop(thread)
        })
    }

    @Implementation protected fun setRenderMode(mode: Int) = Unit
    @Implementation protected fun onResume() { resumed = true }
    @Implementation protected fun onPause() { resumed = false }

    companion object {
        private val threads = mutableListOf<Thread>()

        private fun stop(thread: Thread?) {
            thread?.interrupt()
            thread?.join(1_000)
        }

        @Resetter @JvmStatic
        fun stopThreads() {
            threads.forEach(::stop)
            threads.clear()
        }
    }
}
