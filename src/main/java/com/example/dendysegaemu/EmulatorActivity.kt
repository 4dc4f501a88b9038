/*
 * Runs one emulation session. onCreate reads the ROM path, system, optional title and optional
 * save-state path from the Intent, builds a GLSurfaceView drawn by EmuRenderer, inflates touch
 * controls, and then loads the libretro core and ROM through LibretroBridge. Touch buttons, the
 * touch direction pad and physical gamepads each add bits that sendInputState combines into
 * per-player masks, so every input path ends in that one method. A chain of AlertDialogs pauses
 * the core and the trial clock while a menu is open, and resumes both when the player leaves it. A
 * trial tick, scheduled at most a second apart, stops play and offers purchase or key activation
 * once TrialManager refuses further play.
 */
package com.example.dendysegaemu

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.input.InputManager
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Fullscreen host for a single emulation session.
 *
 * Lifecycle: the GL surface is built first, a per-system libretro core is
 * loaded, and the ROM is then handed to it. Touch controls are presented as
 * overlays; physical gamepad keys are routed to libretro when present.
 */
class EmulatorActivity : AppCompatActivity() {

    /**
     * Three layouts cycled by the display-mode button. title is shown in a Toast on each switch,
     * and applyTouchControlsMode turns the value into a width scale for the game container.
     */
    private enum class TouchControlsMode(val title: String) {
        FULL_OVERLAY("Полный экран"),
        SEPARATE("Без наложения"),
        PARTIAL_OVERLAY("Частичное наложение")
    }

    /**
     * Assigned in onCreate only after the Intent check passes, so it stays uninitialized when
     * onCreate finishes early for a missing ROM path or an unknown system.
     */
    private lateinit var glView: GLSurfaceView
    private lateinit var emuRenderer: EmuRenderer
    /**
     * Null until inflateControlsFor handles the system; applyTouchControlsMode and
     * refreshGamepadPresence skip their work on it while it is null.
     */
    private var controlsContainer: FrameLayout? = null

    private var currentSystem: EmuSystem? = null

    private var currentRomPath: String? = null
    private var currentGameTitle: String = "Игра"
    /**
     * State file restored right after the ROM loads in loadAndStart; null means the game starts
     * fresh.
     */
    private var pendingSaveStatePath: String? = null

    /**
     * OR of the bits of every touch action button currently held, rebuilt from pressedTouchButtons
     * on each touch event rather than toggled bit by bit.
     */
    private var buttonMask: Int = 0
    /**
     * Latest direction bits reported by DirectionPadView; only player 0 receives them.
     */
    private var dpadMask: Int = 0
    /**
     * Once set, onResume, resumeGameAfterSettings and resumeTrialTimer no longer resume play;
     * nothing in this class clears it again.
     */
    private var trialExpired = false
    /**
     * True from showExitMenu until resumeGameAfterSettings succeeds; keeps onResume and
     * resumeTrialTimer from restarting play behind an open menu.
     */
    private var gameMenuOpen = false
    /**
     * Set only at the end of a successful loadAndStart, and it gates every resume and the trial
     * clock, so a failed load never starts the core running.
     */
    private var emulatorReady = false
    /**
     * Bound to the main looper, so trialExpiry runs on the UI thread and can show dialogs
     * directly.
     */
    private val trialHandler = Handler(Looper.getMainLooper())
    private var inputManager: InputManager? = null
    private var touchControlsMode = TouchControlsMode.FULL_OVERLAY
    private var exitButton: Button? = null
    /**
     * Maps a button's view id to its bit, so each finger releases only its own button. Example:
     * holding A (16) and Start (64) gives a mask of 80, and lifting A leaves 64.
     */
    private val pressedTouchButtons = LinkedHashMap<Int, Int>()
    /**
     * Receives key and motion bits per gamepad device id; its masks result, computed with
     * playerSlotByDeviceId, is copied into gamepadMaskByPlayer.
     */
    private val gamepadInputs = GamepadInputState(LibretroBridge.BUTTON_START, MAX_GAMEPAD_PLAYERS)
    /**
     * Reused buffer with one mask per player slot; slot 0 is merged with the touch input in
     * sendInputState.
     */
    private val gamepadMaskByPlayer = IntArray(MAX_GAMEPAD_PLAYERS)
    /**
     * Device id to player slot, filled lazily by playerSlotFor on a device's first input. A
     * non-empty map is what counts as a gamepad being in use, which hides the touch overlay.
     */
    private val playerSlotByDeviceId = LinkedHashMap<Int, Int>()

    /**
     * Trial tick. It closes the current TrialManager session and asks canStartGame whether play
     * may go on; if so, resumeTrialTimer opens a new session and reschedules this tick, otherwise
     * the core is paused and the purchase dialog appears. The guard makes a tick queued before
     * expiry, before finishing, or before loading succeeded do nothing.
     */
    private val trialExpiry = Runnable {
        if (emulatorReady && !trialExpired && !isFinishing) {
            TrialManager.stopSession(this)
            if (TrialManager.canStartGame(this)) {
                resumeTrialTimer()
            } else {
                trialExpired = true
                LibretroBridge.pause()
                showTrialCompleteDialog()
            }
        }
    }

