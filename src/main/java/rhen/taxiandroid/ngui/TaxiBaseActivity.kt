package rhen.taxiandroid.ngui

import android.app.Activity

import rhen.taxiandroid.comm.Session

/**
 * Базовая форма приложения.
 */
open class TaxiBaseActivity : Activity() {

    /**
     * @return Сеанс связи с сервером.
     */
    fun session(): Session = (application as TaxiApplication).session

    /**
     * @return Настройки приложения.
     */
    fun preferences(): TaxiPreferences = TaxiPreferences(this)
}
