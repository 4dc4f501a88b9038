/*
 * Trial, purchase and key activation through the real screens, against the licence server
 * stand-in on the port of R.string.license_api_base_url (localhost:8765). The billing stand-in
 * stays unpaid; only this test feeds a paid checkout result.
 */
package com.example.dendysegaemu

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import licence.LicenceServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import ru.evtatia.sdk.kassa.payments.Checkout
import ru.evtatia.sdk.kassa.payments.CheckoutActivity

/**
 * Robolectric's main looper runs on virtual time, so idleFor moves the clock that TrialManager
 * measures sessions with, without any real waiting.
 */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * JUnit creates a new LicenceTest for each test method, so start in setUp and stop in tearDown
     * always act on the same server instance.
     */
    private val server = LicenceServerStub()
    /**
     * The authority matches the provider registered in setUp. The provider reports the last path
     * segment as the display name, and expiredTrialDialog later finds the game by the title
     * LicenceTest.
     */
    private val rom = Uri.parse("content://licence.test/LicenceTest.gbc")
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        server.start(8765)
        // The game comes in through the library's own import, from a one-file provider.
        ShadowContentResolver.registerProviderInternal("licence.test", NameProvider())
        // Each open returns a fresh stream of a colour ROM; the name comes from the provider query
        // and the bytes from this supplier.
        shadowOf(app.contentResolver).registerInputStreamSupplier(rom) { TestRoms.gameBoyColor().inputStream() }
        // Exactly one game must be imported, since expiredTrialDialog uses single to look it up.
        assertEquals(1, ImportedGameLibrary.importFromUris(app, listOf(rom)).imported)
        // Closes a session another test may have left open in the shared TrialManager object.
        TrialManager.stopSession(app)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun trialEndsAfterTenMinutesOfSessions() {
        looper.idleFor(Duration.ofMinutes(30)) // time outside sessions does not count
        assertTrue(TrialManager.canStartGame(app))
        TrialManager.startSession(app)
        looper.idleFor(Duration.ofMinutes(6))
        TrialManager.stopSession(app)
        looper.idleFor(Duration.ofMinutes(30))
        assertTrue(TrialManager.canStartGame(app))
        // Worked numbers: a ten-minute trial minus the six minutes of the one session leaves 4
        // minutes, or 240000 ms, so the two 30-minute gaps cost nothing.
        assertEquals(Duration.ofMinutes(4).toMillis(), TrialManager.remainingMillis(app))
        expiredTrialDialog()
    }

    @Test
    fun unpaidCheckoutClosesQuietlyAndRefusedPaymentShowsToast() {
        val (detail, trial) = expiredTrialDialog()
        // Buying goes through two dialogs. The detail screen then starts the payment activity for
        // a result, with a request code that YooKassaLicenseFlow recognises.
        click(trial, DialogInterface.BUTTON_POSITIVE, "Купить за 99 ₽")
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "Перейти к оплате")
        val payment = shadowOf(detail).nextStartedActivityForResult
        assertEquals(YooKassaPaymentActivity::class.java.name, payment.intent.component!!.className)
        assertTrue(YooKassaLicenseFlow.isMobileSdkRequest(payment.requestCode))

        // Unpaid: the stand-in checkout answers RESULT_CANCELED itself.
        val quiet = openPayment(payment.intent)
        // The payment screen starts checkout for a result. Building CheckoutActivity from that
        // intent lets its result be handed back by hand.
        val checkoutIntent = shadowOf(quiet).nextStartedActivityForResult.intent
        val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, checkoutIntent).setup().get()
        assertTrue(checkout.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(checkout).resultCode)
        // A canceled checkout must close the payment screen without any toast.
        shadowOf(quiet).receiveResult(checkoutIntent, shadowOf(checkout).resultCode, shadowOf(checkout).resultIntent)
        assertTrue(quiet.isFinishing)
        assertNull(ShadowToast.getTextOfLatestToast())

        // Paid, set by test code only: the server stand-in refuses to create the payment.
        val paid = openPayment(payment.intent)
        val tokenize = shadowOf(paid).nextStartedActivityForResult.intent
        // The second payment screen is built from the same intent. The test returns RESULT_OK with
        // a token extra, which the screen sends on to the server.
        shadowOf(paid).receiveResult(tokenize, Activity.RESULT_OK, Intent().putExtra(Checkout.EXTRA_PAYMENT_TOKEN, "test-token"))
        // The create-payment request finishes off the main thread, so the toast appears only after
        // polling.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Не удалось создать платёж", ShadowToast.getTextOfLatestToast())
        assertTrue(server.lastRequest.startsWith("/create-mobile-sdk-payment ") && "test-token" in server.lastRequest)
        assertTrue(paid.isFinishing)
        assertFalse(EntitlementManager.hasFullAccess(app))
    }

    @Test
    fun keyActivationIsRefusedByServer() {
        val (detail, trial) = expiredTrialDialog()
        // The neutral button opens the key dialog. Confirming with an empty field only shows a
        // toast, without sending any request.
        click(trial, DialogInterface.BUTTON_NEUTRAL, "Активировать ключ")
        val empty = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Активировать ключ", shadowOf(empty).title)
        click(empty, DialogInterface.BUTTON_POSITIVE, "Активировать")
        assertEquals("Введите ключ", ShadowToast.getTextOfLatestToast())

        // Play is pressed again to reach the trial dialog and a fresh key dialog, this time with a
        // key typed into its EditText.
        detail.findViewById<Button>(R.id.btn_play).performClick()
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL, "Активировать ключ")
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(ask).view as EditText).setText("ABCD-1234")
        click(ask, DialogInterface.BUTTON_POSITIVE, "Активировать")
        // The toast changes from the empty-key message once the server's reply has been handled on
        // the main looper.
        idleUntil { ShadowToast.getTextOfLatestToast() != "Введите ключ" }
        assertEquals("Ключ не найден", ShadowToast.getTextOfLatestToast())
        assertTrue(server.lastRequest.startsWith("/activate-license ") && "ABCD-1234" in server.lastRequest)
        assertTrue(EntitlementManager.deviceId(app) in server.lastRequest)
        assertFalse(EntitlementManager.hasFullAccess(app))
        // A refused key leaves the trial expired, so games still cannot start.
        assertFalse(TrialManager.canStartGame(app))
    }

    /** Uses up the demo in sessions, then Play on the detail screen shows the trial dialog. */
    private fun expiredTrialDialog(): Pair<GameDetailActivity, AlertDialog> {
        TrialManager.startSession(app)
        // The clock advances by exactly the time left, so the trial ends no matter how much
        // earlier sessions in the same test used.
        looper.idleFor(Duration.ofMillis(TrialManager.remainingMillis(app)))
        TrialManager.stopSession(app)
        assertFalse(TrialManager.canStartGame(app))
        val id = GameCatalog.games(app).single { it.title == "LicenceTest" }.id
        val intent = Intent(app, GameDetailActivity::class.java).putExtra(GameDetailActivity.EXTRA_GAME_ID, id)
        val detail = Robolectric.buildActivity(GameDetailActivity::class.java, intent).setup().get()
        detail.findViewById<Button>(R.id.btn_play).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Пробная версия завершена", shadowOf(dialog).title)
        assertNull(shadowOf(detail).nextStartedActivity) // no emulator started
        return detail to dialog
    }

    private fun openPayment(intent: Intent) =
        Robolectric.buildActivity(YooKassaPaymentActivity::class.java, intent).setup().get()

    /**
     * The label is checked before clicking, so a changed dialog fails here instead of pressing the
     * wrong button. The idle then runs whatever the click posted.
     */
    private fun click(dialog: AlertDialog, which: Int, label: String) {
        val button = dialog.getButton(which)
        assertEquals(label, button.text.toString())
        button.performClick()
        looper.idle()
    }

    /** Lets the background request finish and its reply run on the main looper, for at most 10 s. */
    private fun idleUntil(done: () -> Boolean) {
        // 200 rounds of 50 ms give the 10-second limit. On timeout it returns silently, and the
        // caller's next assertion reports the failure.
        repeat(200) {
            looper.idle()
            if (done()) return
            Thread.sleep(50)
        }
    }
}
