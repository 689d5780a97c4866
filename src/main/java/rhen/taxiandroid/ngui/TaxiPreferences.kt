package rhen.taxiandroid.ngui

import android.content.Context

/**
 * Настройки приложения.
 *
 * @param context Контекст приложения.
 */
class TaxiPreferences(context: Context) {

    private val prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * @return Включена ли оплата по карте.
     */
    fun payByCardEnabled(): Boolean = prefs.getBoolean(PAY_BY_CARD, false)

    /**
     * @return Адрес диспетчерского сервера.
     */
    fun host(): String = prefs.getString(HOST, "") ?: ""

    /**
     * @return Порт диспетчерского сервера.
     */
    fun port(): Int = prefs.getInt(PORT, 0)

    companion object {
        const val NAME: String = "taxi"
        const val PAY_BY_CARD: String = "paybycard"
        const val HOST: String = "host"
        const val PORT: String = "port"
    }
}
