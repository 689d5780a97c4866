/*
 * Runs under JUnit only to render the launcher activity against a server that is already running.
 * It writes the loopback host and the port from the taxi.port system property into the
 * preferences. It then builds the launcher activity from the manifest and prints the state text
 * and the captions of the visible buttons.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.view.View
import android.widget.TextView
import java.net.InetAddress
import lime.taxi.driver.id192.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Запуск приложения (не тест): Robolectric как хост открывает активность запуска из манифеста,
 * настроенную на сервер на порту из свойства taxi.port, и печатает то, что показывает экран.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchScreen {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // Without -Dtaxi.port, Integer.getInteger gives null, and unboxing it for putInt throws
        // NullPointerException before anything launches.
        app.getSharedPreferences(TaxiPreferences.NAME, 0).edit()
            .putString(TaxiPreferences.HOST, InetAddress.getLoopbackAddress().hostAddress)
            .putInt(TaxiPreferences.PORT, Integer.getInteger("taxi.port")).commit()

        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() drives the activity through create, start, resume and visible, so the views
        // exist before they are read.
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

        println(activity.findViewById<TextView>(R.id.tvStateText).text)
        for (id in listOf(R.id.btnStateClient, R.id.btnPhotoosmotr, R.id.btnChangeTariff, R.id.btnPayByCard, R.id.btnExit)) {
            val button = activity.findViewById<TextView>(id)
            if (button.visibility == View.VISIBLE)
                println("[" + button.text + "]")
        }
    }
}