    /**
     * Registered in onResume and removed in onPause. On removal, the device's slot and held bits
     * are dropped before sendInputState, so nothing it was pressing stays down in the core, and
     * then the touch overlay may come back.
     */
    private val inputDeviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = refreshGamepadPresence()
        override fun onInputDeviceRemoved(deviceId: Int) {
            playerSlotByDeviceId.remove(deviceId)
            gamepadInputs.remove(deviceId)
            sendInputState()
            refreshGamepadPresence()
        }
        override fun onInputDeviceChanged(deviceId: Int) = refreshGamepadPresence()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emulator)
        // Requests sustained performance mode and keeps the screen on, because play often runs
        // with no touch input while a gamepad is used.
        window.setSustainedPerformanceMode(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The safe cast leaves inputManager null when the service is unavailable; every later use
        // goes through ?. and is skipped in that case.
        inputManager = getSystemService(INPUT_SERVICE) as? InputManager

        val romPath = intent.getStringExtra(EXTRA_ROM_PATH)
        // EmuSystem.valueOf throws on an unknown name; runCatching turns that into null, so a bad
        // extra ends the same way as a missing one, with a Toast and finish.
        val system = intent.getStringExtra(EXTRA_SYSTEM)
            ?.let { runCatching { EmuSystem.valueOf(it) }.getOrNull() }
        if (romPath == null || system == null) {
            Toast.makeText(this, "Игра не указана", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        currentSystem = system
        currentRomPath = romPath
        // A missing or blank title falls back to the ROM file name without its extension; for
        // example, a path ending in Tetris.gb gives Tetris.
        currentGameTitle = intent.getStringExtra(EXTRA_GAME_TITLE)
            ?.takeIf { it.isNotBlank() }
            ?: File(romPath).nameWithoutExtension
        pendingSaveStatePath = intent.getStringExtra(EXTRA_SAVE_STATE_PATH)
        // Graphics settings are loaded per system before the renderer exists, so the first frame
        // already uses the saved filter and colour values.
        emuRenderer = EmuRenderer(GraphicsSettings.load(this, system))
        glView = GLSurfaceView(this).apply {
            // Requests an OpenGL ES 2 context before setRenderer, which the GLSurfaceView API
            // requires. Continuous mode keeps drawing frames without any requestRender calls.
            setEGLContextClientVersion(2)
            setRenderer(emuRenderer)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }

        findViewById<FrameLayout>(R.id.gl_container).addView(glView)
        // The controls are inflated before the exit button and mode button are wired, so
        // refreshGamepadPresence below can find controlsContainer and exitButton and hide them
        // when needed.
        inflateControlsFor(system)
        wireExitButton()
        wireTouchControlsModeButton()
        interceptSystemBack()
        refreshGamepadPresence()
        // The trial is checked before any core is loaded. With no play left, emulatorReady stays
        // false, every resume path does nothing, and the dialog is the only way forward.
        if (!TrialManager.canStartGame(this)) {
            trialExpired = true
            showTrialCompleteDialog()
            return
        }
        loadAndStart(system, romPath)
    }

    /**
     * Only the two Game Boy systems get a touch layout; any other system leaves controlsContainer
     * null and gets no touch controls.
     */
    private fun inflateControlsFor(system: EmuSystem) {
        when (system) {
            EmuSystem.GAME_BOY_COLOR, EmuSystem.GAME_BOY -> {
                // Inflate into a dedicated container so it can be moved or
                // hidden independently of the rendered image.
                controlsContainer = findViewById(R.id.controls_container)
                // Inflates with attachToRoot set to true, so the layout's views become children of
                // controlsContainer and findViewById can reach them in the steps that follow.
                LayoutInflater.from(this).inflate(R.layout.touch_controls_gba, controlsContainer, true)
                // Wiring must come after inflation, because wireDpad and wireActionButtons look up
                // views that exist only in the inflated layout.
                wireDpad()
                wireActionButtons(system)
                applyTouchControlsMode()
            }
        }
    }

    private fun wireTouchControlsModeButton() {
        findViewById<Button>(R.id.btn_display_mode).setOnClickListener {
            // Cycles FULL_OVERLAY, then SEPARATE, then PARTIAL_OVERLAY, then back to FULL_OVERLAY.
            touchControlsMode = when (touchControlsMode) {
                TouchControlsMode.FULL_OVERLAY -> TouchControlsMode.SEPARATE
                TouchControlsMode.SEPARATE -> TouchControlsMode.PARTIAL_OVERLAY
                TouchControlsMode.PARTIAL_OVERLAY -> TouchControlsMode.FULL_OVERLAY
            }
            applyTouchControlsMode()
            Toast.makeText(this, touchControlsMode.title, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shrinks the game container to a fraction of the root frame's width and moves the Start
     * button. Both containers stay full height and stacked, so the controls still cover any part
     * of the game that they overlap.
     */
    private fun applyTouchControlsMode() {
        val root = findViewById<FrameLayout>(android.R.id.content)
        // Takes the first child of the content view as the activity layout's root; if it is not a
        // FrameLayout, the mode is not applied.
        val rootFrame = root.getChildAt(0) as? FrameLayout ?: return
        val gl = findViewById<FrameLayout>(R.id.gl_container)
        val controls = controlsContainer ?: return

        // Runs after the next layout pass so that width is measured. A zero width means no layout
        // has happened yet, and the call then changes nothing.
        rootFrame.post {
            val gameWidth = rootFrame.width
            if (gameWidth == 0) return@post

            // Example: with a 2000 px root, SEPARATE gives the game 1160 px and PARTIAL_OVERLAY
            // gives it 1640 px, centred.
            val scale = when (touchControlsMode) {
                TouchControlsMode.FULL_OVERLAY -> 1f
                TouchControlsMode.SEPARATE -> 0.58f
                TouchControlsMode.PARTIAL_OVERLAY -> 0.82f
            }
            // For full size, MATCH_PARENT is used instead of a pixel width, so the game container
            // keeps following the parent's size after later size changes.
            gl.layoutParams = FrameLayout.LayoutParams(
                if (scale == 1f) FrameLayout.LayoutParams.MATCH_PARENT
                else (gameWidth * scale).toInt(),
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            controls.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.TOP
            )

            val startButton = findViewById<Button>(R.id.btn_start)
            // In SEPARATE mode, Start sits at the bottom left with a 6 dp inset; in the other
            // modes it is centred at the bottom.
            val gravity = if (touchControlsMode == TouchControlsMode.SEPARATE) {
                Gravity.BOTTOM or Gravity.START
            } else {
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }
            val margin = if (touchControlsMode == TouchControlsMode.SEPARATE) {
                (6 * resources.displayMetrics.density).toInt()
            } else 0
            // When Start sits directly in a FrameLayout, its own params are replaced with a 76×28
            // dp box. When it sits inside a LinearLayout, that whole row is moved instead, and
            // only if the row already has FrameLayout params.
            startButton.parent.let { parent ->
                if (parent is FrameLayout) {
                    startButton.layoutParams = FrameLayout.LayoutParams(
                        (76 * resources.displayMetrics.density).toInt(),
                        (28 * resources.displayMetrics.density).toInt(),
                        gravity
                    ).apply {
                        // The 16 dp bottom margin applies in every mode; only gravity and the left
                        // inset vary.
                        bottomMargin = (16 * resources.displayMetrics.density).toInt()
                        leftMargin = margin
                    }
                } else if (parent is LinearLayout) {
                    (parent.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                        params.gravity = gravity
                        params.bottomMargin = (16 * resources.displayMetrics.density).toInt()
                        params.leftMargin = margin
                        parent.layoutParams = params
                    }
                }
            }
        }
    }

    private fun loadAndStart(system: EmuSystem, romPath: String) {
        // The core is looked up in the APK's extracted native library directory, so it has to be
        // packaged as a native library named system.coreFileName.
        val corePath = applicationInfo.nativeLibraryDir + "/" + system.coreFileName
        if (!File(corePath).exists()) {
            Toast.makeText(
                this,
                "Не найдено ядро ${system.coreFileName}. " +
                    "Собери его и положи в jniLibs — см. README.",
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }
        // Each step runs only if the previous one succeeded: first the core file must exist, then
        // the core must load, then the core must accept the ROM. Any failure shows a Toast and
        // finishes the activity before emulatorReady is set.
        if (!LibretroBridge.loadCore(corePath)) {
            Toast.makeText(this, "Ошибка загрузки ядра ${system.coreFileName}",
                Toast.LENGTH_LONG).show()
            finish()
            return
        }
        if (!LibretroBridge.loadGame(romPath)) {
            Toast.makeText(this, "Ядро отклонило файл ROM", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // The core is paused while the state is restored and resumed afterwards whether or not the
        // restore worked; a failed restore leaves the freshly loaded game running.
        pendingSaveStatePath?.let { path ->
            LibretroBridge.pause()
            if (!LibretroBridge.loadState(path)) {
                Toast.makeText(
                    this,
                    "Не удалось загрузить выбранное сохранение",
                    Toast.LENGTH_LONG
                ).show()
            }
            LibretroBridge.resume()
        }
        // Set last, so the trial clock and menu resumes only act on a fully loaded game.
        emulatorReady = true
    }

    // ---------------------------------------------------------------------
    // D-pad input.
    // ---------------------------------------------------------------------

    private fun wireDpad() {
        val pad = findViewById<DirectionPadView>(R.id.dpad_touch_area)
        // The pad reports a whole direction mask on each change; it replaces dpadMask rather than
        // being merged with it.
        pad.onDirectionChanged = { mask ->
            dpadMask = mask
            sendInputState()
        }
        applyDirectionStyle()
    }

    private fun applyDirectionStyle() {
        // The dot_stick preference in the touch_controls store defaults to false, meaning the
        // cross. Dot mode also hides the cross image.
        val dotStick = getSharedPreferences("touch_controls", MODE_PRIVATE)
            .getBoolean("dot_stick", false)
        findViewById<DirectionPadView>(R.id.dpad_touch_area).dotMode = dotStick
        findViewById<View>(R.id.dpad_cross_image).visibility =
            if (dotStick) View.GONE else View.VISIBLE
    }

    private fun showControlSettings() {
        val prefs = getSharedPreferences("touch_controls", MODE_PRIVATE)
        // Labels are built from the current preferences every time, which is why each sub-dialog
        // reopens this menu afterwards to show the new values.
        val items = mutableListOf(
            "Сенсорные направления: " +
                if (prefs.getBoolean("dot_stick", false)) "Стик-точка" else "Крестовина",
            "Порты геймпадов: " +
                if (gamepadsUseFirstPort()) "Первый игрок" else "Раздельные игроки"
        )
        // The gamepad item exists only while a device has a player slot, so index 2 below can only
        // be chosen in that case.
        if (gamepadCurrentlyInUse()) items += "Настройка геймпада"

        AlertDialog.Builder(this)
            .setTitle("Управление")
            .setItems(items.toTypedArray()) { _, which ->
                when (which) {
                    0 -> showTouchControlSettings()
                    // Picking a port mode saves it, then clears every per-device bit and slot
                    // assignment and sends the now-empty state. Devices are given slots again
                    // under the new rule on their next input.
                    1 -> AlertDialog.Builder(this)
                        .setTitle("Порты геймпадов")
                        .setSingleChoiceItems(
                            arrayOf(
                                "Совместимость — все за первого игрока",
                                "Раздельные игроки — игра вдвоём"
                            ),
                            if (gamepadsUseFirstPort()) 0 else 1
                        ) { dialog, mode ->
                            prefs.edit()
                                .putBoolean("gamepads_first_port", mode == 0)
                                .apply()
                            gamepadInputs.clear()
                            playerSlotByDeviceId.clear()
                            sendInputState()
                            refreshGamepadPresence()
                            dialog.dismiss()
                            showControlSettings()
                        }
                        .setNegativeButton("Назад") { _, _ -> showControlSettings() }
                        .setOnCancelListener { showControlSettings() }
                        .show()
                    2 -> currentSystem?.let { showGamepadSettings(it) }
                }
            }
            .setNegativeButton("Назад") { _, _ -> showExitMenu() }
            .setOnCancelListener { showExitMenu() }
            .show()
    }

    /**
     * Index 1 is the dot stick. The choice is saved and applied to the pad at once, then the
     * controls menu reopens.
     */
    private fun showTouchControlSettings() {
        val prefs = getSharedPreferences("touch_controls", MODE_PRIVATE)
        AlertDialog.Builder(this)
            .setTitle("Крестовина или стик")
            .setSingleChoiceItems(arrayOf("Крестовина", "Стик-точка"),
                if (prefs.getBoolean("dot_stick", false)) 1 else 0) { dialog, mode ->
                prefs.edit().putBoolean("dot_stick", mode == 1).apply()
                applyDirectionStyle()
                dialog.dismiss()
                showControlSettings()
            }
            .setNegativeButton("Назад") { _, _ -> showControlSettings() }
            .setOnCancelListener { showControlSettings() }
            .show()
    }

    private fun wireActionButtons(system: EmuSystem) {
        // Base bits are A 16, B 32 and Start 64; the Game Boy systems add Select 128, L 1024 and R
        // 2048.
        val mapping = mutableMapOf(
            R.id.btn_a to LibretroBridge.BUTTON_A,
            R.id.btn_b to LibretroBridge.BUTTON_B,
            R.id.btn_start to LibretroBridge.BUTTON_START
        )
        when (system) {
            EmuSystem.GAME_BOY_COLOR, EmuSystem.GAME_BOY -> {
                mapping[R.id.btn_select] = LibretroBridge.BUTTON_SELECT
                mapping[R.id.btn_l] = LibretroBridge.BUTTON_L
                mapping[R.id.btn_r] = LibretroBridge.BUTTON_R
            }
        }
        mapping.forEach { (viewId, libretroBit) ->
            val button = findViewById<Button>(viewId)
            // The listener returns true for every event, so it consumes the whole gesture and the
            // Button's own click handling never runs. Moves and other actions leave the map
            // unchanged and just resend the state.
            button.setOnTouchListener { v, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        pressedTouchButtons[viewId] = libretroBit
                        v.isPressed = true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        pressedTouchButtons.remove(viewId)
                        v.isPressed = false
                    }
                }
                // The mask is recomputed from all held buttons. Example: Start (64) plus B (32)
                // gives 96, and releasing B leaves 64.
                buttonMask = pressedTouchButtons.values.fold(0) { acc, bit -> acc or bit }
                sendInputState()
                true
            }
        }
    }

    /**
     * Every input path ends here, and all four ports are rewritten on each call. Player 0 gets the
     * touch direction bits, the touch button bits and gamepad slot 0; players 1 to 3 get only
     * their gamepad slots. Example: touch up 1, touch A 16 and a slot-0 Start 64 give 81.
     */
    private fun sendInputState() {
        gamepadInputs.masks(playerSlotByDeviceId).copyInto(gamepadMaskByPlayer)
        LibretroBridge.setInputState(0, dpadMask or buttonMask or gamepadMaskByPlayer[0])
        for (player in 1 until MAX_GAMEPAD_PLAYERS) {
            LibretroBridge.setInputState(player, gamepadMaskByPlayer[player])
        }
    }

    private fun isPhysicalGamepad(device: InputDevice?): Boolean {
        // Virtual devices, including the on-screen keyboard source, never count. A device
        // qualifies when it reports the full gamepad or joystick source, or, failing that, when it
        // has any one of the six face or menu buttons.
        if (device == null || device.isVirtual) return false
        val sources = device.sources
        if ((sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) return true
        if ((sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) return true
        return device.hasKeys(
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_BUTTON_SELECT
        ).any { it }
    }

    /**
     * Scans every current input device id with the same test as isPhysicalGamepad.
     */
    private fun hasConnectedGamepad(): Boolean {
        return InputDevice.getDeviceIds().any { isPhysicalGamepad(InputDevice.getDevice(it)) }
    }

    private fun gamepadCurrentlyInUse(): Boolean {
        // In use means a device has sent input and been given a slot, not merely that it is
        // connected.
        return playerSlotByDeviceId.isNotEmpty()
    }

    private fun refreshGamepadPresence() {
        // On a TV, or once a gamepad has sent input, the touch controls, exit button and mode
        // button are hidden.
        val isTv = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
        val hideTouchControls = isTv || gamepadCurrentlyInUse()
        controlsContainer?.visibility = if (hideTouchControls) View.GONE else View.VISIBLE
        exitButton?.visibility = if (hideTouchControls) View.GONE else View.VISIBLE
        findViewById<Button?>(R.id.btn_display_mode)?.visibility =
            if (hideTouchControls) View.GONE else View.VISIBLE
        // When the touch controls become visible again while gamepad bits are still set, those
        // bits are cleared and sent, so nothing a gamepad was holding stays pressed.
        if (!hideTouchControls && gamepadMaskByPlayer.any { it != 0 }) {
            gamepadInputs.clear()
            sendInputState()
        }
    }

    private fun gamepadsUseFirstPort(): Boolean {
        // Defaults to true, so every gamepad drives player 0 until the player picks separate
        // players.
        return getSharedPreferences("touch_controls", MODE_PRIVATE)
            .getBoolean("gamepads_first_port", true)
    }

    /**
     * An existing assignment always wins. In first-port mode, every device gets slot 0. Otherwise
     * a new device takes the lowest free slot, and once all four are taken extra devices share
     * slot 3. Example: with slots 0 and 1 used, the next device gets 2. Each new assignment
     * refreshes presence, which hides the touch overlay on a gamepad's first input.
     */
    private fun playerSlotFor(deviceId: Int): Int {
        playerSlotByDeviceId[deviceId]?.let { return it }
        if (gamepadsUseFirstPort()) {
            playerSlotByDeviceId[deviceId] = 0
            refreshGamepadPresence()
            return 0
        }
        val usedSlots = playerSlotByDeviceId.values.toSet()
        val freeSlot = (0 until MAX_GAMEPAD_PLAYERS).firstOrNull { it !in usedSlots }
            ?: (MAX_GAMEPAD_PLAYERS - 1)
        playerSlotByDeviceId[deviceId] = freeSlot
        refreshGamepadPresence()
        return freeSlot
    }

    override fun onResume() {
        super.onResume()
        // Play is resumed only when the trial has not ended and no menu is open; otherwise the
        // game stays paused until the menu is closed.
        if (!trialExpired && !gameMenuOpen) {
            resumeGameAfterSettings()
        }
        // A null handler means the listener is called on this thread's looper, the main one here.
        inputManager?.registerInputDeviceListener(inputDeviceListener, null)
        refreshGamepadPresence()
    }

    override fun onPause() {
        super.onPause()
        // All held touch and gamepad bits are dropped and the pad is released, so no input is
        // still down when the player returns. Slot assignments are kept.
        gamepadInputs.clear()
        pressedTouchButtons.clear()
        buttonMask = 0
        findViewById<DirectionPadView?>(R.id.dpad_touch_area)?.release()
        pauseTrialTimer()
        // The trial clock stops before the core is paused, so time away from the activity is not
        // counted.
        LibretroBridge.pause()
        inputManager?.unregisterInputDeviceListener(inputDeviceListener)
    }

    // ---------------------------------------------------------------------
    // Gamepad input — dispatched to libretro (same bitmask as touch D-pad).
    // ---------------------------------------------------------------------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val device = event.device
        val ps4Preset = currentSystem?.let {
            GamepadMapping.isPreset(this, it, GamepadMapping.Preset.PS4_OPTIONS_SELECT)
        } == true
        if (device != null && !device.isVirtual && !ps4Preset) {
            // Start and Mode get special handling per controller type below, unless the PS4 preset
            // binds them; every other key goes through the configurable mapping in handleGamepadKey.
            when (event.keyCode) {
                KeyEvent.KEYCODE_BUTTON_START -> {
                    // Devices matched by isShanWanTwinUsbJoystick use Start as the game's Start
                    // button; their Mode key opens the menu instead.
                    if (isShanWanTwinUsbJoystick(device)) {
                        handleGamepadStart(event)
                        return true
                    }
                    // Sony-vendor controllers open the menu with this key.
                    if (isPs4ModeStartController(device)) {
                        // Only the first press opens the menu; repeats and the release are still
                        // consumed so they reach neither the game nor the system.
                        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                            // Calling playerSlotFor here marks the device as in use, which hides
                            // the touch overlay even though no game input was sent.
                            playerSlotFor(event.deviceId)
                            showExitMenu()
                        }
                        return true
                    }
                    // All other physical controllers send Start bit 64 on press and clear it on
                    // release.
                    handleGamepadStart(event)
                    return true
                }
                KeyEvent.KEYCODE_BUTTON_MODE -> {
                    // GameSir X5 Lite: BUTTON_MODE acts as Start.
                    if (isGameSirX5Lite(device)) {
                        handleGamepadStart(event)
                        return true
                    }
                    // ShanWan: BUTTON_MODE opens the menu.
                    if (isShanWanTwinUsbJoystick(device)) {
                        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                            playerSlotFor(event.deviceId)
                            showExitMenu()
                        }
                        return true
                    }
                    // Other controllers: BUTTON_MODE acts as Start.
                    handleGamepadStart(event)
                    return true
                }
            }
        }
        // Keys with no mapping fall through to the default dispatch, so Back still reaches the
        // callback set in interceptSystemBack.
        if (handleGamepadKey(event)) return true
        return super.dispatchKeyEvent(event)
    }

    private fun handleGamepadKey(event: KeyEvent): Boolean {
        val device = event.device
        // Events with no device or from a virtual device are left to the default dispatch.
        if (device == null || device.isVirtual) return false
        val system = currentSystem ?: return false
        // GamepadMapping gives the bit for this key on this system, or null when the key is not
        // bound, in which case the event is not handled here.
        val flag = gamepadFlagFor(system, event.keyCode) ?: return false
        return handleGamepadFlag(event, flag)
    }

    private fun handleGamepadFlag(event: KeyEvent, flag: Int): Boolean {
        // Only down and up change state; any other action returns false and goes to the default
        // dispatch.
        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) {
            return false
        }
        playerSlotFor(event.deviceId)
        val pressed = event.action == KeyEvent.ACTION_DOWN
        // The press or release is recorded against the device and key, and then all ports are
        // resent.
        gamepadInputs.key(event.deviceId, event.keyCode, flag, pressed)
        sendInputState()
        return true
    }

    private fun handleGamepadStart(event: KeyEvent): Boolean {
        // The same Start bit that the touch Start button uses.
        return handleGamepadFlag(event, LibretroBridge.BUTTON_START)
    }

    private fun isPs4ModeStartController(device: InputDevice): Boolean {
        // Sony vendor id.
        return device.vendorId == 0x054c
    }

    private fun isShanWanTwinUsbJoystick(device: InputDevice?): Boolean {
        // Accepts null, and requires both the vendor id and the product id to match.
        return device != null &&
            device.vendorId == 0x20bc &&
            device.productId == 0x5500
    }

    private fun isGameSirX5Lite(device: InputDevice): Boolean {
        return device.vendorId == 0x3537 && device.productId == 0x1116
    }

    /**
     * Looked up on every key event, so changes saved in the gamepad settings take effect at once.
     */
    private fun gamepadFlagFor(system: EmuSystem, keyCode: Int): Int? =
        GamepadMapping.actionFor(this, system, keyCode)

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        val device = event.device
        // Only move events from joystick sources on real devices are turned into directions;
        // anything else goes to the default dispatch.
        if (event.action == MotionEvent.ACTION_MOVE && device != null && !device.isVirtual &&
            (event.source and InputDevice.SOURCE_JOYSTICK) ==
            InputDevice.SOURCE_JOYSTICK
        ) {
            if (handleGamepadMotion(event)) return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * Hat axes are preferred, and each axis falls back to the left stick only when the hat is
     * inside the threshold. Example: hat 0 and stick X −0.8 give bit 4, and stick Y 0.6 adds bit
     * 2, for a total of 6. The method returns true even with no bits set, so centring the stick
     * clears the direction.
     */
    private fun handleGamepadMotion(event: MotionEvent): Boolean {
        currentSystem ?: return false
        playerSlotFor(event.deviceId)
        var x = readAxis(event, MotionEvent.AXIS_HAT_X)
        var y = readAxis(event, MotionEvent.AXIS_HAT_Y)
        if (abs(x) <= AXIS_THRESHOLD) x = readAxis(event, MotionEvent.AXIS_X)
        if (abs(y) <= AXIS_THRESHOLD) y = readAxis(event, MotionEvent.AXIS_Y)
        var bits = 0
        if (x <= -AXIS_THRESHOLD) bits = bits or LibretroBridge.BUTTON_LEFT
        if (x >= AXIS_THRESHOLD) bits = bits or LibretroBridge.BUTTON_RIGHT
        if (y <= -AXIS_THRESHOLD) bits = bits or LibretroBridge.BUTTON_UP
        if (y >= AXIS_THRESHOLD) bits = bits or LibretroBridge.BUTTON_DOWN
        gamepadInputs.motion(event.deviceId, bits)
        sendInputState()
        return true
    }

    private fun readAxis(event: MotionEvent, axis: Int): Float {
        val value = event.getAxisValue(axis)
        val flat = event.device?.getMotionRange(axis, event.source)?.flat ?: 0.25f
        // Values inside the device's reported flat zone become 0, with a zone of 0.25 when the
        // device reports no range for the axis. Example: with a flat of 0.1, a reading of 0.05 is
        // treated as 0.
        return if (abs(value) < flat) 0f else value
    }

    // ---------------------------------------------------------------------
    // In-game exit menu.
    // ---------------------------------------------------------------------

    private fun wireExitButton() {
        exitButton = findViewById(R.id.btn_exit)
        exitButton?.setOnClickListener {
            showExitMenu()
        }
    }

    private fun interceptSystemBack() {
        // Registered with the activity as owner and always enabled, so Back never finishes the
        // activity directly and always opens the menu.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = showExitMenu()
        })
    }

    /**
     * Pauses the core and the trial clock, and releases the touch pad so a held direction does not
     * stay down. Items are dispatched by their label text, so a label must be changed both in the
     * list and in the when. Cancelling the menu resumes play, while every sub-dialog's Back
     * returns to this menu.
     */
    private fun showExitMenu() {
        gameMenuOpen = true
        LibretroBridge.pause()
        pauseTrialTimer()
        findViewById<DirectionPadView>(R.id.dpad_touch_area).release()
        val items = mutableListOf(
            "Продолжить игру",
            "Сохранить игру",
            "Загрузить игру",
            "Управление",
            "Графика"
        )
        items += "Выйти в библиотеку"
        AlertDialog.Builder(this)
            .setTitle("Меню")
            .setItems(items.toTypedArray()) { _, which ->
                when (items[which]) {
                    "Управление" -> showControlSettings()
                    "Продолжить игру" -> resumeGameAfterSettings()
                    "Графика" -> showGraphicsSettings()
                    "Выйти в библиотеку" -> finish()
                    "Сохранить игру" -> showSaveStatesMenu()
                    "Загрузить игру" -> showLoadStatesMenu()
                }
            }
            .setOnCancelListener { resumeGameAfterSettings() }
            .show()
    }

    /**
     * Applies the settings to the live renderer first, then saves them for the current system.
     */
    private fun updateGraphics(settings: GraphicsSettings) {
        emuRenderer.settings = settings
        currentSystem?.let { settings.save(this, it) }
    }

    /**
     * settings is a snapshot taken when the dialog is built; each change copies from that
     * snapshot, and the dialog is rebuilt afterwards so its labels and snapshot are current.
     */
    private fun showGraphicsSettings() {
        val settings = emuRenderer.settings
        val items = arrayOf(
            "Фильтр: ${GraphicsSettings.filters[settings.filter]}",
            "Формат: ${GraphicsSettings.aspects[settings.aspect]}",
            "Целочисленный масштаб (пиксели ROM): ${if (settings.integerScale) "вкл." else "выкл."}",
            "Яркость: ${settings.brightness}%",
            "Контраст: ${settings.contrast}%",
            "Насыщенность: ${settings.saturation}%",
            "Сбросить настройки"
        )
        AlertDialog.Builder(this)
            .setTitle("Графика")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> showGraphicsChoice(
                        "Фильтр",
                        GraphicsSettings.filters,
                        settings.filter
                    ) { updateGraphics(settings.copy(filter = it)) }
                    1 -> showGraphicsChoice(
                        "Формат изображения",
                        GraphicsSettings.aspects,
                        settings.aspect
                    ) { updateGraphics(settings.copy(aspect = it)) }
                    2 -> {
                        updateGraphics(settings.copy(integerScale = !settings.integerScale))
                        showGraphicsSettings()
                    }
                    3, 4, 5 -> {
                        // Saturation offers 0 to 200 in steps of 25 (9 values); brightness and
                        // contrast offer 50 to 150 in steps of 10 (11 values). indexOf returns −1
                        // for a stored value not on this grid, and then no item is preselected.
                        // Example: a brightness of 130 selects index 8.
                        val range = if (which == 5) 0..200 step 25 else 50..150 step 10
                        val values = range.toList()
                        val current = when (which) {
                            3 -> settings.brightness
                            4 -> settings.contrast
                            else -> settings.saturation
                        }
                        showGraphicsChoice(
                            items[which].substringBefore(":"),
                            values.map { "$it%" }.toTypedArray(),
                            values.indexOf(current)
                        ) { selected ->
                            val value = values[selected]
                            updateGraphics(
                                when (which) {
                                    3 -> settings.copy(brightness = value)
                                    4 -> settings.copy(contrast = value)
                                    else -> settings.copy(saturation = value)
                                }
                            )
                        }
                    }
                    6 -> {
                        // Replaces everything with default GraphicsSettings and saves them for
                        // this system, then reopens the menu.
                        updateGraphics(GraphicsSettings())
                        showGraphicsSettings()
                    }
                }
            }
            .setNegativeButton("Назад") { _, _ -> showExitMenu() }
            .setOnCancelListener { showExitMenu() }
            .show()
    }

    /**
     * Every way out of this dialog, whether choosing, Back or cancel, returns to the graphics
     * menu; onSelected runs only when an item is chosen.
     */
    private fun showGraphicsChoice(
        title: String,
        items: Array<String>,
        selected: Int,
        onSelected: (Int) -> Unit
    ) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(items, selected) { dialog, which ->
                onSelected(which)
                dialog.dismiss()
                showGraphicsSettings()
            }
            .setNegativeButton("Назад") { _, _ -> showGraphicsSettings() }
            .setOnCancelListener { showGraphicsSettings() }
            .show()
    }

    /**
     * The save menu can create and delete states; the load menu only lists them and restores one
     * when tapped.
     */
    private fun showSaveStatesMenu() {
        showStatesDialog(allowDelete = true)
    }

    private fun showLoadStatesMenu() {
        showStatesDialog(allowDelete = false)
    }

    /**
     * The dialog variable is declared before the buttons are built, so their click handlers can
     * dismiss it once it is assigned at the end. After any change, the list is refreshed by
     * dismissing the dialog and opening a new one.
     */
    private fun showStatesDialog(allowDelete: Boolean) {
        val system = currentSystem ?: return
        val romPath = currentRomPath ?: return
        val gameTitle = currentGameTitle
        val padding = (16 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, padding / 2)
        }
        var dialog: AlertDialog? = null

        if (allowDelete) {
            Button(this).apply {
                text = "+ Создать сохранение"
                setOnClickListener {
                    // createFile may return null. When saving fails, the created file is deleted,
                    // so the failed save does not appear in the list.
                    val file = SaveStateStore.createFile(this@EmulatorActivity, system, romPath)
                    val saved = file != null && LibretroBridge.saveState(file.absolutePath)
                    if (saved) {
                        Toast.makeText(this@EmulatorActivity,
                            "Сохранение создано", Toast.LENGTH_SHORT).show()
                        dialog?.dismiss()
                        showSaveStatesMenu()
                    } else {
                        file?.delete()
                        Toast.makeText(this@EmulatorActivity,
                            "Не удалось сохранить игру", Toast.LENGTH_LONG).show()
                    }
                }
            }.also(content::addView)
        }

        // States are listed per system and ROM path, so each game sees only its own saves.
        val states = SaveStateStore.list(this, system, romPath)
        if (states.isEmpty()) {
            TextView(this).apply {
                text = if (allowDelete) {
                    "Сохранений пока нет."
                } else {
                    "Нет сохранений для этой игры."
                }
                setPadding(0, padding, 0, padding)
            }.also(content::addView)
        } else {
            // Times are shown as day.month.year hours:minutes in the Russian locale.
            val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru", "RU"))
            for (state in states) {
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, 4, 0, 4)
                }
                // The same two-line label serves as the row text and as the message in the delete
                // confirmation.
                val label = "$gameTitle\n${dateFormat.format(Date(state.createdAt))}"
                if (allowDelete) {
                    row.addView(TextView(this).apply {
                        text = label
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                        setPadding(0, padding / 2, 0, padding / 2)
                    })
                    row.addView(Button(this).apply {
                        text = "🗑"
                        contentDescription = "Удалить сохранение"
                        setOnClickListener {
                            AlertDialog.Builder(this@EmulatorActivity)
                                .setTitle("Удалить сохранение?")
                                .setMessage(label)
                                .setPositiveButton("Удалить") { _, _ ->
                                    if (SaveStateStore.delete(state)) {
                                        dialog?.dismiss()
                                        showSaveStatesMenu()
                                    } else {
                                        Toast.makeText(this@EmulatorActivity,
                                            "Не удалось удалить сохранение",
                                            Toast.LENGTH_LONG).show()
                                    }
                                }
                                .setNegativeButton("Отмена", null)
                                .show()
                        }
                    })
                } else {
                    row.addView(Button(this).apply {
                        text = label
                        isAllCaps = false
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        setOnClickListener {
                            // A successful load closes the list and resumes through
                            // resumeGameAfterSettings, which also rechecks the trial before
                            // running the core.
                            if (LibretroBridge.loadState(state.file.absolutePath)) {
                                Toast.makeText(this@EmulatorActivity,
                                    "Сохранение загружено", Toast.LENGTH_SHORT).show()
                                dialog?.dismiss()
                                resumeGameAfterSettings()
                            } else {
                                Toast.makeText(this@EmulatorActivity,
                                    "Не удалось загрузить сохранение",
                                    Toast.LENGTH_LONG).show()
                            }
                        }
                    })
                }
                content.addView(row)
            }
        }

        // Built after the content exists; Back and cancel both return to the in-game menu.
        dialog = AlertDialog.Builder(this)
            .setTitle((if (allowDelete) "Сохранения: " else "Загрузить: ") + gameTitle)
            .setView(ScrollView(this).apply { addView(content) })
            .setNegativeButton("Назад") { _, _ -> showExitMenu() }
            .setOnCancelListener { showExitMenu() }
            .create()
        dialog.show()
    }

    private fun showGamepadSettings(system: EmuSystem) {
        // The settings panel is shown by GamepadSettingsPanel; this activity only passes itself
        // and the system.
        GamepadSettingsPanel.show(this, system)
    }

    private fun showLegacyGamepadSettings(system: EmuSystem) {
        // Shows the current scheme name. Reset asks for confirmation first, each sub-flow returns
        // to showGamepadSettings, and cancelling this dialog resumes play.
        val schemeName = GamepadMapping.schemeName(this, system)
        AlertDialog.Builder(this)
            .setTitle("Геймпад: ${system.displayName}")
            .setMessage("Текущая схема: $schemeName")
            .setItems(
                arrayOf(
                    "Выбрать готовую схему",
                    "Назначить кнопки вручную",
                    "Сбросить к стандартным"
                )
            ) { _, which ->
                when (which) {
                    0 -> showGamepadPresets(system)
                    1 -> showManualGamepadBindings(system)
                    2 -> AlertDialog.Builder(this)
                        .setTitle("Сбросить настройки?")
                        .setMessage(
                            "Будет восстановлена стандартная раскладка ${system.displayName}."
                        )
                        .setPositiveButton("Сбросить") { _, _ ->
                            GamepadMapping.reset(this, system)
                            Toast.makeText(this, "Стандартная схема восстановлена",
                                Toast.LENGTH_SHORT).show()
                            showGamepadSettings(system)
                        }
                        .setNegativeButton("Отмена") { _, _ ->
                            showGamepadSettings(system)
                        }
                        .show()
                }
            }
            .setOnCancelListener { resumeGameAfterSettings() }
            .show()
    }

    private fun showGamepadPresets(system: EmuSystem) {
        // Applies the chosen preset, shows its title, and returns to the gamepad settings;
        // cancelling also returns there.
        val presets = GamepadMapping.presetsFor(system)
        AlertDialog.Builder(this)
            .setTitle("Готовая схема")
            .setItems(presets.map { it.title }.toTypedArray()) { _, index ->
                GamepadMapping.applyPreset(this, system, presets[index])
                Toast.makeText(this, "Схема: ${presets[index].title}",
                    Toast.LENGTH_SHORT).show()
                showGamepadSettings(system)
            }
            .setOnCancelListener { showGamepadSettings(system) }
            .show()
    }

    private fun showManualGamepadBindings(system: EmuSystem) {
        val actions = GamepadMapping.actionsFor(system)
        // Each row shows an action with its current binding; choosing a row starts capturing a key
        // for that action.
        val labels = actions.map {
            "${it.title}: ${GamepadMapping.bindingLabel(this, system, it)}"
        }
        AlertDialog.Builder(this)
            .setTitle("Ручное назначение")
            .setMessage("Выберите действие, затем нажмите кнопку на геймпаде.")
            .setItems(labels.toTypedArray()) { _, which ->
                captureGamepadButton(system, actions[which])
            }
            .setOnCancelListener { showGamepadSettings(system) }
            .show()
    }

    private fun captureGamepadButton(
        system: EmuSystem,
        action: GamepadMapping.Action
    ) {
        // handled tells a cancel that follows a completed capture or the Cancel button apart from
        // a real dismissal, so the binding list is not reopened twice.
        var handled = false
        val dialog = AlertDialog.Builder(this)
            .setTitle("${action.title}: нажмите кнопку")
            .setMessage("Нажмите нужную кнопку или направление на геймпаде.")
            .setNegativeButton("Отмена") { _, _ ->
                handled = true
                showManualGamepadBindings(system)
            }
            .create()
        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) {
                return@setOnKeyListener true
            }
            // Returning false for Back lets the dialog cancel normally, and the cancel listener
            // then reopens the binding list.
            if (keyCode == KeyEvent.KEYCODE_BACK) return@setOnKeyListener false
            val device = event.device ?: return@setOnKeyListener true
            // Keys with no device, from a virtual device, or with an unknown code are ignored, so
            // the dialog keeps waiting for a physical key.
            if (device.isVirtual || keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                return@setOnKeyListener true
            }
            handled = true
            // The key is saved for the action, and the dialog closes before the binding list
            // reopens with the new label.
            GamepadMapping.assign(this, system, action, keyCode)
            dialog.dismiss()
            Toast.makeText(
                this,
                "${action.title}: ${GamepadMapping.keyName(keyCode)}",
                Toast.LENGTH_SHORT
            ).show()
            showManualGamepadBindings(system)
            true
        }
        dialog.setOnCancelListener {
            if (!handled) showManualGamepadBindings(system)
        }
        dialog.show()
    }

    /**
     * Does nothing before the game has loaded or while the activity is finishing. The trial is
     * rechecked so leaving a menu cannot resume play past the limit. gameMenuOpen is cleared
     * before resumeTrialTimer runs, because that method returns early while a menu is open.
     */
    private fun resumeGameAfterSettings() {
        if (emulatorReady && !isFinishing) {
            if (!TrialManager.canStartGame(this)) {
                trialExpired = true
                LibretroBridge.pause()
                showTrialCompleteDialog()
                return
            }
            gameMenuOpen = false
            LibretroBridge.resume()
            resumeTrialTimer()
        }
    }

    private fun resumeTrialTimer() {
        // Full access skips the clock entirely. Otherwise a session is started and one tick is
        // scheduled at the lesser of one second and the remaining time; for example, 400 ms
        // remaining schedules the tick at 400 ms. Removing pending callbacks first keeps at most
        // one tick queued.
        if (!emulatorReady || trialExpired || gameMenuOpen) return
        if (EntitlementManager.hasFullAccess(this)) return
        if (!TrialManager.canStartGame(this)) {
            trialExpired = true
            LibretroBridge.pause()
            showTrialCompleteDialog()
            return
        }
        TrialManager.startSession(this)
        trialHandler.removeCallbacks(trialExpiry)
        trialHandler.postDelayed(trialExpiry, minOf(1_000L, TrialManager.remainingMillis(this)))
    }

    private fun pauseTrialTimer() {
        // Cancels the pending tick before closing the session, so a tick cannot run after the
        // pause. Called on pause, when the menu opens, and on destroy.
        trialHandler.removeCallbacks(trialExpiry)
        TrialManager.stopSession(this)
    }

    private fun showTrialCompleteDialog() {
        if (isFinishing) return
        // The dialog is not cancelable, so the player must buy, activate a key, or go back to the
        // library.
        AlertDialog.Builder(this)
            .setTitle("Пробная версия завершена")
            .setMessage("Демо доступно 10 минут. Полная версия откроет все игры навсегда.")
            .setPositiveButton("Купить за 99 ₽") { _, _ -> showPurchaseNotice() }
            .setNeutralButton("Активировать ключ") { _, _ -> activateLicense() }
            .setNegativeButton("В библиотеку") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    private fun showPurchaseNotice() {
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle("Полная версия")
            .setMessage(
                "Оплата проходит через ЮKassa. После оплаты доступ будет открыт " +
                    "на этом устройстве."
            )
            .setNeutralButton("Активировать ключ") { _, _ -> activateLicense() }
            .setPositiveButton("Перейти к оплате") { _, _ -> startPurchase() }
            .setNegativeButton("В библиотеку") { _, _ -> finish() }
            .show()
    }

    private fun startPurchase() = YooKassaLicenseFlow.startSdk(this)

    /**
     * A successful activation finishes the activity; a failure only shows the returned message in
     * a Toast.
     */
    private fun activateLicense() {
        YooKassaLicenseFlow.activate(this, object : YooKassaLicenseFlow.Callback {
            override fun success() = finish()
            override fun failure(message: String) {
                Toast.makeText(this@EmulatorActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    @Deprecated("Legacy result used by YooKassa SDK")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for the YooKassaLicenseFlow payment request are handled here. A successful
        // result finishes the activity, and any other result reopens the trial dialog.
        if (!YooKassaLicenseFlow.isMobileSdkRequest(requestCode)) return
        if (resultCode == RESULT_OK) {
            finish()
        } else {
            showTrialCompleteDialog()
        }
    }

    override fun onDestroy() {
        // The trial session is closed and the core is shut down before the base class is
        // destroyed.
        pauseTrialTimer()
        LibretroBridge.shutdown()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra keys: the ROM path and system are required, and the system must be an
         * EmuSystem constant name; the title and save-state path are optional.
         */
        const val EXTRA_ROM_PATH = "extra_rom_path"
        const val EXTRA_SYSTEM = "extra_system"
        const val EXTRA_GAME_TITLE = "extra_game_title"
        const val EXTRA_SAVE_STATE_PATH = "extra_save_state_path"

        /**
         * 15 is 1|2|4|8, the four direction bits that handleGamepadMotion sets.
         */
        private const val DPAD_BITS = 15

        /**
         * Sets the size of the per-player arrays and the slot range; devices beyond four players
         * share slot 3.
         */
        private const val MAX_GAMEPAD_PLAYERS = 4
        /**
         * An axis must reach ±0.5 after flat-zone zeroing to count as a direction.
         */
        private const val AXIS_THRESHOLD = 0.5f
    }
}
