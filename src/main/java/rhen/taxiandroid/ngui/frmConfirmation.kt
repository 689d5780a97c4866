package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import lime.taxi.driver.id192.R

/**
 * Форма подтверждения: текст и кнопка, нажатие на которую завершает форму с RESULT_OK.
 */
class frmConfirmation : TaxiBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frmtext)

        findViewById<TextView>(R.id.tvText).text = intent.getStringExtra("text")

        val button = findViewById<Button>(R.id.btnConfirm)
        button.text = intent.getStringExtra("namebutton")
        button.setCompoundDrawablesWithIntrinsicBounds(intent.getIntExtra("iconid", 0), 0, 0, 0)
        // Кнопка показывается, только если сервер разрешил действие
        if (intent.getBooleanExtra("visiblebtn", false))
            button.visibility = View.VISIBLE
    }

    /**
     * Обработчик нажатия на кнопку подтверждения.
     *
     * @param view Виджет, по которому был произведен клик.
     */
    fun onClickBtnConfirm(view: View) {
        setResult(RESULT_OK)
        finish()
    }
}
