package za.co.garnero.onecart.helper

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value store behind PrefUtils: one private preferences file, read with a default
 * for a missing key.
 */
class Prefs private constructor(context: Context) {

    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    fun save(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun save(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun save(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    fun save(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    fun getInt(key: String, defValue: Int): Int = preferences.getInt(key, defValue)

    fun getBoolean(key: String, defValue: Boolean): Boolean = preferences.getBoolean(key, defValue)

    fun getString(key: String, defValue: String): String = preferences.getString(key, defValue) ?: defValue

    fun getLong(key: String, defValue: Long): Long = preferences.getLong(key, defValue)

    companion object {
        private const val PREFS_FILE = "onecart_prefs"

        fun with(context: Context): Prefs = Prefs(context)
    }
}
