package com.ixritro.pipeffects

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.view.animation.Animation
import java.io.File

class AppState {

    fun isNetworkConnected(context: Context): Boolean {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            // Any failure to reach the connectivity service, including a SecurityException when
            // network-state permission is missing, is reported as not connected instead of
            // propagating.
            return activeNetwork != null && activeNetwork.isConnected
        } catch (e: Exception) {
            return false
        }
    }

    companion object {

        /**
         * These lateinit fields throw UninitializedPropertyAccessException if read before
         * assignment, so startup must set them first.
         */
        lateinit var tempfile: File
        lateinit var apps1List: MutableList<AppInfo>
        lateinit var apps2List: MutableList<AppInfo>
        lateinit var anim1: Animation

        /**
         * Stays null until assigned, so callers must null-check before reading preferences.
         */
        var prefs: SharedPreferences? = null

        var labelOne: String = ""
        var labelTwo: String = ""
        var labelThree: String = ""
        /**
         * Fallback size used until the real display dimensions are stored.
         */
        var screenWidth: Int = 480
        var screenHeight: Int = 800
        private var labelFour: String = ""
        private var labelFive: String = ""
        private var UNSET_VALUE = -1
        private var textColor = Color.BLACK
        private var typeface: Typeface = Typeface.DEFAULT
        private var developerUrl = "https://play.google.com/store/apps/developer?id=Sample+Studio"

    }

}
