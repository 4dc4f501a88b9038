/*
 * Play from the detail screen and emulation with the real mGBA core: touch and gamepad input, the
 * in-game menu and the trial clock. The test ROM keeps its raw joypad reads in WRAM (0xC001 d-pad,
 * 0xC002 buttons: 0xEF, 0xDF idle, a pressed line reads 0) and counts held passes at 0xC000; frames
 * run in real time, so tests poll those bytes for at most 3 s.
 */
package com.example.dendysegaemu

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmulatorTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog()
    private val touchPrefs get() = app.getSharedPreferences("touch_controls", 0)
    private var session: ActivityController<EmulatorActivity>? = null

    @Before fun closeOpenTrialSession() = TrialManager.stopSession(app)

    @After fun close() {
        session?.pause()?.stop()?.destroy()
        session = null
    }

    @Test
    fun playStartsEmulatorOrAsksForMissingRomFileUntilOneIsRead() {
        val play = play(detail())
        assertEquals(EmulatorActivity::class.java.name, play.component!!.className)
        assertTrue(File(play.getStringExtra(EmulatorActivity.EXTRA_ROM_PATH)!!).isFile)
        assertEquals("GAME_BOY_COLOR", play.getStringExtra(EmulatorActivity.EXTRA_SYSTEM))
        assertEquals("Pixel Quest", play.getStringExtra(EmulatorActivity.EXTRA_GAME_TITLE))
        assertFalse(play.hasExtra(EmulatorActivity.EXTRA_SAVE_STATE_PATH))

        // An imported game whose cached ROM was deleted: Play asks for the file, again after an
        // empty pick, and a readable pick starts it.
        val uri = Uri.parse("content://emulator.test/Lost.gb")
        val empty = Uri.parse("content://emulator.test/Empty.gb")
        ShadowContentResolver.registerProviderInternal("emulator.test", NameProvider())
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { TestRoms.gameBoy().inputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(empty) { ByteArray(0).inputStream() }
        assertEquals(1, ImportedGameLibrary.importFromUris(app, listOf(uri)).imported)
        val lost = GameCatalog.games(app).single { it.title == "Lost" }
        assertTrue(File(RomLocator.resolve(app, lost)!!).delete())
        val detail = detail("Lost")
        for (pick in listOf(empty, uri)) {
            detail.findViewById<View>(R.id.btn_play).performClick()
            assertEquals("Нужен файл игры", shadowOf(dialog).title)
            assertEquals(null, shadowOf(detail).nextStartedActivity)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            looper.idle()
            val picker = shadowOf(detail).nextStartedActivity
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            shadowOf(detail).receiveResult(picker, Activity.RESULT_OK, Intent().setData(pick))
        }
        assertEquals("Не удалось прочитать файл ROM", ShadowToast.getTextOfLatestToast())
        val started = shadowOf(detail).nextStartedActivity
        assertEquals("GAME_BOY", started.getStringExtra(EmulatorActivity.EXTRA_SYSTEM))
        assertTrue(File(started.getStringExtra(EmulatorActivity.EXTRA_ROM_PATH)!!).isFile)
    }

    @Test
    fun gameRunsTouchControlsReachCoreAndLayoutsCycle() {
        val emu = start()
        awaitWram(BTN, 0xDF) // frames run
        assertEquals(160 to 144, LibretroBridge.getFrameWidth() to LibretroBridge.getFrameHeight())
        assertEquals(0xEF, wram(PAD))

        val a = emu.findViewById<View>(R.id.btn_a)
        touch(a, MotionEvent.ACTION_DOWN)
        awaitWram(BTN, 0xDE)
        touch(a, MotionEvent.ACTION_UP)
        awaitWram(BTN, 0xDF)
        val pad = emu.findViewById<View>(R.id.dpad_touch_area)
        touch(pad, MotionEvent.ACTION_DOWN, pad.width.toFloat(), pad.height / 2f)
        awaitWram(PAD, 0xEE) // right

        val root = emu.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val game = emu.findViewById<View>(R.id.gl_container)
        for ((title, width) in listOf("Без наложения" to (root.width * 0.58f).toInt(),
                "Частичное наложение" to (root.width * 0.82f).toInt(), "Полный экран" to ViewGroup.LayoutParams.MATCH_PARENT)) {
            emu.findViewById<View>(R.id.btn_display_mode).performClick()
            looper.idle()
            assertEquals(title, ShadowToast.getTextOfLatestToast())
            assertEquals(width, game.layoutParams.width)
        }
    }

    @Test
    fun gamepadKeysReachPlayerOneUnlessPlayersAreSeparate() {
        val emu = start()
        key(emu, 6, KeyEvent.KEYCODE_BUTTON_A, true) // default mapping: the B flag 0x20
        awaitWram(BTN, 0xDD)
        assertEquals(View.GONE, emu.findViewById<View>(R.id.controls_container).visibility)
        key(emu, 6, KeyEvent.KEYCODE_BUTTON_A, false)
        awaitWram(BTN, 0xDF)

        key(emu, 6, KeyEvent.KEYCODE_BACK, true)
        key(emu, 6, KeyEvent.KEYCODE_BACK, false)
        looper.idle()
        pick("Управление", "Порты геймпадов", "Раздельные игроки")
        assertFalse(touchPrefs.getBoolean("gamepads_first_port", true))
        assertEquals("Порты геймпадов: Раздельные игроки", shadowOf(dialog).items[1])
        dialog.cancel()
        looper.idle()
        pick("Продолжить игру")

        key(emu, 5, KeyEvent.KEYCODE_DPAD_RIGHT, true) // first pad to speak takes player 1
        awaitWram(PAD, 0xEE)
        key(emu, 6, KeyEvent.KEYCODE_BUTTON_A, true) // player 2: only its Start is mirrored to player 1
        key(emu, 6, KeyEvent.KEYCODE_BUTTON_START, true)
        key(emu, 5, KeyEvent.KEYCODE_BUTTON_B, true)
        awaitWram(BTN, 0xD6) // A and Start, without player 2's B (0xD4)
    }

    @Test
    fun ps4PresetTurnsPadStartIntoSelectAndModeIntoStart() {
        val emu = start()
        key(emu, 6, KeyEvent.KEYCODE_BUTTON_START, true) // standard mapping: Start
        awaitWram(BTN, 0xD7)
        key(emu, 6, KeyEvent.KEYCODE_BUTTON_START, false)
        menu(emu)
        pick("Управление", "Настройка геймпада")
        val panel = ShadowDialog.getLatestDialog()
        click("PS4: Options — Select", panel.window!!.decorView)
        panel.dismiss()
        key(emu, 6, KeyEvent.KEYCODE_BACK, true) // the menu is still reached with Back
        key(emu, 6, KeyEvent.KEYCODE_BACK, false)
        looper.idle()
        pick("Продолжить игру")

        key(emu, 6, KeyEvent.KEYCODE_BUTTON_START, true)
        awaitWram(BTN, 0xDB) // Select
        key(emu, 6, KeyEvent.KEYCODE_BUTTON_MODE, true)
        awaitWram(BTN, 0xD3) // and Start
    }

    @Test
    fun saveStatesAreCreatedLoadedResumedAndDeleted() {
        val play = play(detail())
        val rom = play.getStringExtra(EmulatorActivity.EXTRA_ROM_PATH)!!
        val emu = start(play)
        val boot = wram(COUNT)
        val saved = bump(emu)
        assertNotEquals(boot, saved)
        menu(emu)
        pick("Сохранить игру")
        click("+ Создать сохранение")
        assertEquals("Сохранение создано", ShadowToast.getTextOfLatestToast())
        val state = SaveStateStore.list(app, EmuSystem.GAME_BOY_COLOR, rom).single().file
        assertEquals(saved, wram(COUNT, state))
        dialog.cancel()
        looper.idle()
        pick("Продолжить игру")

        bump(emu)
        menu(emu)
        pick("Загрузить игру")
        click("Pixel Quest\n")
        assertEquals("Сохранение загружено", ShadowToast.getTextOfLatestToast())
        assertEquals(saved, wram(COUNT))
        close()

        val resumed = detail()
        val row = resumed.findViewById<ViewGroup>(R.id.detail_saves_container).getChildAt(0) as Button
        assertTrue(row.text.startsWith("Продолжить: "))
        row.performClick()
        val resume = shadowOf(resumed).nextStartedActivity
        assertEquals(state.path, resume.getStringExtra(EmulatorActivity.EXTRA_SAVE_STATE_PATH))
        val again = start(resume)
        assertNotEquals("Не удалось загрузить выбранное сохранение", ShadowToast.getTextOfLatestToast())
        assertEquals(saved, wram(COUNT))

        menu(again)
        pick("Сохранить игру")
        click("🗑")
        assertEquals("Удалить сохранение?", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        assertTrue(SaveStateStore.list(app, EmuSystem.GAME_BOY_COLOR, rom).isEmpty())
        assertFalse(state.exists())
    }

    @Test
    fun filterChoiceIsSavedPerSystemAndUsedByTheRenderer() {
        val play = play(detail())
        menu(start(play))
        pick("Графика", "Фильтр", "Scale2x")
        assertEquals("Фильтр: Scale2x", shadowOf(dialog).items[0]) // rebuilt from the live renderer
        assertEquals(2, GraphicsSettings.load(app, EmuSystem.GAME_BOY_COLOR).filter)
        assertEquals(GraphicsSettings().filter, GraphicsSettings.load(app, EmuSystem.GAME_BOY).filter)

        menu(start(play)) // a new session's renderer starts with the saved choice
        pick("Графика")
        assertEquals("Фильтр: Scale2x", shadowOf(dialog).items[0])
    }

    @Test
    fun dotStickIsSavedAndMeasuresFromTheTouchPoint() {
        val emu = start()
        menu(emu)
        pick("Управление", "Сенсорные направления", "Стик-точка")
        assertTrue(touchPrefs.getBoolean("dot_stick", false))
        val pad = emu.findViewById<DirectionPadView>(R.id.dpad_touch_area)
        assertTrue(pad.dotMode)
        assertEquals(View.GONE, emu.findViewById<View>(R.id.dpad_cross_image).visibility)
        dialog.cancel()
        looper.idle()
        pick("Продолжить игру")

        // Landing on the right edge sets the origin; sliding back past centre (where the cross
        // would read nothing) is left.
        touch(pad, MotionEvent.ACTION_DOWN, pad.width.toFloat(), pad.height / 2f)
        touch(pad, MotionEvent.ACTION_MOVE, pad.width * 0.6f, pad.height / 2f)
        awaitWram(PAD, 0xED)
    }

    @Test
    fun trialEndsPlayAfterTenMinutesNotCountingMenuTime() {
        val play = play(detail())
        val emu = start(play)
        repeat(4) { looper.idleFor(Duration.ofMinutes(1)) }
        menu(emu)
        val left = TrialManager.remainingMillis(app)
        assertTrue(left <= Duration.ofMinutes(6).toMillis())
        looper.idleFor(Duration.ofMinutes(30))
        assertEquals(left, TrialManager.remainingMillis(app))
        dialog.cancel() // leaving the menu resumes play and the clock
        looper.idle()
        repeat(6) { looper.idleFor(Duration.ofMinutes(1)) }
        assertEquals("Пробная версия завершена", shadowOf(dialog).title)
        assertFalse(TrialManager.canStartGame(app))
        touch(emu.findViewById(R.id.btn_a), MotionEvent.ACTION_DOWN)
        Thread.sleep(300)
        assertEquals(0xDF, wram(BTN)) // paused: no frame read the press

        start(play) // a new session refuses before loading the core
        assertEquals("Пробная версия завершена", shadowOf(dialog).title)
        assertEquals(0, LibretroBridge.getFrameWidth())
    }

    private fun detail(title: String = "Pixel Quest"): GameDetailActivity {
        val id = GameCatalog.games(app).first { it.title == title }.id
        val intent = Intent(app, GameDetailActivity::class.java).putExtra(GameDetailActivity.EXTRA_GAME_ID, id)
        return Robolectric.buildActivity(GameDetailActivity::class.java, intent).setup().get()
    }

    private fun play(detail: GameDetailActivity): Intent {
        detail.findViewById<View>(R.id.btn_play).performClick()
        return shadowOf(detail).nextStartedActivity
    }

    private fun start(intent: Intent = play(detail())): EmulatorActivity {
        close()
        return Robolectric.buildActivity(EmulatorActivity::class.java, intent).setup().also { session = it }.get()
    }

    private fun menu(emu: EmulatorActivity) {
        emu.findViewById<View>(R.id.btn_exit).performClick()
        looper.idle()
        assertEquals("Меню", shadowOf(dialog).title)
    }

    /** Picks, in the latest dialog each time, the item starting with each label. */
    private fun pick(vararg labels: String) = labels.forEach { label ->
        val items = shadowOf(dialog).items.map(CharSequence::toString)
        val index = items.indexOfFirst { it.startsWith(label) }
        assertTrue("$label in $items", index >= 0)
        shadowOf(dialog).clickOnItem(index)
        looper.idle()
    }

    /** Clicks the button starting with [label] in [root], by default the latest dialog's own view. */
    private fun click(label: String, root: View = shadowOf(dialog).view) {
        fun View.find(): View? = if (this is TextView && text.startsWith(label)) this
            else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }
        root.find()!!.performClick()
        looper.idle()
    }

    private fun touch(view: View, action: Int, x: Float = 1f, y: Float = 1f) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** A key from physical gamepad [device] (a non-virtual InputDevice with the gamepad source). */
    private fun key(emu: EmulatorActivity, device: Int, code: Int, down: Boolean) {
        val event = KeyEvent(0, 0, if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, code, 0, 0, device, 0, 0,
            InputDevice.SOURCE_GAMEPAD)
        shadowOf(event).setDevice(InputDevice.Builder().setId(device).setName("Pad $device")
            .setSources(InputDevice.SOURCE_GAMEPAD).build())
        emu.dispatchKeyEvent(event)
    }

    /** Taps A until the held passes leave the counter at another value, and returns it. */
    private fun bump(emu: EmulatorActivity): Int {
        val before = wram(COUNT)
        do {
            touch(emu.findViewById(R.id.btn_a), MotionEvent.ACTION_DOWN)
            Thread.sleep(50)
            touch(emu.findViewById(R.id.btn_a), MotionEvent.ACTION_UP)
            awaitWram(BTN, 0xDF)
        } while (wram(COUNT) == before)
        return wram(COUNT)
    }

    /**
     * Reads a WRAM byte from [state], or from a state saved now. mGBA's serialized GB state keeps
     * WRAM from offset 0x4400 (found by saving with and without A held and locating 0xC000-0xC002).
     */
    private fun wram(address: Int, state: File? = null): Int {
        val file = state ?: File(app.cacheDir, "probe.state").also { assertTrue(LibretroBridge.saveState(it.path)) }
        return file.readBytes()[0x4400 + address - 0xC000].toInt() and 0xFF
    }

    private fun awaitWram(address: Int, value: Int) {
        val end = System.currentTimeMillis() + 3_000
        while (wram(address) != value && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("WRAM %04X".format(address), value, wram(address))
    }

    private companion object {
        const val COUNT = 0xC000
        const val PAD = 0xC001
        const val BTN = 0xC002
    }
}
