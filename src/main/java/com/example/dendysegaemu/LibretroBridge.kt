/*
 * Exposes functions from the native emu_frontend library through one singleton object, together
 * with bit flags for building controller input masks. The library is loaded when the object is
 * first used, and Kotlin callers then reach the emulator core through the external functions.
 */
package com.example.dendysegaemu

object LibretroBridge {
    /**
     * Runs on first access to the object, so the native library is loaded before any external
     * function can be called.
     */
    init {
        System.loadLibrary("emu_frontend")
    }

    external fun loadCore(corePath: String): Boolean
    external fun configureGraphics(
        filter: Int,
        aspect: Int,
        integerScale: Boolean,
        brightness: Float,
        contrast: Float,
        saturation: Float,
        surfaceWidth: Int,
        surfaceHeight: Int,
    )
    external fun loadGame(romPath: String): Boolean
    external fun setInputState(playerIndex: Int, buttonMask: Int)
    external fun runFrame()
    external fun resetGraphics()
    external fun getFrameWidth(): Int
    external fun getFrameHeight(): Int
    external fun saveState(statePath: String): Boolean
    external fun loadState(statePath: String): Boolean
    external fun pause()
    external fun resume()
    external fun unloadGame()
    external fun shutdown()

    /**
     * Each button is a single bit, and setInputState's buttonMask is these values combined with
     * or; for example, BUTTON_UP or BUTTON_A gives 1 + 16 = 17.
     */
    const val BUTTON_UP = 1 shl 0
    const val BUTTON_DOWN = 1 shl 1
    const val BUTTON_LEFT = 1 shl 2
    const val BUTTON_RIGHT = 1 shl 3
    const val BUTTON_B = 1 shl 5
    const val BUTTON_A = 1 shl 4
    const val BUTTON_X = 1 shl 9
    const val BUTTON_Y = 1 shl 8
    const val BUTTON_L = 1 shl 10
    const val BUTTON_R = 1 shl 11
    const val BUTTON_START = 1 shl 6
    const val BUTTON_SELECT = 1 shl 7
}
