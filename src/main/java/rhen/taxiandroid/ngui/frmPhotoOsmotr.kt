package rhen.taxiandroid.ngui

import android.os.Bundle
import android.widget.TextView

import lime.taxi.driver.id192.R

/**
 * Форма фотоосмотра: начинает фотоосмотр на сервере и показывает ответ.
 */
class frmPhotoOsmotr : TaxiBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frmtext)

        findViewById<TextView>(R.id.tvText).text = session().startPhotoInspection(true)?.message
    }
}
