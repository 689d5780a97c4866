/*
 * Launches frmStateClient under Robolectric against a DispatchServer and checks the forms its
 * buttons open: the confirmation form, news forms by type, and the photo inspection form.
 * confirmationOfStateButton launches the screen, clicks the state button and builds the
 * frmConfirmation that was started. confirm then clicks that form's button and hands its result
 * back to the screen.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import lime.taxi.driver.id192.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Формы, которые открывает экран состояния клиента.
 */
@RunWith(RobolectricTestRunner::class)
class FormsTest : ScreenTestBase() {

    private fun Activity.text(): String = findViewById<TextView>(R.id.tvText).text.toString()

    /**
     * Нажатие на кнопку формы подтверждения и передача её результата экрану состояния.
     */
    private fun confirm(screen: frmStateClient, confirmation: frmConfirmation) {
        confirmation.findViewById<Button>(R.id.btnConfirm).performClick()
        // receiveResult matches confirmation.intent to the request that started it, so the
        // screen's onActivityResult sees the original request code.
        shadowOf(screen).receiveResult(confirmation.intent, shadowOf(confirmation).resultCode, shadowOf(confirmation).resultIntent)
    }

    /**
     * Экран состояния и форма подтверждения, открытая его кнопкой состояния.
     */
    private fun confirmationOfStateButton(): Pair<frmStateClient, frmConfirmation> {
        val screen = launch()
        screen.findViewById<Button>(R.id.btnStateClient).performClick()

        return screen to next(frmConfirmation::class.java)
    }

    @Test
    fun confirmedPhotoInspectionOpensThePhotoForm() {
        startServer("state" to "2")
        val (screen, confirmation) = confirmationOfStateButton()

        assertTrue(confirmation.text().contains("автомобиля.\nСнимите"))
        assertEquals("Фотоосмотр", confirmation.findViewById<Button>(R.id.btnConfirm).text)
        confirm(screen, confirmation)
        // INSPECTION is answered with "Фотоосмотр начат" only when the server's inspection value
        // is non-empty, so this also shows that the request reached the server.
        assertEquals("Фотоосмотр начат", next(frmPhotoOsmotr::class.java).text())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun photoInspectionBackedOutOfDoesNothing() {
        // An empty inspection value makes INSPECTIONINFO fail, and the confirmation's button is
        // expected to stay GONE.
        startServer("state" to "2", "inspection" to "")
        val (screen, confirmation) = confirmationOfStateButton()

        assertEquals(View.GONE, confirmation.findViewById<Button>(R.id.btnConfirm).visibility)
        confirmation.onBackPressed()
        // Backing out leaves the default RESULT_CANCELED, and no result intent is passed.
        shadowOf(screen).receiveResult(confirmation.intent, shadowOf(confirmation).resultCode, null)
        // Application-level queue of started activities: the photo form would have appeared here.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun promisedPaymentReplyReplacesTheStateText() {
        startServer("state" to "5")
        val (screen, confirmation) = confirmationOfStateButton()

        // The server sends a backslash followed by n, not a line break. The expected real line
        // break shows the text is unescaped before it reaches the form.
        assertEquals("Обещанный платёж: 300 руб.\nБаланс: -120 руб.", confirmation.text())
        confirm(screen, confirmation)
        // CREDIT adds the credit to the balance, -120 + 300 = 180, and its reply replaces the
        // state text.
        assertEquals("Обещанный платёж зачислен. Баланс: 180 руб.", screen.findViewById<TextView>(R.id.tvStateText).text)
    }

    @Test
    fun phoneConfirmationShowsNewsSix() {
        startServer("state" to "17")
        launch().findViewById<Button>(R.id.btnStateClient).performClick()

        // State 17 maps to news type 6, which is phone-number confirmation.
        assertEquals(server.data.getProperty("news.6"), next(frmNews::class.java).text())
    }

    @Test
    fun tariffButtonShowsNewsOne() {
        startServer()
        launch().findViewById<Button>(R.id.btnChangeTariff).performClick()

        assertEquals(server.data.getProperty("news.1"), next(frmNews::class.java).text())
    }

    @Test
    fun payByCardShowsNewsThreeWhenEnabled() {
        startServer(payByCard = true)
        launch().findViewById<Button>(R.id.btnPayByCard).performClick()

        assertEquals(server.data.getProperty("news.3"), next(frmNews::class.java).text())
    }

    @Test
    fun payByCardDisabledIsHiddenAndDoesNothing() {
        startServer()
        val screen = launch()
        val button = screen.findViewById<Button>(R.id.btnPayByCard)

        assertEquals(View.GONE, button.visibility)
        // The handler is called directly to show it starts nothing even when invoked while its
        // button is hidden.
        screen.onClickBtnPayByCard(button)
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
