package com.renravik.vrxt

import android.content.Context.MODE_PRIVATE
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's daily check for new code: once a day the start asks the server for updates again. */
class ExtractedLogic(private val activity: MainActivity) {

    fun dailyChecks() {
        val preferences = activity.getSharedPreferences("VRXT_PREFERENCE", MODE_PRIVATE)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (preferences.getString("VRXT_LAST_DAILY_CHECK", null) != today) {
            preferences.edit()
                .putString("VRXT_LAST_DAILY_CHECK", today)
                .putBoolean("VRXT_EXECUTE_INITIAL_STARTUP", true)
                .apply()
        }
    }
}
