package rhen.taxiandroid.protocol

/**
 * Текущий заказ водителя.
 *
 * @param idx Номер заказа.
 */
data class Order(val idx: Int)

/**
 * Состояние клиента, сообщённое сервером.
 */
data class ClientState(private val state: Int, private val message: String, private val photoButtonText: String, private val order: Order) {

    fun state(): Int = state

    fun message(): String = message

    fun photoButtonText(): String = photoButtonText

    fun order(): Order = order
}
