/*
 * Drives two Compose controllers, the auth finishing-failure screen and the passport profile
 * screen, inside Robolectric activities, using a fake view model and a recording navigation
 * object. Each test pushes effects, exceptions or states into TestViewModel's flows and lets the
 * main looper run. It then walks the semantics tree of every attached Compose window to check the
 * shown text and to click nodes by their text. Clicks come back as recorded actions or navigation
 * calls, which are compared with expected lists. roots is filled by a global view-creation hook,
 * so start must clear it before each new activity.
 */
package ru.evtatia.sdk.auth

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.evtatia.sdk.auth.Config.ProcessType
import ru.evtatia.sdk.auth.api.account.model.ConnectSocialAccountEnterOAuthCode
import ru.evtatia.sdk.auth.api.account.socialAccount.model.EsiaOauthCodeParameters
import ru.evtatia.sdk.auth.api.account.socialAccount.model.OauthServiceProvider.ESIA
import ru.evtatia.sdk.auth.api.account.socialAccount.model.OauthServiceProvider.SBER
import ru.evtatia.sdk.auth.api.account.socialAccount.model.OauthServiceProvider.VK
import ru.evtatia.sdk.auth.api.account.socialAccount.model.SberOauthCodeParameters
import ru.evtatia.sdk.auth.api.account.socialAccount.model.VkOauthCodeParameters
import ru.evtatia.sdk.auth.api.model.ErrorContactTechnicalSupport
import ru.evtatia.sdk.auth.api.model.FeatureFailure
import ru.evtatia.sdk.auth.finishing.failure.AuthFinishingFailure
import ru.evtatia.sdk.auth.finishing.failure.presentation.AuthFinishingFailureController
import ru.evtatia.sdk.auth.passport.PassportProfile.Action
import ru.evtatia.sdk.auth.passport.PassportProfile.Effect
import ru.evtatia.sdk.auth.passport.PassportProfile.State
import ru.evtatia.sdk.auth.passport.presentation.PassportProfileController
import ru.evtatia.sdk.auth.router.AuthRoute
import ru.evtatia.sdk.auth.router.auth.DefaultNavigationActions
import ru.evtatia.sdk.auth.socialAccounts.esia.EsiaActivity
import ru.evtatia.sdk.auth.socialAccounts.sberId.SberIdActivity
import ru.evtatia.sdk.auth.socialAccounts.vkId.VkIdActivity
import ru.evtatia.sdk.auth.utils.ResourceMapper
import ru.evtatia.sdk.march.RuntimeViewModel
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInControllersTest {
    /**
     * Has no logic of its own: tests set states directly and emit effects and exceptions
     * themselves, and every action the controller sends is only appended, in order, to actions.
     */
    private class TestViewModel<S, A, E>(state: S) : RuntimeViewModel<S, A, E> {
        val actions = mutableListOf<A>()
        override val states = MutableStateFlow(state)
        /**
         * There is no replay, so an effect emitted before the controller starts collecting is
         * dropped. The extra buffer lets tryEmit succeed while a collector is busy, with up to 8
         * values pending.
         */
        override val effects = MutableSharedFlow<E>(extraBufferCapacity = 8)
        override val exceptions = MutableSharedFlow<Throwable>(extraBufferCapacity = 8)
        override fun handleAction(action: A) { actions += action }
    }

    /**
     * Records only the name of each call, so tests check which calls were made and in what order,
     * not the routes passed.
     */
    private class Navigation : DefaultNavigationActions {
        val calls = mutableListOf<String>()
        override fun cancelProcess() { calls += "cancel" }
        override fun reset() { calls += "reset" }
        override fun navigate(process: AuthRoute, route: AuthRoute) { calls += "navigate" }
    }

    /**
     * Dialogs and sheets open their own Compose roots, so searching every recorded root also finds
     * text inside popups.
     */
    private val roots = mutableSetOf<ViewRootForTest>()

    /**
     * The hook is global, so stopTracking clears it after each test; otherwise later tests would
     * keep adding to this instance's set.
     */
    @Before fun trackRoots() { ViewRootForTest.onViewCreatedCallback = { roots += it } }

    @After fun stopTracking() { ViewRootForTest.onViewCreatedCallback = null }

    /**
     * Twenty steps of 50 ms give one second of virtual time in all, enough for effect collection,
     * recomposition and dialog changes to settle.
     */
    private fun idle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /**
     * Depth-first: the node comes first, then each child's whole subtree.
     */
    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    /**
     * Roots no longer attached, such as dismissed dialogs, are skipped, so closed windows stop
     * counting as shown. The unmerged tree keeps each Text node's own text.
     */
    private fun nodes() = roots.filter { it.view.isAttachedToWindow }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    /**
     * Matches a substring of any text entry, so a short label also matches a longer line that
     * contains it.
     */
    private fun SemanticsNode.has(text: String) =
        config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text }

    private fun shows(text: String) = nodes().any { it.has(text) }

    /**
     * Among clickable nodes whose subtree contains the text, the one with the smallest subtree
     * wins. That is the innermost clickable, so a button inside a clickable container is chosen
     * over the container. minBy throws when nothing matches, which fails the test.
     */
    private fun click(text: String) {
        nodes().filter { SemanticsActions.OnClick in it.config && all(it).any { n -> n.has(text) } }
            .minBy { all(it).size }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Starts a fresh activity; only its windows are searched from then on. */
    private fun <A : Activity> start(type: Class<A>): A {
        // Clearing before building means every root created during setup belongs to the new
        // activity.
        roots.clear()
        return Robolectric.buildActivity(type).setup().get()
    }

    /**
     * One instance serves every finishing screen set up within a test, so an emitted effect
     * reaches whichever controller is collecting at that moment.
     */
    private val finishingVm = TestViewModel<AuthFinishingFailure.State, AuthFinishingFailure.Action, AuthFinishingFailure.Effect>(AuthFinishingFailure.State())

    private fun finishing(activity: ComponentActivity, navigation: Navigation = Navigation()) = activity.apply {
        // The phone number passed here is what the support sheet shows and what the dial intent
        // carries.
        setContent { AuthFinishingFailureController(finishingVm, "+70000000000", "help@example.com", "Вход не завершён", navigation) }
        idle()
    }

    private val vm = TestViewModel<State, Action, Effect>(State(linkedAccounts = setOf(VK)))

    private fun passport(
        config: Config = Config(ProcessType.PHONE, "token", listOf(VK, SBER, ESIA)),
        resultData: ResultData = ResultData(),
        remoteConfig: RemoteConfig = RemoteConfig()
    ) = start(ComponentActivity::class.java).apply {
        setContent {
            PassportProfileController(vm, AuthRoute.PassportProfile("user-1"), config, remoteConfig, resultData,
                ResourceMapper(this), Navigation(), onChangeName = {})
        }
        idle()
    }

    /**
     * tryEmit never suspends; the idle that follows lets the controller's collector run before the
     * test reads the screen.
     */
    private fun <E> TestViewModel<*, *, E>.emit(effect: E) { effects.tryEmit(effect); idle() }

    @Test
    fun supportSheetSendsContactActionsAndCallOpensDialer() {
        val activity = finishing(start(ComponentActivity::class.java))
        finishingVm.emit(AuthFinishingFailure.Effect.ShowContactsDialog)
        assertTrue(shows("Служба поддержки: +70000000000"))
        click("Написать в поддержку")
        click("Позвонить")
        assertEquals(listOf(AuthFinishingFailure.Action.OpenEmail, AuthFinishingFailure.Action.OpenPhone), finishingVm.actions)

        finishingVm.emit(AuthFinishingFailure.Effect.CallPhone)
        // CallPhone makes the controller itself start an ACTION_DIAL intent, building the tel: URI
        // from the phone number given in finishing.
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+70000000000", dial.dataString)
    }

    @Test
    fun finishCancelsProcessInEntryActivityAndResetsElsewhere() {
        val inEntry = Navigation()
        // Finish goes through different navigation calls depending on the host: inside
        // AuthEntryActivity it cancels the process, while in another activity the close button
        // resets.
        finishing(start(AuthEntryActivity::class.java), inEntry)
        finishingVm.emit(AuthFinishingFailure.Effect.Finish)
        assertEquals(listOf("cancel"), inEntry.calls)

        val elsewhere = Navigation()
        finishing(start(ComponentActivity::class.java), elsewhere)
        click("Закрыть")
        assertEquals(listOf("reset"), elsewhere.calls)
    }

    @Test
    fun exceptionShowsDefaultError() {
        val activity = finishing(start(ComponentActivity::class.java))
        // Only the generic error string may appear; the exception's message must stay hidden.
        finishingVm.exceptions.tryEmit(IllegalStateException("hidden detail"))
        idle()
        assertTrue(shows(activity.getString(R.string.auth_default_error)))
        assertFalse(shows("hidden detail"))
    }

    @Test
    fun confirmDialogsSendConfirmActionsAndCloseOnDismiss() {
        passport(remoteConfig = RemoteConfig(sberIdUnboundDialogText = "Отвязать Сбер?"))
        listOf(
            Triple(Effect.ShowChangeEmailConfirmDialog, "Изменить почту?", Action.ConfirmChangeEmail),
            Triple(Effect.ShowChangePasswordConfirmDialog, "Изменить пароль?", Action.ConfirmChangePassword),
            Triple(Effect.ShowChangePhoneConfirmDialog, "Изменить телефон?", Action.ConfirmChangePhone),
            Triple(Effect.ShowUnbindSocialAccountDialog(SBER), "Отвязать Сбер?", Action.UnbindSocialAccount(SBER)),
            Triple(Effect.ShowUnbindSocialAccountDialog(VK), "Отвязать аккаунт VK ID?", Action.UnbindSocialAccount(VK)),
            Triple(Effect.ShowSocialAccountDialog(ESIA), "Привязать аккаунт Госуслуги?", Action.StartBindingSocialAccount(ESIA))
        ).forEach { (effect, text, action) ->
            vm.emit(effect)
            // After confirming, the action is sent but the dialog text is still shown. Only the
            // cancel button closes the dialog, and the assertions check both steps.
            click("Подтвердить")
            assertEquals(action, vm.actions.last())
            assertTrue(text, shows(text))
            click("Отмена")
            assertFalse(text, shows(text))
        }
    }

    @Test
    fun bindSuccessUsesRemoteTextForSberOnly() {
        // This remote config is passed inside Config, not as the remoteConfig argument. The
        // success text from it is used for SBER only, and VK keeps its built-in text.
        passport(Config(ProcessType.PHONE, "token", listOf(VK, SBER), RemoteConfig(sberIdBoundSuccessText = "Сбер ID готов")))
        vm.emit(Effect.ShowBindSuccessDialog(VK))
        assertTrue(shows("Аккаунт VK ID привязан"))
        assertFalse(shows("Сбер ID готов"))
        vm.emit(Effect.ShowBindSuccessDialog(SBER))
        assertTrue(shows("Сбер ID готов"))
    }

    @Test
    fun socialAccountServiceLaunchesProviderAndCancelledResultCancelsBinding() {
        val activity = passport()
        listOf(
            ConnectSocialAccountEnterOAuthCode(VK, VkOauthCodeParameters()) to VkIdActivity::class.java,
            ConnectSocialAccountEnterOAuthCode(SBER, SberOauthCodeParameters()) to SberIdActivity::class.java,
            ConnectSocialAccountEnterOAuthCode(ESIA, EsiaOauthCodeParameters()) to EsiaActivity::class.java
        ).forEach { (process, type) ->
            vm.emit(Effect.OpenSocialAccountService(process))
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(type.name, started.intent.component?.className)
            // A canceled result from any of the three provider activities is turned into
            // CancelBinding.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            idle()
            assertEquals(Action.CancelBinding, vm.actions.last())
        }
        // A provider paired with another provider's parameters starts no activity; the default
        // error is shown instead.
        vm.emit(Effect.OpenSocialAccountService(ConnectSocialAccountEnterOAuthCode(VK, EsiaOauthCodeParameters())))
        assertTrue(shows(activity.getString(R.string.auth_default_error)))
    }

    @Test
    fun technicalSupportFailureOpensSupportSheet() {
        val activity = passport()
        vm.emit(Effect.ShowFailure(FeatureFailure("other")))
        assertTrue(shows(activity.getString(R.string.auth_default_error)))
        assertFalse(shows("Обратитесь в службу поддержки"))
        // Only a failure carrying ErrorContactTechnicalSupport opens the support sheet; the plain
        // failure emitted earlier shows just the default error.
        vm.emit(Effect.ShowFailure(FeatureFailure(ErrorContactTechnicalSupport)))
        assertTrue(shows("Обратитесь в службу поддержки"))
    }

    @Test
    fun backReturnsUpdatedAccountOrSendsFinishWithCancel() {
        // With userAccountWasUpdated, Back makes the screen finish itself with RESULT_OK and the
        // route's user id under userAccount. Without it, Back only sends FinishWithCancel and the
        // activity stays open.
        val updated = passport(resultData = ResultData(userAccountWasUpdated = true))
        click("Назад")
        assertEquals(Activity.RESULT_OK, shadowOf(updated).resultCode)
        assertEquals("user-1", shadowOf(updated).resultIntent.getStringExtra("userAccount"))
        assertTrue(updated.isFinishing)

        val unchanged = passport()
        click("Назад")
        assertEquals(Action.FinishWithCancel, vm.actions.last())
        assertFalse(unchanged.isFinishing)
    }

    @Test
    fun retrySendsInitByProcessType() {
        // The state is set before the screens start, so the first composition already shows the
        // failure with its retry button. Because vm is a field, the second passport screen sees
        // the same state.
        vm.states.value = State(failure = FeatureFailure("down"))
        passport()
        click("Повторить")
        passport(Config(ProcessType.EMAIL, "token"))
        click("Повторить")
        // A PHONE process retries with Init and an EMAIL process retries with InitEmailProcess,
        // each carrying the token from its Config.
        assertEquals(listOf(Action.Init("token"), Action.InitEmailProcess("token")), vm.actions)
    }
}
