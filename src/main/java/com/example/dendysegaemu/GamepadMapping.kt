/*
 * Stores per-system gamepad bindings in shared preferences and turns a pressed key code into an
 * emulator button flag. A custom binding is saved under the system name plus the flag, and a
 * scheme title (a preset title or "Своя") is saved beside it. Any action without a stored key
 * falls back to a fixed default table. The lookup, label, assign and preset paths first run a
 * one-time per-system cleanup that drops stored L and R bindings.
 */
package com.example.dendysegaemu

import android.content.Context
import android.content.SharedPreferences
import android.view.KeyEvent

internal object GamepadMapping {
    private const val PREFS = "gamepad_mapping"
    private const val SHOULDER_DEFAULTS_MIGRATION = "shoulder_defaults_disabled_v1"
    /**
     * Marks an unbound action and is the getInt fallback when a key is absent.
     */
    private const val NO_KEY = -1

    data class Action(val flag: Int, val title: String)

    enum class Preset(val title: String) {
        STANDARD("Стандартная"),
        SWAP_A_B("Поменять A и B"),
        SWAP_FACE_BUTTONS("Поменять A/B и X/Y"),
        PS4_OPTIONS_SELECT("PS4: Options — Select")
    }

    /**
     * Returns the same ten actions whatever the system; the system argument is not read.
     */
    fun actionsFor(system: EmuSystem): List<Action> = listOf(
        Action(LibretroBridge.BUTTON_UP, "Вверх"),
        Action(LibretroBridge.BUTTON_DOWN, "Вниз"),
        Action(LibretroBridge.BUTTON_LEFT, "Влево"),
        Action(LibretroBridge.BUTTON_RIGHT, "Вправо"),
        Action(LibretroBridge.BUTTON_A, "A"),
        Action(LibretroBridge.BUTTON_B, "B"),
        Action(LibretroBridge.BUTTON_L, "L"),
        Action(LibretroBridge.BUTTON_R, "R"),
        Action(LibretroBridge.BUTTON_START, "Start"),
        Action(LibretroBridge.BUTTON_SELECT, "Select")
    )

    /**
     * SWAP_FACE_BUTTONS is not offered here, but applyPreset would handle it through its else
     * branch, the same way as SWAP_A_B.
     */
    fun presetsFor(system: EmuSystem): List<Preset> =
        listOf(
            Preset.STANDARD,
            Preset.SWAP_A_B,
            Preset.PS4_OPTIONS_SELECT
        )

    // A default binding is ignored once its action has been bound to another key
    fun actionFor(context: Context, system: EmuSystem, keyCode: Int): Int? {
        clearLegacyShoulderDefaults(context, system)
        // Builds (flag, keyCode) pairs for actions with a stored key other than NO_KEY, so a
        // stored key is checked before the default table.
        val specified = actionsFor(system).mapNotNull { action ->
            val key = keyFor(system, action.flag)
            val value = prefs(context).takeIf { it.contains(key) }?.getInt(key, NO_KEY) ?: return@mapNotNull null
            if (value == NO_KEY) null else action.flag to value
        }
        // If two actions share a stored key, the first one in actionsFor order wins.
        specified.firstOrNull { it.second == keyCode }?.let { return it.first }
        val defaultAction = defaultActionFor(system, keyCode) ?: return null
        // Example: with A stored as BUTTON_X, pressing X returns A on the line above, while
        // BUTTON_B, whose default is A, reaches here and yields null.
        return if (specified.any { it.first == defaultAction }) null else defaultAction
    }

    fun bindingLabel(context: Context, system: EmuSystem, action: Action): String {
        clearLegacyShoulderDefaults(context, system)
        val key = prefs(context).getInt(keyFor(system, action.flag), NO_KEY)
        return if (key != NO_KEY) keyName(key) else "по умолчанию: ${defaultLabel(action.flag, system)}"
    }

    fun hasCustomBindings(context: Context, system: EmuSystem): Boolean {
        clearLegacyShoulderDefaults(context, system)
        return actionsFor(system).any { prefs(context).contains(keyFor(system, it.flag)) }
    }

    /**
     * A stored scheme title wins; without one, any custom key gives "Своя", otherwise the standard
     * title.
     */
    fun schemeName(context: Context, system: EmuSystem): String =
        prefs(context).getString(presetKey(system), null)
            ?: if (hasCustomBindings(context, system)) "Своя" else Preset.STANDARD.title

    fun isPreset(context: Context, system: EmuSystem, preset: Preset): Boolean =
        prefs(context).getString(presetKey(system), null) == preset.title

    fun assign(context: Context, system: EmuSystem, action: Action, keyCode: Int) {
        clearLegacyShoulderDefaults(context, system)
        val editor = prefs(context).edit()
        // Unbinds every other action that held this key, so after assign no other stored action
        // shares it; the removals and the new binding go out in one apply.
        actionsFor(system).filter { it.flag != action.flag && prefs(context).getInt(keyFor(system, it.flag), NO_KEY) == keyCode }
            .forEach { editor.remove(keyFor(system, it.flag)) }
        // Marks the scheme as custom even if a preset was applied before.
        editor.putInt(keyFor(system, action.flag), keyCode).putString(presetKey(system), "Своя").apply()
    }

