/*
 * Builds a scrollable dialog where the player remaps physical gamepad keys to emulator actions for
 * one system, using the bindings, presets and labels kept by GamepadMapping. show creates the
 * dialog and a local redraw that clears and rebuilds all content from GamepadMapping's current
 * state. Preset, reset and capture paths each end by calling redraw, so every label shows the new
 * binding. capture opens a second AlertDialog that waits for one physical key and stores it
 * through GamepadMapping.assign. All sizes go through dp, so layouts scale with screen density.
 */
package com.example.dendysegaemu

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Holds no state of its own; each show call keeps its state in its own views and closures.
 */
object GamepadSettingsPanel {
    fun show(activity: AppCompatActivity, initialSystem: EmuSystem) {
        val dialog = Dialog(activity)
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.rgb(32, 32, 38))
        root.setPadding(dp(activity, 20), dp(activity, 16), dp(activity, 20), dp(activity, 16))

        val body = ScrollView(activity)
        body.addView(root)
        dialog.setContentView(body)
        // Only the first key-down of a press is handled, so a held button does not fire again.
        // Gamepad A clicks whichever view has focus, so the panel works without touch, and Back
        // closes it.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BUTTON_A -> {
                        dialog.currentFocus?.performClick(); true
                    }
                    KeyEvent.KEYCODE_BACK -> { dialog.dismiss(); true }
                    else -> false
                }
            } else false
        }
        // Clearing root on dismiss drops the buttons and the click lambdas they hold.
        dialog.setOnDismissListener { root.removeAllViews() }
        // Local so that the preset, reset and capture callbacks can call it again through their
        // closures. It always starts from an empty root, so repeated calls never stack duplicate
        // views.
        fun redraw(system: EmuSystem) {
            root.removeAllViews()
            root.addView(title(activity, "🎮 Геймпад: ${system.displayName}", 22f))
            root.addView(title(activity, "Схема: ${GamepadMapping.schemeName(activity, system)}", 15f))
            root.addView(title(activity, "Выберите кнопку на схеме, затем нажмите физическую кнопку геймпада.", 13f))

            root.addView(title(activity, "Готовые схемы", 17f))
            val presets = LinearLayout(activity); presets.gravity = Gravity.CENTER_HORIZONTAL
            GamepadMapping.presetsFor(system).forEach { preset ->
                val button = controlButton(activity, preset.title, 14f) {
                    GamepadMapping.applyPreset(activity, system, preset)
                    Toast.makeText(activity, "Схема: ${preset.title}", Toast.LENGTH_SHORT).show()
                    redraw(system)
                }
                // Zero width with weight 1 splits the row evenly, so three presets each take a
                // third of the row minus 3dp margins on both sides.
                presets.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(dp(activity, 3), dp(activity, 3), dp(activity, 3), dp(activity, 3)) })
            }
            root.addView(presets)

            val actions = GamepadMapping.actionsFor(system)
            // Actions are keyed by title, and the diagram looks them up by those exact strings.
            // redraw(system) is passed as the refresh callback, so a finished capture rebuilds the
            // whole panel.
            root.addView(controllerDiagram(activity, actions.associateBy { it.title }, system) { redraw(system) })
            root.addView(controlButton(activity, "Сбросить к стандартной", 14f) {
                GamepadMapping.reset(activity, system)
                Toast.makeText(activity, "Стандартная схема восстановлена", Toast.LENGTH_SHORT).show()
                redraw(system)
            })
            root.addView(title(activity, "B — закрыть", 13f))
        }

        redraw(initialSystem)
        dialog.show()
        // The window is 94% of the screen width, truncated to whole pixels; for example, 1080 px
        // gives 1015. Height follows the content, and the ScrollView handles any overflow.
        dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * .94f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun controllerDiagram(activity: AppCompatActivity, actions: Map<String, GamepadMapping.Action>, system: EmuSystem, refresh: () -> Unit): RelativeLayout {
        val stage = RelativeLayout(activity)
        // The fixed 410dp height fixes the frame that the top margins in place below are measured
        // against.
        stage.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 410))

        val art = ImageView(activity)
        art.setImageResource(R.drawable.gamepad_mapping_controller)
        art.scaleType = ImageView.ScaleType.FIT_CENTER
        art.contentDescription = "Схема геймпада"
        // The 470dp-wide art is centred, and the buttons are laid over it by margins rather than
        // anchored to it.
        stage.addView(art, RelativeLayout.LayoutParams(dp(activity, 470), ViewGroup.LayoutParams.MATCH_PARENT).apply { addRule(RelativeLayout.CENTER_HORIZONTAL) })

        // Label for the menu button in the top corner of the diagram.
        stage.addView(TextView(activity).apply {
            text = "Share\nMODE / Меню"; textSize = 11f; gravity = Gravity.CENTER; setTextColor(Color.CYAN); alpha = .86f
        }, RelativeLayout.LayoutParams(dp(activity, 145), dp(activity, 44)).apply {
            addRule(RelativeLayout.ALIGN_PARENT_START); leftMargin = dp(activity,8); topMargin = dp(activity,18)
        })

        // An action missing from the map returns silently, so a system without, say, L or R just
        // shows no button there. left anchors the button to the start edge, right anchors it to
        // the end edge, and centered centres it horizontally.
        fun place(action: String, left: Int? = null, right: Int? = null, top: Int, centered: Boolean = false, label: String = action) {
            val item = actions[action] ?: return
            val button = controlButton(activity, "$label\n${GamepadMapping.bindingLabel(activity, system, item)}", 10f) { capture(activity, system, item, refresh) }
            button.alpha = .88f
            // A focused button grows by 16% and goes fully opaque over 140 ms, which marks the
            // gamepad focus on the busy diagram.
            button.setOnFocusChangeListener { v, focused -> v.animate().scaleX(if (focused) 1.16f else 1f).scaleY(if (focused) 1.16f else 1f).alpha(if (focused) 1f else .88f).setDuration(140).start() }
            val lp = RelativeLayout.LayoutParams(dp(activity,190), dp(activity,48))
            if (centered) lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
            left?.let { lp.leftMargin = dp(activity, it); lp.addRule(RelativeLayout.ALIGN_PARENT_START) }
            right?.let { lp.rightMargin = dp(activity, it); lp.addRule(RelativeLayout.ALIGN_PARENT_END) }
            lp.topMargin = dp(activity, top)
            stage.addView(button, lp)
        }
        // The D-pad column sits 60dp apart (tops 82, 142, 202, 262), and with 48dp-tall buttons
        // that leaves 12dp gaps.
        place("Вверх", 8, top = 82, label = "D-pad ↑")
        place("Влево", 8, top = 142, label = "D-pad ←")
        place("Вниз", 8, top = 202, label = "D-pad ↓")
        place("Вправо", 8, top = 262, label = "D-pad →")
        place("Select", centered = true, top = 12, label = "Options / Select")
        place("Start", centered = true, top = 68, label = "Start")

        // Tops are 40 + i·58, so A, B, L and R sit at 40, 98, 156 and 214dp on the right edge.
        listOf("A", "B", "L", "R").forEachIndexed { i, name ->
            place(name, right = 8, top = 40 + i * 58, label = name)
        }
        return stage
    }

    private fun dPad(activity: AppCompatActivity, actions: Map<String, GamepadMapping.Action>, system: EmuSystem, refresh: () -> Unit): GridLayout {
        val grid = GridLayout(activity); grid.columnCount = 3
        // The six cells fill two rows of three: blank, Up, blank, then Left, Down, Right. Null
        // names and actions not in the map become empty TextViews, so the other cells keep their
        // places.
        listOf<String?>(null, "Вверх", null, "Влево", "Вниз", "Вправо").forEach { name ->
            val cell = name?.let { actions[it]?.let { a -> actionButton(activity, a, system, refresh) } } ?: TextView(activity)
            // Zero width with column weight 1 gives three equal columns.
            grid.addView(cell, GridLayout.LayoutParams().apply { width = 0; height = LinearLayout.LayoutParams.WRAP_CONTENT; columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); setMargins(dp(activity,3),dp(activity,3),dp(activity,3),dp(activity,3)) })
        }
        return grid
    }

    private fun faceButtons(activity: AppCompatActivity, actions: Map<String, GamepadMapping.Action>, system: EmuSystem, refresh: () -> Unit): GridLayout {
        val grid = GridLayout(activity); grid.columnCount = 3
        // Takes every action except the four directions, Start and Select, in map order, three to
        // a row.
        actions.values.filter { it.title !in setOf("Вверх", "Вниз", "Влево", "Вправо", "Start", "Select") }.forEach { a ->
            grid.addView(actionButton(activity, a, system, refresh), GridLayout.LayoutParams().apply { width = 0; height = LinearLayout.LayoutParams.WRAP_CONTENT; columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); setMargins(dp(activity,3),dp(activity,3),dp(activity,3),dp(activity,3)) })
        }
        return grid
    }

    private fun actionButton(activity: AppCompatActivity, action: GamepadMapping.Action, system: EmuSystem, refresh: () -> Unit) =
        controlButton(activity, "${action.title}\n${GamepadMapping.bindingLabel(activity, system, action)}", 14f) { capture(activity, system, action, refresh) }

    private fun capture(activity: AppCompatActivity, system: EmuSystem, action: GamepadMapping.Action, refresh: () -> Unit) {
        // Set by the Cancel button or by a successful assignment, so the cancel listener refreshes
        // only when neither happened.
        var done = false
        // lateinit lets the key listener below refer to the dialog it is attached to.
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(activity)
            .setTitle("${action.title}: назначение")
            .setMessage("Нажмите кнопку или направление на геймпаде. MODE оставлена для меню.")
            .setNegativeButton("Отмена") { _, _ -> done = true }
            .create()
        dialog.setOnKeyListener { _, code, event ->
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                when (code) {
                    // Returning false leaves Back to the dialog's default handling, which cancels
                    // it.
                    KeyEvent.KEYCODE_BACK -> return@setOnKeyListener false
                    // MODE is consumed with a notice and never assigned, so it stays free for the
                    // menu.
                    KeyEvent.KEYCODE_BUTTON_MODE -> {
                        Toast.makeText(activity, "MODE зарезервирована для меню", Toast.LENGTH_SHORT).show(); true
                    }
                    else -> {
                        // Only keys from a non-virtual input device count. Other keys, and
                        // KEYCODE_UNKNOWN, are still consumed by the true below, so the dialog
                        // stays open and keeps waiting.
                        val fromGamepad = event.device != null && !event.device.isVirtual
                        if (fromGamepad && code != KeyEvent.KEYCODE_UNKNOWN) {
                            done = true
                            GamepadMapping.assign(activity, system, action, code)
                            dialog.dismiss()
                            Toast.makeText(activity, "${action.title}: ${GamepadMapping.keyName(code)}", Toast.LENGTH_SHORT).show()
                            refresh()
                        }
                        true
                    }
                }
            } else true
        }
        dialog.setOnCancelListener { if (!done) refresh() }
        dialog.show()
    }

    /**
     * Buttons are focusable so gamepad navigation and the A handler in show can reach them;
     * isAllCaps is off so mixed-case labels stay as written.
     */
    private fun controlButton(activity: AppCompatActivity, text: String, size: Float, action: () -> Unit) = Button(activity).apply {
        this.text = text; textSize = size; isAllCaps = false; isFocusable = true
        setOnClickListener { action() }
    }

    private fun title(activity: AppCompatActivity, text: String, size: Float) = TextView(activity).apply {
        this.text = text; textSize = size; setTextColor(Color.WHITE); setPadding(0, dp(activity,8), 0, dp(activity,4))
    }

    /**
     * Converts dp to pixels, truncating; for example, 20dp at density 2.75 gives 55 px.
     */
    private fun dp(activity: AppCompatActivity, value: Int) = (value * activity.resources.displayMetrics.density).toInt()
}
