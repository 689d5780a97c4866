/*
 * Shows the driver client's state message and one main action button whose label, icon and action
 * depend on the numeric state from session().clientState(). When the activity is started with any
 * extras, it instead reports an incompatible application and turns the same button into a shortcut
 * to that application's system settings. onCreate reads the extras, sets the pay-by-card button
 * from preferences, then calls updateView, which fills the text, toggles the buttons and sizes the
 * scroll area. The click handlers branch on the same state values as updateView, so a new state
 * has to be added to both. Confirmation screens are started with request codes whose results
 * arrive in onActivityResult.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import lime.taxi.driver.id192.R

import rhen.taxiandroid.comm.CommunicationException
import rhen.taxiandroid.protocol.AbstractPacketSimpleResponse

class frmStateClient : TaxiBaseActivity() {

    /**
     * Переключатель, определяющий, что обнаружено несовместимое приложение.
     */
    private var incompatibleApp = false
    /**
     * Переключатель, определяющий, что открыты настройки приложений.
     */
    private var settingsOpened = false
    /**
     * Идентификатор пакета несовместимого приложения.
     */
    private var pkgName = ""
    /**
     * Имя приложения.
     */
    private var appName = ""

    /**
     * Получение доступной высоты экрана.
     *
     * @return Доступная высота экрана (в пикселях).
     */
    private fun computeAvailableHeight(): Int {
        // Верхняя панель
        val topPanel: LinearLayout = findViewById<LinearLayout>(R.id.layoutTop)

        // Measures the panel at exactly the display width with an unspecified height, so
        // measuredHeight holds its natural content height even before the layout pass has run.
        topPanel.measure(View.MeasureSpec.makeMeasureSpec(windowManager.defaultDisplay.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        // Нижняя панель
        val bottomPanel: LinearLayout = findViewById<LinearLayout>(R.id.layoutBottom)

        bottomPanel.measure(View.MeasureSpec.makeMeasureSpec(windowManager.defaultDisplay.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        @Suppress("DEPRECATION")
        val displayHeight: Int = windowManager.defaultDisplay.height

        // For example, a 1280 px display with a 150 px top panel and a 200 px bottom panel leaves
        // 1280 - 150 - 200 = 930 px for the state text.
        return displayHeight - topPanel.measuredHeight - bottomPanel.measuredHeight
    }


    /**
     * Обновление представления.
     */
    private fun updateView() {
        // The incompatible-application mode takes precedence, so the client state is not read at
        // all. btnExit and btnPayByCard are not touched here and keep the visibility set by the
        // layout and onCreate.
        if (incompatibleApp) {
            findViewById<TextView>(R.id.tvStateText).text = "Ошибка при запуске программы. Обнаружено несовместимое приложение '" + appName + "'."

            findViewById<Button>(R.id.btnStateClient).text = "Настройка"
            findViewById<Button>(R.id.btnStateClient).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnPhotoosmotr).visibility = View.GONE
            findViewById<Button>(R.id.btnChangeTariff).visibility = View.GONE
        }
        else {
            // The message is set for every state, including state 0 just before the screen closes.
            findViewById<TextView>(R.id.tvStateText).text = session().clientState().message()

            // Each branch sets only some of the buttons, and any button it does not mention keeps
            // its previous visibility. A state value not listed changes no buttons and shows only
            // the message.
            when (session().clientState().state()) {
                // finish does not return early, so resizeScrollView below still runs for state 0.
                0 -> finish()
                1 -> {
                    // The icon goes in the top drawable slot here and in state 2. States 5, 11,
                    // 15, 17 and 151 put their icon in the left slot instead.
                    findViewById<Button>(R.id.btnStateClient).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.accept), null, null)
                    findViewById<Button>(R.id.btnStateClient).text = "Открыть смену"
                    findViewById<Button>(R.id.btnStateClient).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnPhotoosmotr).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnChangeTariff).visibility = View.VISIBLE
                }
                2 -> {
                    findViewById<Button>(R.id.btnStateClient).setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.shoot), null, null)
                    findViewById<Button>(R.id.btnStateClient).text = "Пройти фотоосмотр"
                    findViewById<Button>(R.id.btnStateClient).visibility = View.VISIBLE
                    // The extra photo button appears only when the server supplies a non-empty
                    // label for it. An empty label hides the button.
                    if ("" != session().clientState().photoButtonText()) {
                        findViewById<Button>(R.id.btnPhotoosmotr).visibility = View.VISIBLE
                        findViewById<Button>(R.id.btnPhotoosmotr).text = session().clientState().photoButtonText()
                    }
                    else
                        findViewById<Button>(R.id.btnPhotoosmotr).visibility = View.GONE

                    findViewById<Button>(R.id.btnChangeTariff).visibility = View.VISIBLE
                }
                3 -> {
                    findViewById<Button>(R.id.btnStateClient).visibility = View.GONE
                    findViewById<Button>(R.id.btnPhotoosmotr).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnChangeTariff).visibility = View.VISIBLE
                }
                // State 4 hides all four action buttons, leaving the message and, unless hidden
                // elsewhere, the exit button.
                4 -> {
                    findViewById<Button>(R.id.btnStateClient).visibility = View.GONE
                    findViewById<Button>(R.id.btnPhotoosmotr).visibility = View.GONE
                    findViewById<Button>(R.id.btnChangeTariff).visibility = View.GONE
                    findViewById<Button>(R.id.btnPayByCard).visibility = View.GONE
                }
                5 -> {
                    findViewById<Button>(R.id.btnStateClient).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.accept), null, null, null)
                    findViewById<Button>(R.id.btnStateClient).text = "Обещанный платёж"
                    findViewById<Button>(R.id.btnStateClient).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnPhotoosmotr).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnChangeTariff).visibility = View.VISIBLE
                }
                // States 11, 15 and 151 share this layout. Clicking the button calls closeOrder
                // for 11 and 15, and closeOffer for 151.
                11 -> {
                    findViewById<Button>(R.id.btnStateClient).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.prev_32x8), null, null, null)
                    findViewById<Button>(R.id.btnStateClient).text = "Закрыть"
                    findViewById<Button>(R.id.btnStateClient).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnPhotoosmotr).visibility = View.GONE
                    findViewById<Button>(R.id.btnChangeTariff).visibility = View.GONE
                    findViewById<Button>(R.id.btnExit).visibility = View.GONE
                }
                15 -> {
                    findViewById<Button>(R.id.btnStateClient).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.prev_32x8), null, null, null)
                    findViewById<Button>(R.id.btnStateClient).text = "Закрыть"
                    findViewById<Button>(R.id.btnStateClient).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnPhotoosmotr).visibility = View.GONE
                    findViewById<Button>(R.id.btnChangeTariff).visibility = View.GONE
                    findViewById<Button>(R.id.btnExit).visibility = View.GONE
                }
                // In this state the main button opens frmNews with showtype 6, and the payment and
                // tariff buttons are hidden.
                17 -> {
                    findViewById<Button>(R.id.btnStateClient).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.accept), null, null, null)
                    findViewById<Button>(R.id.btnStateClient).text = "Подтвердить номер телефона"
                    findViewById<Button>(R.id.btnStateClient).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnPhotoosmotr).visibility = View.GONE
                    findViewById<Button>(R.id.btnChangeTariff).visibility = View.GONE
                    findViewById<Button>(R.id.btnPayByCard).visibility = View.GONE
                }
                151 -> {
                    findViewById<Button>(R.id.btnStateClient).setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.prev_32x8), null, null, null)
                    findViewById<Button>(R.id.btnStateClient).text = "Закрыть"
                    findViewById<Button>(R.id.btnStateClient).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnPhotoosmotr).visibility = View.GONE
                    findViewById<Button>(R.id.btnChangeTariff).visibility = View.GONE
                    findViewById<Button>(R.id.btnExit).visibility = View.GONE
                }
            }
        }

        // The resize must come after the text is set, because it measures the new message.
        resizeScrollView()
    }

    /**
     * Открытие настроек для приложения.
     *
     * @param context    Программный интерфейс для глобальной информации о среде приложения.
     * @param appPackageName Имя пакета.
     */
    private fun openAppSettings(context: Context, appPackageName: String) {
        val intent = Intent()
        val api = Build.VERSION.SDK_INT

        // From API 9 the standard application details screen is opened with a URI such as
        // package:<name>.
        if (api >= Build.VERSION_CODES.GINGERBREAD) {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts(PACKAGE_SCHEME, appPackageName, null)
        }
        else {
            // Android 2.2 и ниже
            val pkgExtraKey = if (api == Build.VERSION_CODES.FROYO) PKG_EXTRA_KEY else APP_PKG_EXTRA_KEY

            intent.action = Intent.ACTION_VIEW
            intent.setClassName(SETTINGS_PACKAGE, APP_DETAILS_CLASS)

            intent.putExtra(pkgExtraKey, appPackageName)
        }

        context.startActivity(intent)

        // This flag is cleared again in onWindowFocusChanged when this activity regains focus.
        settingsOpened = true
    }

    /**
     * Изменение размера виджета, отображающего состояние клиента.
     */
    private fun resizeScrollView() {
        // AT_MOST width lets the text wrap at the display width, and the unspecified height yields
        // the full height of the wrapped text.
        val widthMeasureSpec: Int = View.MeasureSpec.makeMeasureSpec(windowManager.defaultDisplay.width, View.MeasureSpec.AT_MOST)
        val heightMeasureSpec: Int = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

        findViewById<TextView>(R.id.tvStateText).measure(widthMeasureSpec, heightMeasureSpec)

        // The scroll view gets the smaller of the text height and the free height. With 930 px
        // free, a 400 px text gets 400 px with no empty space, while a 2000 px text gets 930 px
        // and scrolls.
        findViewById<ScrollView>(R.id.scrollState).layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minOf(findViewById<TextView>(R.id.tvStateText).measuredHeight, computeAvailableHeight()))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK is acted on, so a cancelled confirmation leaves the screen unchanged. The
        // request codes are tested with separate ifs, each matching at most one code.
        if (resultCode == Activity.RESULT_OK) {
            // Accepting the photo inspection offer replaces this screen with frmPhotoOsmotr.
            if (requestCode == REQUEST_CODE_PHOTO_OSMOTR) {
                // Пользователь принял предложение пройти фотоосмотр
                startActivity(Intent(this@frmStateClient, frmPhotoOsmotr::class.java))

                finish()
            }

            // The credit request is made directly in this callback, and its reply message replaces
            // the state text. The buttons are not updated here.
            if (requestCode == REQUEST_CODE_CREDIT) {
                // Запрос обещанного платежа и его результат
                val packet: AbstractPacketSimpleResponse = session().requestCredit()

                findViewById<TextView>(R.id.tvStateText).text = packet.message
            }

            // A missing "rate" extra gives 0, and null data also ends as 0 through the elvis
            // operator. The rating is sent for the current order before closeOrder is called.
            if (requestCode == REQUEST_CODE_RATE) {
                // Оценка
                val rate:Int? = data?.getIntExtra("rate", 0)

                session().rateOrder(session().clientState().order().idx, rate ?: 0)
                session().closeOrder()
            }
        }
    }

    /**
     * Обработчик нажатия на кнопку "Тариф".
     *
     * @param view Виджет, по которому был произведен клик.
     */
    fun onClickBtnChangeTariff(view: View) {
        // showtype 1 selects the tariff view of frmNews; the payment button uses 3 and state 17
        // uses 6.
        startActivity(Intent(this, frmNews::class.java).putExtra("showtype", 1))
    }

    /**
     * Обработчик нажатия на кнопку "Выход".
     *
     * @param view Виджет, по которому был произведен клик.
     */
    fun onClickBtnExit(view: View) {
        // Logs out, shows a long toast and closes the screen, in that order.
        session().logout(false)
        Toast.makeText(this, "ВЫХОД", Toast.LENGTH_LONG).show()

        finish()
    }

    /**
     * Оплата по карте.
     *
     * @param view Объект, по которому был произведен клик.
     */
    fun onClickBtnPayByCard(view: View) {
        // The preference is checked again on click, so the button does nothing when the feature is
        // off.
        if (preferences().payByCardEnabled())
            startActivity(Intent(this, frmNews::class.java).putExtra("showtype", 3))
    }

    /**
     * Обработчик нажатия на кнопку "Фотоосмотр".
     *
     * @param view Виджет, по которому был произведен клик.
     */
    fun onClickBtnPhotoosmotr(view: View) {
        // In state 2 this button starts the photo inspection directly. In any other state it first
        // fetches the inspection info and asks for confirmation.
        if (session().clientState().state() == 2) {
            try {
                // Инициировать фотоосмотр
                val packet: AbstractPacketSimpleResponse? = session().startPhotoInspection(true)

                // Показать сообщение
                if (packet != null && !packet.isSuccessful)
                    session().showMessage("Сообщение", packet.message)
            }
            catch (e: CommunicationException) {
                e.printStackTrace()

                session().showErrorMessage("Ошибка", "Ошибка при отправке сообщения!")
            }
        }
        else {
            // Предложить пройти фотоосмотр
            val packet = session().requestPhotoInspectionInfo()!!

            // On acceptance, onActivityResult receives REQUEST_CODE_PHOTO_OSMOTR and opens
            // frmPhotoOsmotr.
            startActivityForResult(
                Intent(this@frmStateClient, frmConfirmation::class.java).
                    putExtra("namebutton", "Фотоосмотр").
                    putExtra("text", packet.message.replace("\\n", "\n")).
                    putExtra("iconid", R.drawable.shoot).
                    putExtra("visiblebtn", packet.isSuccessful), REQUEST_CODE_PHOTO_OSMOTR)
        }
    }

    /**
     * Обработчик нажатия на кнопку, связанную с определенным состоянием клиента.
     *
     * @param view Виджет, по которому был произведен клик.
     */
    fun onClickBtnStateClient(view: View) {
        // The same flag that updateView checks routes the button to the settings of the
        // incompatible package.
        if (incompatibleApp) {
            openAppSettings(this, pkgName)
        }
        else {
            // These cases mirror the labels set in updateView. States 0, 3 and 4 have no action
            // here, since updateView hides the button or closes the screen for them.
            when (session().clientState().state()) {
                // Sends the request to open the shift, the action behind the "Открыть смену"
                // label.
                1 -> //Отправить запрос на открытие смены
                    session().openShift(true)
                2 -> {
                    // Кнопка фотоосмотр
                    // Предложить выполнить фотоосмотр
                    val packet = session().requestPhotoInspectionInfo()!!

                    startActivityForResult(
                        Intent(this@frmStateClient, frmConfirmation::class.java).
                                putExtra("namebutton", "Фотоосмотр").
                                putExtra("text", packet.message.replace("\\n", "\n")).
                                putExtra("iconid", R.drawable.shoot).
                                putExtra("visiblebtn", packet.isSuccessful), REQUEST_CODE_PHOTO_OSMOTR)
                }
                // On acceptance, onActivityResult receives REQUEST_CODE_CREDIT and sends the
                // credit request.
                5 -> {
                    // Обещанный платеж
                    // Предложить взять обещанный платеж
                    val packet: AbstractPacketSimpleResponse = session().requestCreditInfo()!!

                    startActivityForResult(
                        Intent(this@frmStateClient, frmConfirmation::class.java).
                        putExtra("namebutton", "Взять").
                        putExtra("text", packet.message.replace("\\n", "\n")).
                        putExtra("iconid", R.drawable.accept).
                        putExtra("visiblebtn", packet.isSuccessful), REQUEST_CODE_CREDIT)
                }
                11 ->
                    session().closeOrder()
                15 ->
                    session().closeOrder()
                17 ->
                    startActivity(Intent(this, frmNews::class.java).putExtra("showtype", 6))
                151 -> {
                    // Закрыть предложение
                    session().closeOffer()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must run before any findViewById below, or those lookups would return
        // null.
        setContentView(R.layout.frmstateclient)
        // Переменная, определяющая, обнаружено ли несовместимое приложение
        incompatibleApp = false

        // Получение дополнительных данных вызова
        val bundle = intent.extras

        // Any non-null extras bundle switches to incompatible mode, even when neither key is
        // present; in that case both names stay empty.
        if (bundle != null) {
            // Получение идентификатора пакета несовместимого приложения из полезных данных
            pkgName = bundle.getString("pkgname") ?: ""

            // Получение имени приложения из полезных данных
            appName = bundle.getString("appname") ?: ""

            // Обнаружено несовместимое приложение
            incompatibleApp = true
        }

        // Включить/отключить кнопку оплаты по карте
        if (preferences().payByCardEnabled())
            // Pay-by-card visibility is set before updateView, so states 4 and 17 can still hide
            // the button afterwards.
            findViewById<Button>(R.id.btnPayByCard).visibility = View.VISIBLE
        else
            findViewById<Button>(R.id.btnPayByCard).visibility = View.GONE

        updateView()
    }

    public override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the back key, so back never closes this screen; it closes
        // through its own finish calls.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true

        return super.onKeyDown(keyCode, event)
    }

    // ----------------------------------------------------------------------------
    // |                                Фокус окна                                |
    // ----------------------------------------------------------------------------
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Regaining focus, for example after returning from the settings screen, resets
        // settingsOpened.
        if (hasFocus) {
            if (settingsOpened)
            // Переключатель, определяющий, что настройки приложения были открыты
                settingsOpened = false
        }
    }

    /**
     * The three request codes must stay distinct, because onActivityResult tells the results apart
     * only by these values.
     */
    companion object {
        /**
         * Код запроса на открытие формы для прохождения фотоосмотра.
         */
        private const val REQUEST_CODE_PHOTO_OSMOTR: Int = 1

        /**
         * Код запроса на открытие формы запроса обещанного платежа.
         */
        private const val REQUEST_CODE_CREDIT: Int = 2

        /**
         * Код запроса на оценку.
         */
        private const val REQUEST_CODE_RATE: Int = 3

        /**
         * Схема URI, указывающая, что объект является пакетом.
         */
        private const val PACKAGE_SCHEME: String = "package"

        /**
         * Ключ дополнительных данных с именем пакета для Android ниже 2.2.
         */
        private const val APP_PKG_EXTRA_KEY: String = "com.android.settings.ApplicationPkgName"

        /**
         * Ключ дополнительных данных с именем пакета для Android 2.2.
         */
        private const val PKG_EXTRA_KEY: String = "pkg"

        /**
         * Пакет настроек Android, получатель.
         */
        private const val SETTINGS_PACKAGE: String = "com.android.settings"

        /**
         * Класс, указанный в настройках Android, чтобы получить детали приложения.
         */
        private const val APP_DETAILS_CLASS: String = "com.android.settings.InstalledAppDetails"
    }
}
