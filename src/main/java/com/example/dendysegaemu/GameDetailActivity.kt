/*
 * Shows one catalog game's detail screen and launches the emulator for it. onCreate looks up the
 * entry from the intent id and fills in the cover, texts and favorite toggle, and onResume lists
 * saved states as extra resume buttons. Every play path goes through onPlayClicked, which checks
 * the trial first, then makes sure a ROM is available or asks the user to pick one, and finally
 * startEmulator sends the resolved ROM path and optional save state to EmulatorActivity. Gamepad
 * keys are mapped to click, back and play in dispatchKeyEvent.
 */
package com.example.dendysegaemu

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GameDetailActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_GAME_ID = "extra_game_id"
    }

    /**
     * Assigned only when the catalog lookup in onCreate succeeds, which is why onResume checks
     * isInitialized before using it.
     */
    private lateinit var entry: GameCatalogEntry

    /**
     * Registered as a field so the launcher exists before the activity starts. A null uri means
     * the picker was cancelled and nothing happens. A successful import starts the emulator with
     * no save state.
     */
    private val pickRom = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            if (RomLocator.importFromUri(this, entry, uri)) {
                startEmulator()
            } else {
                Toast.makeText(this, "Не удалось прочитать файл ROM", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_detail)

        val id = intent.getStringExtra(EXTRA_GAME_ID)
        // A missing extra or an unknown id matches no entry. The toast and finish are followed by
        // return so the rest of onCreate never reads the unset entry.
        entry = GameCatalog.games(this).find { it.id == id } ?: run {
            Toast.makeText(this, "Игра не найдена в каталоге", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }

        // The cover source is chosen in order: an external file path, then an asset path turned
        // into an android_asset URI, then the bundled icon resource. The disk cache is off, so the
        // image is decoded again from its source on each load.
        Glide.with(this)
            .load(
                entry.coverFilePath
                    ?: entry.coverAssetPath?.let { "file:///android_asset/$it" }
                    ?: entry.iconRes
            )
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(findViewById<ImageView>(R.id.detail_icon))
        findViewById<TextView>(R.id.detail_title).text = entry.title
        findViewById<TextView>(R.id.detail_category).text = entry.category
        findViewById<TextView>(R.id.detail_age).text = entry.ageRating

        val favoriteBtn = findViewById<ImageButton>(R.id.detail_favorite)
        // Reads the stored state again on each call, so the icon stays in step after toggle
        // changes it.
        fun updateFavoriteIcon() {
            favoriteBtn.setImageResource(if (Favorites.isFavorite(this, entry.id)) R.drawable.ic_favorite_on else R.drawable.ic_favorite_off)
        }
        updateFavoriteIcon()
        favoriteBtn.setOnClickListener {
            Favorites.toggle(this, entry.id)
            updateFavoriteIcon()
        }

        val playBtn = findViewById<Button>(R.id.btn_play)
        playBtn.setOnClickListener { onPlayClicked() }
        // Sizes are adjusted before the focus request, so a D-pad or gamepad starts on the play
        // button.
        applyTvLayoutIfNeeded(playBtn)
        playBtn.requestFocus()
    }

    // Увеличиваем элементы экрана только когда приложение запущено на телевизоре —
    // на телефоне/планшете ничего не меняем.
    private fun applyTvLayoutIfNeeded(playBtn: Button) {
        // The mask keeps only the device-type bits of uiMode, dropping the night-mode flags.
        val uiMode = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        if (uiMode != Configuration.UI_MODE_TYPE_TELEVISION) return

        // Converts dp to pixels and truncates. For example, 56 dp at density 2.0 gives 112 px.
        fun px(dp: Int) = (dp * resources.displayMetrics.density).toInt()
        // Для экранов с малой высотой (720p и ниже) размеры чуть скромнее.
        val isLowRes = resources.configuration.screenHeightDp <= 540

        val backBtn = findViewById<Button>(R.id.btn_back)
        backBtn.textSize = if (isLowRes) 17f else 21f
        backBtn.layoutParams.height = px(if (isLowRes) 48 else 56)
        backBtn.requestLayout()

        // Размер контейнера, в котором лежит обложка.
        val coverIcon = findViewById<ImageView>(R.id.detail_icon)
        (coverIcon.parent as? View)?.let { cardHost ->
            val lp = cardHost.layoutParams
            if (lp != null) {
                lp.width = px(if (isLowRes) 112 else 150)
                lp.height = px(if (isLowRes) 157 else 210)
                cardHost.requestLayout()
            }
        }
        findViewById<TextView>(R.id.detail_title).textSize = if (isLowRes) 22f else 28f
        findViewById<TextView>(R.id.detail_category).textSize = if (isLowRes) 16f else 19f
        findViewById<TextView>(R.id.detail_age).textSize = if (isLowRes) 14f else 16f
        playBtn.textSize = if (isLowRes) 20f else 23f
        playBtn.layoutParams.height = px(if (isLowRes) 52 else 60)
        playBtn.requestLayout()

        findViewById<View>(R.id.detail_root).setPadding(px(16), px(10), px(16), px(12))
    }

    // Перечитываем список сохранений при каждом возврате на экран.
    override fun onResume() {
        super.onResume()
        if (!::entry.isInitialized) return
        renderSavedStates()
    }

    private fun renderSavedStates() {
        val section = findViewById<View>(R.id.detail_saves_section)
        val container = findViewById<LinearLayout>(R.id.detail_saves_container)
        // Old rows are cleared first so repeated resumes do not stack duplicate buttons.
        container.removeAllViews()
        val romPath = RomLocator.resolve(this, entry)
        // When no ROM path resolves, the list is empty and the whole section is hidden.
        val saves = romPath?.let { SaveStateStore.list(this, entry.system, it) } ?: emptyList()
        section.visibility = if (saves.isEmpty()) View.GONE else View.VISIBLE
        if (saves.isEmpty()) return
        // Formats as day.month.year and 24-hour time. createdAt is passed to Date as epoch
        // milliseconds.
        val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru", "RU"))
        for (save in saves) {
            val row = Button(this).apply {
                text = "Продолжить: " + fmt.format(Date(save.createdAt))
                isAllCaps = false
                // Resuming goes through onPlayClicked, so the trial check also applies to save
                // states.
                setOnClickListener { onPlayClicked(save.file.absolutePath) }
            }
            container.addView(row)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the first press is handled. Key-ups and auto-repeats always fall through to the
        // default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // MODE from this one non-virtual device always starts play, whatever has focus; on
            // other devices it falls through to the default handling.
            if (event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
                val device = event.device
                if (device != null && isGameSirX5Lite(device)) {
                    findViewById<Button>(R.id.btn_play).performClick()
                    return true
                }
            }
            when (event.keyCode) {
                // If nothing clickable has focus, A is not consumed and reaches the default
                // handling.
                KeyEvent.KEYCODE_BUTTON_A -> {
                    val focused = currentFocus
                    if (focused != null && focused.isClickable) {
                        focused.performClick()
                        return true
                    }
                }
                // B always closes the screen, whatever has focus.
                KeyEvent.KEYCODE_BUTTON_B -> {
                    finish()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun isGameSirX5Lite(device: InputDevice): Boolean {
        // Virtual devices never match, even if they report the same ids.
        if (device.isVirtual) return false
        return device.vendorId == 0x3537 && device.productId == 0x1116
    }

    private fun onPlayClicked(saveStatePath: String? = null) {
        // Проверяем пробный период перед запуском
        if (!TrialManager.canStartGame(this)) {
            showTrialCompleteDialog()
            return
        }

        // isReady only gates the dialog. startEmulator still resolves the path itself and can fail
        // on its own.
        if (RomLocator.isReady(this, entry)) {
            startEmulator(saveStatePath)
        } else {
            AlertDialog.Builder(this)
                .setTitle("Нужен файл игры")
                .setMessage(
                    "Укажи файл ROM для «${entry.title}» — он запомнится, " +
                        "спрашивать повторно не будем."
                )
                .setPositiveButton("Выбрать файл") { _, _ -> pickRom.launch(arrayOf("*/*")) }
                .setNegativeButton("Отмена", null)
                .show()
        }
    }

    private fun showTrialCompleteDialog() {
        AlertDialog.Builder(this)
            .setTitle("Пробная версия завершена")
            .setMessage("Вы использовали 10 минут игры. Полная версия откроет все игры навсегда.")
            .setPositiveButton("Купить за 99 ₽") { _, _ -> showPurchaseNotice() }
            .setNeutralButton("Активировать ключ") { _, _ -> activateLicense() }
            .setNegativeButton("Позже", null)
            .show()
    }

    private fun showPurchaseNotice() {
        // The dialog is skipped if the activity is already finishing, since it could not be shown
        // over a closing window.
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle("Оплата полной версии")
            .setMessage("Оплата проходит через ЮKassa. После оплаты полная версия будет привязана к этому устройству.")
            .setNeutralButton("Активировать ключ") { _, _ -> activateLicense() }
            .setPositiveButton("Перейти к оплате") { _, _ -> startPurchase() }
            .setNegativeButton("Вернуться", null)
            .show()
    }

    private fun startPurchase() {
        YooKassaLicenseFlow.startSdk(this)
    }

    private fun activateLicense() {
        // On success the activity is recreated, so onCreate runs again and the screen is rebuilt.
        YooKassaLicenseFlow.activate(this, object : YooKassaLicenseFlow.Callback {
            override fun success() {
                Toast.makeText(this@GameDetailActivity, "Полная версия активирована", Toast.LENGTH_SHORT).show()
                recreate()
            }

            override fun failure(message: String) {
                Toast.makeText(this@GameDetailActivity, message, Toast.LENGTH_LONG).show()
            }
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the license flow's own requests that came back with RESULT_OK trigger
        // a rebuild. All other results just go to the base class.
        if (YooKassaLicenseFlow.isMobileSdkRequest(requestCode) && resultCode == RESULT_OK) {
            recreate()
        }
    }

    private fun startEmulator(saveStatePath: String? = null) {
        // A null path stops the launch after a toast, so EmulatorActivity never gets an intent
        // without a ROM.
        val rom = RomLocator.resolve(this, entry) ?: run {
            Toast.makeText(this, "Не удалось подготовить ROM", Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent(this, EmulatorActivity::class.java).apply {
            putExtra(EmulatorActivity.EXTRA_ROM_PATH, rom)
            // The system goes over as its enum constant name, so the receiving side must turn it
            // back from that string.
            putExtra(EmulatorActivity.EXTRA_SYSTEM, entry.system.name)
            putExtra(EmulatorActivity.EXTRA_GAME_TITLE, entry.title)
            // The extra is left out entirely when there is no save state, so the emulator sees it
            // as absent rather than set to null.
            if (saveStatePath != null) {
                putExtra(EmulatorActivity.EXTRA_SAVE_STATE_PATH, saveStatePath)
            }
        }
        startActivity(intent)
    }
}