    fun applyPreset(context: Context, system: EmuSystem, preset: Preset) {
        clearLegacyShoulderDefaults(context, system)
        // Clears every binding and the scheme title first, so STANDARD leaves nothing stored and
        // schemeName falls back to the standard title.
        reset(context, system)
        if (preset == Preset.STANDARD) return
        val actions = actionsFor(system).associateBy { it.flag }
        val editor = prefs(context).edit().putString(presetKey(system), preset.title)
        // The PS4 preset puts Start on MODE and Select on START; every other non-standard preset
        // takes the else branch.
        if (preset == Preset.PS4_OPTIONS_SELECT) {
            setPresetBinding(actions, editor, system, LibretroBridge.BUTTON_START, KeyEvent.KEYCODE_BUTTON_MODE)
            setPresetBinding(actions, editor, system, LibretroBridge.BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START)
        } else {
            // Binding the B flag to BUTTON_B and the A flag to BUTTON_A swaps the crosswise
            // defaults, while L and R are stored on the X and Y keys their defaults already use.
            setPresetBinding(actions, editor, system, LibretroBridge.BUTTON_B, KeyEvent.KEYCODE_BUTTON_B)
            setPresetBinding(actions, editor, system, LibretroBridge.BUTTON_A, KeyEvent.KEYCODE_BUTTON_A)
            setPresetBinding(actions, editor, system, LibretroBridge.BUTTON_L, KeyEvent.KEYCODE_BUTTON_X)
            setPresetBinding(actions, editor, system, LibretroBridge.BUTTON_R, KeyEvent.KEYCODE_BUTTON_Y)
        }
        editor.apply()
    }

    private fun setPresetBinding(
        actions: Map<Int, Action>,
        editor: SharedPreferences.Editor,
        system: EmuSystem,
        flag: Int,
        keyCode: Int
    ) {
        // Skips flags that actionsFor lacks, so a preset writes nothing for a missing action.
        if (actions[flag] != null) editor.putInt(keyFor(system, flag), keyCode)
    }

    fun reset(context: Context, system: EmuSystem) {
        val editor = prefs(context).edit()
        // Leaves the migration flag alone, so a reset does not rerun the L/R cleanup.
        actionsFor(system).forEach { editor.remove(keyFor(system, it.flag)) }
        editor.remove(presetKey(system)).apply()
    }

    fun keyName(keyCode: Int): String =
        KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_").replace("BUTTON_", "").replace("DPAD_", "D-pad ").replace('_', ' ')

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Keys take the form "<system name>_<flag>", so each system keeps a separate set of bindings.
     */
    private fun keyFor(system: EmuSystem, flag: Int) = "${system.name}_$flag"
    private fun presetKey(system: EmuSystem) = "${system.name}_preset"

    private fun defaultActionFor(system: EmuSystem, keyCode: Int): Int? = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> LibretroBridge.BUTTON_UP
        KeyEvent.KEYCODE_DPAD_DOWN -> LibretroBridge.BUTTON_DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> LibretroBridge.BUTTON_LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> LibretroBridge.BUTTON_RIGHT
        // Android face buttons map crosswise: key A drives the emulator B flag, and key B drives
        // A.
        KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_1 -> LibretroBridge.BUTTON_B
        KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_2 -> LibretroBridge.BUTTON_A
        KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_3 -> LibretroBridge.BUTTON_L
        KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_4 -> LibretroBridge.BUTTON_R
        // L1 and R1 have no default, so they act only when bound.
        KeyEvent.KEYCODE_BUTTON_L1 -> null
        KeyEvent.KEYCODE_BUTTON_R1 -> null
        KeyEvent.KEYCODE_BUTTON_START -> LibretroBridge.BUTTON_START
        KeyEvent.KEYCODE_BUTTON_SELECT -> LibretroBridge.BUTTON_SELECT
        else -> null
    }

    // Стандартный мэппинг: X/Y — это L/R.
    private fun defaultLabel(flag: Int, system: EmuSystem): String = when (flag) {
        LibretroBridge.BUTTON_UP -> "D-pad вверх"
        LibretroBridge.BUTTON_DOWN -> "D-pad вниз"
        LibretroBridge.BUTTON_LEFT -> "D-pad влево"
        LibretroBridge.BUTTON_RIGHT -> "D-pad вправо"
        LibretroBridge.BUTTON_A -> "B / 2"
        LibretroBridge.BUTTON_B -> "A / 1"
        LibretroBridge.BUTTON_X, LibretroBridge.BUTTON_L -> "X / 3"
        LibretroBridge.BUTTON_Y, LibretroBridge.BUTTON_R -> "Y / 4"
        LibretroBridge.BUTTON_START -> "START"
        LibretroBridge.BUTTON_SELECT -> "SELECT"
        else -> "по умолчанию"
    }

    private fun clearLegacyShoulderDefaults(context: Context, system: EmuSystem) {
        val prefs = prefs(context)
        val migrationKey = "${system.name}_$SHOULDER_DEFAULTS_MIGRATION"
        // Runs once per system; after that the flag stays set, so L and R bindings made later with
        // assign are kept.
        if (prefs.getBoolean(migrationKey, false)) return
        // apply updates the in-memory preferences at once, so the caller's reads that follow
        // already see L and R removed.
        prefs.edit()
            .remove(keyFor(system, LibretroBridge.BUTTON_L))
            .remove(keyFor(system, LibretroBridge.BUTTON_R))
            .putBoolean(migrationKey, true)
            .apply()
    }
}
