/*
 * Shows the message of the server's NEWS reply for the type in the showtype extra (0 when
 * missing), whether or not the request succeeded.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.widget.TextView

import lime.taxi.driver.id192.R

/**
 * Форма новостей: текст сервера для типа "showtype".
 */
class frmNews : TaxiBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frmtext)

        findViewById<TextView>(R.id.tvText).text = session().requestNews(intent.getIntExtra("showtype", 0)).message
    }
}
