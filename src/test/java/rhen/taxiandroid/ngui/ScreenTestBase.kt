/*
 * Gives the screen tests a DispatchServer built from driver.properties plus per-test overrides,
 * and points the app's preferences at it. Activities are launched and followed through
 * Robolectric; next pops the latest started intent, checks its class and builds that activity.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import java.io.File
import java.net.InetAddress
import java.util.Properties
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DispatchServer

/**
 * Общее для тестов: заменитель сервера с данными из stubs/driver.properties и запуск форм.
 */
abstract class ScreenTestBase {

    lateinit var server: DispatchServer

    /**
     * Запуск сервера с данными водителя, изменёнными [changes], и настройка приложения на него.
     */
    fun startServer(vararg changes: Pair<String, String>, payByCard: Boolean = false) {
        val data = Properties()
        // The path is relative to the working directory of the test run.
        File("stubs/driver.properties").bufferedReader().use { data.load(it) }
        // Each pair replaces one key, e.g. "state" to "2" makes STATE report state 2.
        changes.forEach { data.setProperty(it.first, it.second) }
        server = DispatchServer(data)
        RuntimeEnvironment.getApplication().getSharedPreferences(TaxiPreferences.NAME, 0).edit()
            .putString(TaxiPreferences.HOST, InetAddress.getLoopbackAddress().hostAddress)
            .putInt(TaxiPreferences.PORT, server.port())
            .putBoolean(TaxiPreferences.PAY_BY_CARD, payByCard).commit()
    }

    @After
    fun stopServer() {
        // Tests that never start a server leave the field uninitialized, so there is nothing to
        // stop.
        if (this::server.isInitialized)
            server.stop()
    }

    fun launch(intent: Intent? = null): frmStateClient = Robolectric.buildActivity(frmStateClient::class.java, intent).setup().get()

    /**
     * Открытие формы, запущенной последней.
     */
    fun <T : Activity> next(type: Class<T>): T {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

        // Each call consumes one started intent, so calls must follow the order in which
        // activities were started.
        assertEquals(type.name, intent.component?.className)

        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
