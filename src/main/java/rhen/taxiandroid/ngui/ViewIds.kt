package rhen.taxiandroid.ngui

/**
 * Идентификаторы виджетов разметки.
 */
typealias ViewIds = lime.taxi.driver.id192.R.id
