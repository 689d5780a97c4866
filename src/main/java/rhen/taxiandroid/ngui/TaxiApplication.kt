package rhen.taxiandroid.ngui

import android.app.Application

import rhen.taxiandroid.comm.Session

/**
 * Приложение: хранит единственный сеанс связи с диспетчерским сервером.
 */
class TaxiApplication : Application() {

    /**
     * Сеанс связи с сервером.
     */
    val session: Session by lazy { Session(this) }
}
