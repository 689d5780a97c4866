/*
 * Launches frmStateClient against a DispatchServer set to various states. It checks the text,
 * which buttons show, the size of the scrolling text area, key handling, and what each button
 * sends or starts. Server effects are read back from server.data, which the server updates in
 * memory, so a test can assert on the state or rating a request left behind.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import lime.taxi.driver.id192.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Экран состояния клиента с заменителем сервера.
 */
@RunWith(RobolectricTestRunner::class)
class StateScreenTest : ScreenTestBase() {

    private fun frmStateClient.button(id: Int): Button = findViewById(id)

    private fun frmStateClient.text(): String = findViewById<TextView>(R.id.tvStateText).text.toString()

    @Test
    fun showsTheServersMessageAndTheButtonsOfTheState() {
        startServer("state" to "2", "message" to "Нужен фотоосмотр", "photobutton" to "Осмотр")
        val screen = launch()

        assertEquals("Нужен фотоосмотр", screen.text())
        // This caption is not taken from the server's data, unlike the message and the
        // photo-button caption.
        assertEquals("Пройти фотоосмотр", screen.button(R.id.btnStateClient).text)
        assertEquals("Осмотр", screen.button(R.id.btnPhotoosmotr).text)
        assertEquals(View.VISIBLE, screen.button(R.id.btnExit).visibility)
        assertEquals(View.GONE, screen.button(R.id.btnPayByCard).visibility)
        // Область текста высотой с текст
        val textView = screen.findViewById<TextView>(R.id.tvStateText)
        // When the text fits, the scroll area is expected to be exactly as tall as the measured
        // text.
        assertEquals(textView.measuredHeight, screen.findViewById<View>(R.id.scrollState).layoutParams.height)
    }

    @Test
    fun hidesThePhotoButtonWithoutCaption() {
        startServer("state" to "2", "photobutton" to "")
        assertEquals(View.GONE, launch().button(R.id.btnPhotoosmotr).visibility)
    }

    @Test
    fun limitsTheTextAreaToTheRoomBetweenThePanels() {
        // A 100-line appname makes the text far taller than the room between the panels, so the
        // scroll area's height must end up below the text's measured height.
        val screen = launch(Intent().putExtra("appname", "Клон\n".repeat(100)))
        val scroll = screen.findViewById<View>(R.id.scrollState)

        assertTrue(scroll.layoutParams.height < screen.findViewById<TextView>(R.id.tvStateText).measuredHeight)
    }

    @Test
    fun stateZeroClosesTheScreen() {
        startServer("state" to "0")
        assertTrue(launch().isFinishing)
    }

    @Test
    fun incompatibleAppOpensItsSettings() {
        // No server is started: the pkgname and appname extras alone yield the settings prompt.
        val screen = launch(Intent().putExtra("pkgname", "com.example.clone").putExtra("appname", "Клон"))

        assertTrue(screen.text().contains("'Клон'"))
        assertEquals("Настройка", screen.button(R.id.btnStateClient).text)
        screen.button(R.id.btnStateClient).performClick()
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The package name from the extra becomes a "package:" URI for the application-details
        // settings screen.
        assertEquals(Uri.parse("package:com.example.clone"), settings.data)
    }

    @Test
    fun backKeyDoesNothing() {
        startServer()
        val screen = launch()

        // true means the key event was consumed, and the screen stays open.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(screen.isFinishing)
    }

    /**
     * Нажатие на кнопку состояния переводит сервер в состояние 0, и экран создаётся заново.
     */
    private fun stateButtonEndsInStateZero(state: String) {
        // The server allows OPENSHIFT only from state 1, CLOSEORDER from 11 or 15 and CLOSEOFFER
        // from 151; each of these moves it to state 0.
        startServer("state" to state)
        launch().button(R.id.btnStateClient).performClick()

        assertEquals("0", server.data.getProperty("state"))
        // The session restarts the screen through the application context, so the new
        // frmStateClient shows up in the application's queue, sees state 0 and finishes.
        assertTrue(next(frmStateClient::class.java).isFinishing)
    }

    @Test
    fun opensTheShift() = stateButtonEndsInStateZero("1")

    @Test
    fun closesTheOrder() = stateButtonEndsInStateZero("15")

    @Test
    fun closesTheOffer() = stateButtonEndsInStateZero("151")

    @Test
    fun photoButtonInStateTwoShowsTheRefusal() {
        // With an empty inspection value, INSPECTIONINFO fails and its text "Фотоосмотр не
        // требуется" is expected in a toast.
        startServer("state" to "2", "inspection" to "")
        launch().button(R.id.btnPhotoosmotr).performClick()

        assertTrue(ShadowToast.getTextOfLatestToast().contains("Фотоосмотр не требуется"))
    }

    @Test
    fun photoButtonInStateTwoShowsABrokenConnection() {
        startServer("state" to "2")
        val screen = launch()
        // Stopping closes every accepted socket, so the screen's next request fails, which the
        // screen reports by toast.
        server.stop()
        screen.button(R.id.btnPhotoosmotr).performClick()

        assertTrue(ShadowToast.getTextOfLatestToast().contains("Ошибка при отправке сообщения!"))
    }

    @Test
    fun photoButtonInOtherStatesAsksForConfirmation() {
        startServer("state" to "3")
        launch().button(R.id.btnPhotoosmotr).performClick()

        assertTrue(next(frmConfirmation::class.java).findViewById<TextView>(R.id.tvText).text.startsWith("Пройдите фотоосмотр"))
    }

    @Test
    fun exitLogsOut() {
        startServer()
        val screen = launch()
        screen.button(R.id.btnExit).performClick()

        // The toast text comes from the screen itself, not from the server's LOGOUT reply.
        assertEquals("ВЫХОД", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        // Polls for up to 100 × 20 ms = 2 s. The server handles each connection on its own thread,
        // and the client need not wait for the reply.
        for (i in 1..100) {
            if (server.data.getProperty("online") == "0")
                break
            Thread.sleep(20)
        }
        assertEquals("0", server.data.getProperty("online"))
    }

    @Test
    fun ratingResultIsSentThenTheOrderClosed() {
        startServer("state" to "11")
        val screen = shadowOf(launch())
        // Request code 3 with rate 5 in state 11: RATE is stored under the current order (1042),
        // then CLOSEORDER, which is allowed from 11, moves the server to state 0.
        screen.callOnActivityResult(3, Activity.RESULT_OK, Intent().putExtra("rate", 5))

        assertEquals("5", server.data.getProperty("rating.1042"))
        assertEquals("0", server.data.getProperty("state"))

        // Без данных оценка 0
        server.data.setProperty("state", "11")
        // With no result intent, a rate of 0 is sent, overwriting the earlier 5.
        screen.callOnActivityResult(3, Activity.RESULT_OK, null)
        assertEquals("0", server.data.getProperty("rating.1042"))
    }
}
