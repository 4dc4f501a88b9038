/*
 * Shows a filterable grid of games for one emulated system and starts the detail screen when a
 * card is clicked. The current system, the favorites toggle and the search text are fields. Every
 * change to them runs refreshList, which filters and sorts the catalog again and hands the result
 * to the adapter. Tabs and pill buttons are rebuilt from these fields, so their highlight always
 * matches the state. Gamepad keys are routed in dispatchKeyEvent, and ROM imports run on a
 * background thread and refresh the list when they finish.
 */
package com.example.dendysegaemu

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CatalogActivity : AppCompatActivity() {
    private lateinit var adapter: CatalogAdapter
    private lateinit var gameGrid: RecyclerView
    private lateinit var categoryBar: LinearLayout
    private lateinit var systemBar: LinearLayout
    private lateinit var gameCount: TextView
    private lateinit var searchBox: EditText
    /**
     * The system whose games are listed. Only selectSystem changes it, and it also resets the
     * favorites filter and the initial focus.
     */
    private var currentSystem = EmuSystem.GAME_BOY_COLOR
    private var showFavoritesOnly = false
    private var searchQuery = ""
    /**
     * Guard set while an import thread runs, so a second import request is ignored until the first
     * one reports back on the UI thread.
     */
    private var importingGames = false
    /**
     * Makes refreshList move focus to the first card only once per system, not on every refresh.
     * selectSystem clears it again.
     */
    private var initialFocusApplied = false
    /**
     * Main-looper handler, so the debounced refreshList always runs on the UI thread.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private val searchDebounceRunnable = Runnable { refreshList() }
    private val searchDebounceDelayMs = 200L

    /**
     * Folder import. A null uri means the picker was closed without a choice, so nothing is
     * imported.
     */
    private val pickGamesFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            importGames { ImportedGameLibrary.importFromFolder(applicationContext, uri) }
        }
    }

    /**
     * File import. An empty list means the user picked nothing, and it is ignored.
     */
    private val pickGameFiles = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            importGames { ImportedGameLibrary.importFromUris(applicationContext, uris) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog)
        // Cached copies of ROMs that are no longer bundled are removed at the app's start.
        if (savedInstanceState == null) RomLocator.cleanupRemovedBundledRoms(this)
        // Back does not close the screen directly. It asks for confirmation first.
        onBackPressedDispatcher.addCallback(this) {
            showExitConfirmation()
        }

        gameCount = findViewById(R.id.game_count)
        categoryBar = findViewById(R.id.category_bar)
        systemBar = findViewById(R.id.system_bar)
        gameGrid = findViewById(R.id.game_grid)
        // Column count is screen width in dp divided by the target card width, clamped. For
        // example, a 360 dp phone gives 360/120 = 3, a 1280 dp tablet gives 10 → 8, and a 960 dp
        // TV gives 960/184 = 5.
        val cardWidthDp = if (isTelevision()) TV_CARD_TARGET_WIDTH_DP else CARD_TARGET_WIDTH_DP
        val span = run {
            val widthBased = resources.configuration.screenWidthDp / cardWidthDp
            if (isTelevision()) {
                widthBased.coerceIn(TV_MIN_SPAN_COUNT, TV_MAX_SPAN_COUNT)
            } else {
                widthBased.coerceIn(MIN_SPAN_COUNT, MAX_SPAN_COUNT)
            }
        }
        gameGrid.layoutManager = GridLayoutManager(this, span)
        // The second callback runs when a card's favorite state changes. A refresh is only needed
        // in favorites-only mode, where an unfavorited game must drop out of the grid.
        adapter = CatalogAdapter(
            emptyList(),
            { entry ->
                startActivity(Intent(this, GameDetailActivity::class.java).apply {
                    putExtra(GameDetailActivity.EXTRA_GAME_ID, entry.id)
                })
            },
            {
                if (showFavoritesOnly) refreshList()
            }
        )
        gameGrid.adapter = adapter
        // Fixed size means adapter changes do not re-measure the grid itself. The larger view
        // cache keeps off-screen cards ready for fast D-pad scrolling.
        gameGrid.setHasFixedSize(true)
        gameGrid.setItemViewCacheSize(24)

        searchBox = findViewById(R.id.search_box)
        searchBox.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit
            // Each keystroke cancels the pending refresh and schedules a new one, so the list is
            // filtered only once typing pauses for 200 ms.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchQuery = s?.toString().orEmpty()
                searchHandler.removeCallbacks(searchDebounceRunnable)
                searchHandler.postDelayed(searchDebounceRunnable, searchDebounceDelayMs)
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // The soft keyboard is shown on focus only on non-TV devices. Losing focus, or any focus
        // on TV, hides it.
        searchBox.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus && !isTelevision()) {
                showKeyboardFor(view)
            } else {
                hideKeyboard(view)
            }
        }

        // Tabs and filters must be built before the first refresh, because refreshList only
        // updates the grid and the count label.
        rebuildSystemTabs()
        rebuildFilters()
        refreshList()
    }

    override fun onDestroy() {
        // Drops a pending search refresh so it cannot fire after the views are gone.
        searchHandler.removeCallbacks(searchDebounceRunnable)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every return to the screen, such as coming back from the detail screen
        // after favorites changed. At launch this runs right after onCreate's own refresh.
        refreshList()
    }

    private fun showExitConfirmation() {
        val dialog = AlertDialog.Builder(this)
            .setTitle("Выйти?")
            .setMessage("Закрыть приложение и вернуться на главный экран?")
            .setPositiveButton("Да") { _, _ -> finish() }
            .setNegativeButton("Нет", null)
            .create()
        // Focus starts on the negative button, so a stray confirm press on a remote or gamepad
        // does not close the app.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
        }
        dialog.show()
    }

    /**
     * A game is kept only if it matches the current system, is a favorite when favorites-only is
     * on, and contains the query case-insensitively (a blank query matches all). Titles are then
     * sorted ignoring case.
     */
    private fun refreshList() {
        val list = GameCatalog.games(this).filter { game ->
            game.system == currentSystem &&
                (!showFavoritesOnly || Favorites.isFavorite(this, game.id)) &&
                (searchQuery.isBlank() || game.title.contains(searchQuery, ignoreCase = true))
        }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
        gameCount.text = "${currentSystem.displayName} · ${list.size} игр"
        adapter.submitList(list)
        // Posted to the grid because the first card's view only exists after layout.
        // findViewByPosition returns null before that, and then nothing is focused.
        if (!initialFocusApplied) {
            initialFocusApplied = true
            gameGrid.post {
                gameGrid.layoutManager?.findViewByPosition(0)?.requestFocus()
            }
        }
    }

    /**
     * Checks run in order, and the first matching branch wins. The device with the fixed
     * vendor/product ids comes first, then devices named "Wireless Controller", then vendor
     * 0x054C, then generic handling. Only physical devices take the device-specific paths. Matched
     * buttons act once per press, on the first ACTION_DOWN, but all of their events are consumed.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val device = event.device
        // For this device, MODE acts as a confirm button and clicks the focused view if it is
        // clickable.
        if (device != null && !device.isVirtual && isGameSirX5Lite(device) && event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                currentFocus?.takeIf { it.isClickable }?.performClick()
            }
            return true
        }
        if (device != null && !device.isVirtual && isWirelessController(device)) {
            when (event.keyCode) {
                // R2 opens the gamepad panel, and MODE clicks the focused view.
                KeyEvent.KEYCODE_BUTTON_R2 -> {
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        showCatalogGamepadPanel()
                    }
                    return true
                }
                KeyEvent.KEYCODE_BUTTON_MODE -> {
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        currentFocus?.takeIf { it.isClickable }?.performClick()
                    }
                    return true
                }
            }
        }

        // START opens the gamepad panel.
        if (device != null && !device.isVirtual && isPs4ModeStartController(device)) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BUTTON_START -> {
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        showCatalogGamepadPanel()
                    }
                    return true
                }
                KeyEvent.KEYCODE_BUTTON_MODE -> {
                    // MODE is rewritten as START with all other fields kept, and sent to the base
                    // dispatch. So it skips this override and is not turned into a panel request
                    // here.
                    val mapped = KeyEvent(
                        event.downTime,
                        event.eventTime,
                        event.action,
                        KeyEvent.KEYCODE_BUTTON_START,
                        event.repeatCount,
                        event.metaState,
                        event.deviceId,
                        event.scanCode,
                        event.flags,
                        event.source
                    )
                    return super.dispatchKeyEvent(mapped)
                }
            }
        }
        // Generic handling for any device, only on the first key-down. Key-ups and repeats fall
        // through to the base dispatch.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            when (event.keyCode) {
                // MODE is always consumed, but it opens the panel only for a physical gamepad or
                // joystick.
                KeyEvent.KEYCODE_BUTTON_MODE -> {
                    val inputDevice = event.device
                    if (inputDevice != null &&
                        !inputDevice.isVirtual &&
                        (inputDevice.supportsSource(InputDevice.SOURCE_GAMEPAD) ||
                            inputDevice.supportsSource(InputDevice.SOURCE_JOYSTICK))
                    ) {
                        showCatalogGamepadPanel()
                    }
                    return true
                }
                // A clicks the focused view only if it is clickable. Otherwise it falls through to
                // the base dispatch.
                KeyEvent.KEYCODE_BUTTON_A -> {
                    currentFocus?.takeIf { it.isClickable }?.let {
                        it.performClick()
                        return true
                    }
                }
                // The L1/R1 shoulder buttons and BUTTON_5/BUTTON_6 switch between the two systems.
                // Each left-side button selects GAME_BOY_COLOR and each right-side one selects
                // GAME_BOY.
                KeyEvent.KEYCODE_BUTTON_L1 -> {
                    selectSystem(EmuSystem.GAME_BOY_COLOR)
                    return true
                }
                KeyEvent.KEYCODE_BUTTON_R1 -> {
                    selectSystem(EmuSystem.GAME_BOY)
                    return true
                }
                KeyEvent.KEYCODE_BUTTON_5 -> {
                    selectSystem(EmuSystem.GAME_BOY_COLOR)
                    return true
                }
                KeyEvent.KEYCODE_BUTTON_6 -> {
                    selectSystem(EmuSystem.GAME_BOY)
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun isPs4ModeStartController(device: InputDevice): Boolean {
        return device.vendorId == 0x054C
    }

    private fun isWirelessController(device: InputDevice): Boolean {
        return device.name.equals("Wireless Controller", ignoreCase = true)
    }

    private fun isGameSirX5Lite(device: InputDevice): Boolean {
        return device.vendorId == 0x3537 && device.productId == 0x1116
    }

    private fun showCatalogGamepadPanel() {
        GamepadSettingsPanel.show(this, currentSystem)
    }

    /**
     * Root of a dialog loop. The preset, manual binding and reset flows each reopen this menu, or
     * the binding list, when they finish or are cancelled.
     */
    private fun showCatalogGamepadSettings(system: EmuSystem) {
        val schemeLabel = GamepadMapping.schemeName(this, system)
        val items = arrayOf(
            "Выбрать готовую схему",
            "Назначить кнопки вручную",
            "Сбросить к стандартным"
        )
        AlertDialog.Builder(this)
            .setTitle("Геймпад: ${system.displayName}")
            .setMessage("Текущая схема: $schemeLabel")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> showCatalogGamepadPresets(system)
                    1 -> showCatalogManualGamepadBindings(system)
                    // Confirming resets the mapping and reopens this menu. Cancelling reopens it
                    // unchanged.
                    2 -> AlertDialog.Builder(this)
                        .setTitle("Сбросить настройки?")
                        .setMessage("Будет восстановлена стандартная раскладка ${system.displayName}.")
                        .setPositiveButton("Сбросить") { _, _ ->
                            GamepadMapping.reset(this, system)
                            Toast.makeText(this, "Стандартная схема восстановлена", Toast.LENGTH_SHORT).show()
                            showCatalogGamepadSettings(system)
                        }
                        .setNegativeButton("Отмена") { _, _ -> showCatalogGamepadSettings(system) }
                        .show()
                }
            }
            .show()
    }

    private fun showCatalogGamepadPresets(system: EmuSystem) {
        val presets = GamepadMapping.presetsFor(system)
        AlertDialog.Builder(this)
            .setTitle("Готовая схема")
            .setItems(presets.map { it.title }.toTypedArray()) { _, index ->
                GamepadMapping.applyPreset(this, system, presets[index])
                Toast.makeText(this, "Схема: ${presets[index].title}", Toast.LENGTH_SHORT).show()
                showCatalogGamepadSettings(system)
            }
            .setOnCancelListener { showCatalogGamepadSettings(system) }
            .show()
    }

    /**
     * Each entry shows the action and its current binding. Labels are rebuilt each time the dialog
     * opens, so a new assignment shows up on return.
     */
    private fun showCatalogManualGamepadBindings(system: EmuSystem) {
        val actions = GamepadMapping.actionsFor(system)
        val labels = actions.map { action ->
            "${action.title}: ${GamepadMapping.bindingLabel(this, system, action)}"
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Ручное назначение")
            .setMessage("Выберите действие, затем нажмите кнопку на геймпаде.")
            .setItems(labels) { _, index -> captureCatalogGamepadButton(system, actions[index]) }
            .setOnCancelListener { showCatalogGamepadSettings(system) }
            .show()
    }

    private fun captureCatalogGamepadButton(system: EmuSystem, action: GamepadMapping.Action) {
        // Set once the binding list has been reopened by a capture or by Cancel, so the cancel
        // listener does not open it a second time.
        var captured = false
        val dialog = AlertDialog.Builder(this)
            .setTitle("${action.title}: нажмите кнопку")
            .setMessage("Нажмите кнопку или направление. MODE всегда оставлена для меню.")
            .setNegativeButton("Отмена") { _, _ ->
                captured = true
                showCatalogManualGamepadBindings(system)
            }
            .create()

        // Up events and repeats are consumed without effect. BACK returns false, so the dialog
        // cancels normally, and the cancel listener takes the user back to the binding list.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return@setOnKeyListener true
            if (keyCode == KeyEvent.KEYCODE_BACK) return@setOnKeyListener false
            // MODE cannot be bound, so the panel can always be reached.
            if (keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
                Toast.makeText(this, "MODE зарезервирована для меню", Toast.LENGTH_SHORT).show()
                return@setOnKeyListener true
            }
            // Only keys from a physical device with a known key code are accepted. Other presses
            // are consumed and the dialog stays open.
            if (event.device != null && !event.device.isVirtual && keyCode != KeyEvent.KEYCODE_UNKNOWN) {
                captured = true
                GamepadMapping.assign(this, system, action, keyCode)
                dialog.dismiss()
                Toast.makeText(this, "${action.title}: ${GamepadMapping.keyName(keyCode)}", Toast.LENGTH_SHORT).show()
                showCatalogManualGamepadBindings(system)
            }
            true
        }
        dialog.setOnCancelListener {
            if (!captured) showCatalogManualGamepadBindings(system)
        }
        dialog.show()
    }

    /**
     * The whole bar is cleared and rebuilt, so the highlight follows showFavoritesOnly. A button's
     * click handler rebuilds the bar, which replaces that button too.
     */
    private fun rebuildFilters() {
        categoryBar.removeAllViews()
        addPillButton("Все", selected = !showFavoritesOnly) {
            showFavoritesOnly = false
            rebuildFilters()
            refreshList()
        }
        addPillButton("Избранное", selected = showFavoritesOnly) {
            showFavoritesOnly = true
            rebuildFilters()
            refreshList()
        }
        addPillButton("+ Добавить", widthDp = 128) {
            showImportMenu()
        }
    }

    private fun rebuildSystemTabs() {
        systemBar.removeAllViews()
        addSystemButton(EmuSystem.GAME_BOY_COLOR)
        addSystemButton(EmuSystem.GAME_BOY)
    }

    /**
     * Both tabs get weight 1 and zero width, so they split the bar equally. The 4 dp inner margins
     * on each side leave an 8 dp gap between them.
     */
    private fun addSystemButton(system: EmuSystem) {
        val selected = system == currentSystem
        val button = Button(this).apply {
            text = system.displayName
            textSize = if (isTelevision()) 18f else 14f
            isAllCaps = false
            minHeight = 0
            minimumHeight = 0
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
            setTextColor(if (selected) Color.BLACK else getColor(R.color.text_primary))
        }
        button.background = pillBackground(selected, false)
        // Focus swaps in a new background with a white border, so D-pad focus stays visible while
        // the selected color is kept.
        button.setOnFocusChangeListener { _, hasFocus ->
            button.background = pillBackground(selected, hasFocus)
        }
        button.setOnClickListener { selectSystem(system) }
        val scale = resources.displayMetrics.density
        val halfGap = (4 * scale).toInt()
        val tabHeight = if (isTelevision()) (48 * scale).toInt() else (38 * scale).toInt()
        val params = LinearLayout.LayoutParams(0, tabHeight).apply {
            weight = 1f
            if (system == EmuSystem.GAME_BOY_COLOR) rightMargin = halfGap else leftMargin = halfGap
        }
        systemBar.addView(button, params)
    }

    private fun selectSystem(system: EmuSystem) {
        // Selecting the current system does nothing. Otherwise, favorites-only is turned off, and
        // focus is reset so the new list's first card gets focus.
        if (currentSystem == system) return
        currentSystem = system
        showFavoritesOnly = false
        initialFocusApplied = false
        rebuildSystemTabs()
        rebuildFilters()
        refreshList()
    }

    private fun showImportMenu() {
        AlertDialog.Builder(this)
            .setTitle("Добавить свои игры")
            .setItems(
                arrayOf(
                    "Выбрать файлы ROM или ZIP",
                    "Выбрать папку с ROM и обложками"
                )
            ) { _, which ->
                if (which == 0) {
                    launchGameFilesPicker()
                } else {
                    launchGamesFolderPicker()
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun launchGamesFolderPicker() {
        // On TV the folder picker is skipped and the file picker is used instead. The file picker
        // is also the fallback when no app handles a folder request.
        if (isTelevision()) {
            launchGameFilesPicker()
            return
        }
        try {
            pickGamesFolder.launch(null)
        } catch (_: ActivityNotFoundException) {
            launchGameFilesPicker()
        }
    }

    private fun launchGameFilesPicker() {
        // Any launch failure, not only a missing picker app, ends in the long toast.
        runCatching {
            pickGameFiles.launch("*/*")
        }.onFailure {
            Toast.makeText(this, "На устройстве нет приложения для выбора файлов.", Toast.LENGTH_LONG).show()
        }
    }

    private fun isTelevision(): Boolean {
        // Only the type bits of uiMode are compared, so night-mode bits do not affect the result.
        return (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    }

    private fun importGames(action: () -> ImportedGameLibrary.ImportResult) {
        if (importingGames) return
        importingGames = true
        Toast.makeText(this, "Импорт игр…", Toast.LENGTH_SHORT).show()
        // The action runs on a plain thread, and runCatching turns any exception into a failed
        // result. The result is then handled on the UI thread.
        Thread {
            val result = runCatching { action() }
            runOnUiThread {
                // The flag is cleared before the finishing check, so a later activity state never
                // stays blocked.
                importingGames = false
                if (isFinishing || isDestroyed) return@runOnUiThread
                // On success the list is refreshed and the imported, skipped and failed counts are
                // shown. For example, 5 new files, 2 duplicates and 1 broken file give counts 5, 2
                // and 1.
                result.onSuccess { importResult ->
                    refreshList()
                    Toast.makeText(
                        this,
                        "Добавлено: ${importResult.imported}; уже есть: ${importResult.skipped}; ошибок: ${importResult.failed}",
                        Toast.LENGTH_LONG
                    ).show()
                }.onFailure {
                    Toast.makeText(this, "Не удалось импортировать игры", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun addPillButton(
        label: String,
        selected: Boolean = false,
        widthDp: Int = 124,
        onClick: () -> Unit
    ) {
        val tv = isTelevision()
        val button = Button(this).apply {
            text = label
            textSize = if (tv) 18f else 13f
            isAllCaps = false
            minHeight = 0
            minimumHeight = 0
            setPadding(0, 0, 0, 0)
            includeFontPadding = false
            gravity = Gravity.CENTER
            setTextColor(if (selected) Color.BLACK else getColor(R.color.text_primary))
        }
        button.background = pillBackground(selected, false)
        button.setOnFocusChangeListener { _, hasFocus ->
            button.background = pillBackground(selected, hasFocus)
        }
        button.setOnClickListener { onClick() }
        val density = resources.displayMetrics.density
        // On TV every pill is at least 168 dp wide and 48 dp tall. So the 128 dp add button
        // becomes 168 dp there, while phones keep the given width and 30 dp height.
        val pillWidthDp = if (tv) widthDp.coerceAtLeast(168) else widthDp
        val pillHeightDp = if (tv) 48 else 30
        val params = LinearLayout.LayoutParams((pillWidthDp * density).toInt(), (pillHeightDp * density).toInt()).apply {
            marginEnd = ((if (tv) 14 else 8) * density).toInt()
        }
        categoryBar.addView(button, params)
    }

    /**
     * A new drawable is made on each call. The corner radius is in raw pixels, and the 2.5 dp
     * white stroke appears only when focused. Selected pills use the accent color, and others use
     * the card color.
     */
    private fun pillBackground(selected: Boolean, isFocused: Boolean): GradientDrawable {
        val density = resources.displayMetrics.density
        return GradientDrawable().apply {
            cornerRadius = 48f
            setColor(getColor(if (selected) R.color.accent_orange else R.color.card_bg))
            if (isFocused) setStroke((2.5f * density).toInt(), Color.WHITE)
        }
    }

    private fun showKeyboardFor(view: View) {
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard(view: View) {
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    companion object {
        /** Желаемая ширина карточки в dp: число колонок = ширина экрана в dp / эта величина. */
        private const val CARD_TARGET_WIDTH_DP = 120
        /** dpad TV: крупнее карточки, меньше колонок. */
        private const val TV_CARD_TARGET_WIDTH_DP = 184
        /**
         * On TV the column count is clamped to 4–6, whatever the width division gives.
         */
        private const val TV_MIN_SPAN_COUNT = 4
        private const val TV_MAX_SPAN_COUNT = 6
        /** Safety: на телефоне в любой очень узкой ориентации хотя бы 2 колонки. */
        private const val MIN_SPAN_COUNT = 2
        /** Safety: на очень широком планшете больше 8 колонок не лепим. */
        private const val MAX_SPAN_COUNT = 8
    }
}
