/*
 * Keeps one TCP connection to the dispatch server, opened on first use. Each public call becomes a
 * tab-joined request line, and the matching reply line is read back. Replies that are not awaited
 * are counted and read off before the next awaited reply, so replies stay paired with requests in
 * order. After a state-changing call, STATE is read again and frmStateClient is restarted if the
 * cached ClientState differs; clientState() serves that cache. I/O failures surface as
 * CommunicationException.
 */
package rhen.taxiandroid.comm

import android.content.Context
import android.content.Intent
import android.widget.Toast
import java.io.BufferedReader
import java.io.IOException
import java.io.Writer
import java.net.Socket

import rhen.taxiandroid.ngui.TaxiPreferences
import rhen.taxiandroid.ngui.frmStateClient
import rhen.taxiandroid.protocol.AbstractPacketSimpleResponse
import rhen.taxiandroid.protocol.ClientState
import rhen.taxiandroid.protocol.Order

/**
 * Сеанс связи с диспетчерским сервером: одно соединение TCP, запрос и ответ — по строке (UTF-8, поля
 * через табуляцию), ответ начинается с признака успеха "1"/"0" и текста.
 */
class Session(private val context: Context) {

    /**
     * A reply of just "0" splits into a single field, so the message falls back to empty. Only an
     * exact "1" counts as success.
     */
    private class PacketSimpleResponse(fields: List<String>) : AbstractPacketSimpleResponse(fields[0] == "1", fields.getOrElse(1) { "" })

    /**
     * Both stay null until the first request opens the socket from the preferences' host and port.
     * After that, every request of this Session uses that one connection.
     */
    private var reader: BufferedReader? = null
    private var writer: Writer? = null
    // Ответы, которых не ждали: пропускаются перед следующим
    private var skippedReplies = 0
    private var clientState: ClientState? = null

    /**
     * @return Поля ответа или null, если ответа не ждали.
     */
    private fun request(vararg request: Any, waitReply: Boolean = true): List<String>? {
        try {
            if (writer == null) {
                val preferences = TaxiPreferences(context)
                val socket = Socket(preferences.host(), preferences.port())
                reader = socket.getInputStream().bufferedReader()
                writer = socket.getOutputStream().bufferedWriter()
            }
            // Arguments go through toString and are joined by tabs, e.g. rateOrder(1042, 5) sends
            // "RATE\t1042\t5". Values must not contain tabs or line breaks, since those separate
            // fields and requests.
            writer!!.write(request.joinToString("\t") + "\n")
            writer!!.flush()

            // The server answers every line in order, so the unread reply is counted here and
            // discarded later.
            if (!waitReply) {
                skippedReplies++
                return null
            }
            // Example: openShift(false) sends OPENSHIFT, then changeState's STATE request reads
            // and drops the OPENSHIFT reply here before reading its own.
            while (skippedReplies > 0) {
                reader!!.readLine()
                skippedReplies--
            }
            // End of stream is turned into an IOException so it is reported like any other I/O
            // failure.
            val reply = reader!!.readLine() ?: throw IOException("Сервер закрыл соединение")

            // Kotlin's split keeps trailing empty fields, so "1\t\t0\t\t0" yields five fields.
            return reply.split("\t")
        }
        catch (e: IOException) {
            throw CommunicationException("Ошибка связи с сервером", e)
        }
    }

    private fun simpleRequest(vararg request: Any, waitReply: Boolean = true): AbstractPacketSimpleResponse? =
        request(*request, waitReply = waitReply)?.let { PacketSimpleResponse(it) }

    private fun readClientState(): ClientState {
        val fields = request("STATE")!!

        // The success flag in field 0 is not checked. For example, "1\tText\t2\tPhoto\t1042" gives
        // state 2, message "Text", caption "Photo" and order 1042. A non-numeric field throws
        // NumberFormatException, which is not wrapped.
        return ClientState(fields[2].toInt(), fields[1], fields[3], Order(fields[4].toInt()))
    }

    /**
     * Запрос, после которого состояние читается заново; изменилось — экран состояния создаётся снова.
     */
    private fun changeState(request: String, waitReply: Boolean = true): AbstractPacketSimpleResponse? {
        val packet = simpleRequest(request, waitReply = waitReply)
        // STATE is read even when the request's own reply was not awaited, so this call blocks for
        // at least one reply.
        val state = readClientState()

        // ClientState is a data class, so the screen restarts when any of its four fields changes,
        // or when no state was cached yet.
        if (state != clientState) {
            clientState = state
            // The context is the application, so NEW_TASK is needed to start an activity.
            // CLEAR_TOP removes whatever is above an existing frmStateClient.
            context.startActivity(Intent(context, frmStateClient::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }

        return packet
    }

    /**
     * @return Состояние клиента (при первом обращении запрашивается у сервера).
     */
    fun clientState(): ClientState = clientState ?: readClientState().also { clientState = it }

    fun openShift(waitReply: Boolean): AbstractPacketSimpleResponse? = changeState("OPENSHIFT", waitReply)

    fun closeOrder(): AbstractPacketSimpleResponse? = changeState("CLOSEORDER")

    fun closeOffer(): AbstractPacketSimpleResponse? = changeState("CLOSEOFFER")

    fun requestCreditInfo(): AbstractPacketSimpleResponse? = simpleRequest("CREDITINFO")

    fun requestCredit(): AbstractPacketSimpleResponse = simpleRequest("CREDIT")!!

    fun requestPhotoInspectionInfo(): AbstractPacketSimpleResponse? = simpleRequest("INSPECTIONINFO")

    fun startPhotoInspection(waitReply: Boolean): AbstractPacketSimpleResponse? = simpleRequest("INSPECTION", waitReply = waitReply)

    /**
     * @param type Тип новости (1 — тариф, 3 — оплата по карте, 6 — подтверждение номера).
     */
    fun requestNews(type: Int): AbstractPacketSimpleResponse = simpleRequest("NEWS", type)!!

    fun rateOrder(idx: Int, rate: Int): AbstractPacketSimpleResponse? = simpleRequest("RATE", idx, rate)

    fun logout(waitReply: Boolean): AbstractPacketSimpleResponse? = simpleRequest("LOGOUT", waitReply = waitReply)

    fun showMessage(title: String, text: String) {
        Toast.makeText(context, title + "\n" + text, Toast.LENGTH_LONG).show()
    }

    fun showErrorMessage(title: String, text: String) {
        showMessage(title, text)
    }
}
