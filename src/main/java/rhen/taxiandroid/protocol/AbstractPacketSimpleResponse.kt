package rhen.taxiandroid.protocol

/**
 * Простой ответ сервера: признак успеха и текст.
 *
 * @param isSuccessful Выполнен ли запрос.
 * @param message      Текст ответа.
 */
abstract class AbstractPacketSimpleResponse(val isSuccessful: Boolean, val message: String)
