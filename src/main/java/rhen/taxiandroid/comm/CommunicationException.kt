package rhen.taxiandroid.comm

/**
 * Ошибка связи с сервером.
 */
class CommunicationException(message: String, cause: Throwable?) : Exception(message, cause)
