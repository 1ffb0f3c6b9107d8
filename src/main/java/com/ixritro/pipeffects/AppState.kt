/*
 * Keeps app-wide state in companion-object fields that live for the whole process, plus a network
 * check on the instance. Accessors reads and writes those same companion fields, so a value set
 * through it is seen by direct reads and the reverse. The lateinit fields must be assigned before
 * any read.
 */
package com.ixritro.pipeffects

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.view.animation.Animation
import java.io.File

class AppState {

    /**
     * Returns true only when an active network exists and reports connected. Any exception while
     * querying is treated as offline.
     */
    fun isNetworkConnected(context: Context): Boolean {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        } catch (e: Exception) {
            return false
        }
    }

    companion object {

        /**
         * A lateinit field throws UninitializedPropertyAccessException if it is read before it is
         * assigned.
         */
        lateinit var tempFile: File
        lateinit var apps1List: MutableList<AppInfo>
        lateinit var apps2List: MutableList<AppInfo>
        lateinit var iconAnimation: Animation

        /**
         * Stays null until a caller sets it, so readers must handle null.
         */
        var prefs: SharedPreferences? = null

        var packageName: String = ""
        var appName: String = ""
        var versionName: String = ""
        /**
         * 480 by 800 are the values used until a caller sets the real screen size.
         */
        var screenWidth: Int = 480
        var screenHeight: Int = 800
        private var labelFour: String = ""
        private var labelFive: String = ""
        private var UNSET_VALUE = -1
        private var textColor = Color.BLACK
        private var typeface: Typeface = Typeface.DEFAULT
        private var developerUrl = "https://play.google.com/store/apps/developer?id=Sample+Studio"

        @JvmField
        val accessors = Accessors()
    }

    /**
     * The getX/setX calls that Java and Kotlin callers make on the shared state above.
     */
    class Accessors {
        fun getPackageName() = packageName
        fun setPackageName(value: String) { packageName = value }
        fun getAppName() = appName
        fun setAppName(value: String) { appName = value }
        fun getVersionName() = versionName
        fun setVersionName(value: String) { versionName = value }
        fun getPrefs() = prefs
        fun setPrefs(value: SharedPreferences?) { prefs = value }
        /**
         * Returns the shared list itself, so changes made by the caller change the shared state.
         */
        fun getApps1List() = apps1List
        fun setApps1List(value: MutableList<AppInfo>) { apps1List = value }
        fun getApps2List() = apps2List
        fun setApps2List(value: MutableList<AppInfo>) { apps2List = value }
        fun getScreenWidth() = screenWidth
        fun setScreenWidth(value: Int) { screenWidth = value }
        fun setScreenHeight(value: Int) { screenHeight = value }
        fun getIconAnimation() = iconAnimation
        fun setIconAnimation(value: Animation) { iconAnimation = value }
        fun getTempFile() = tempFile
        fun setTempFile(value: File) { tempFile = value }
    }

}
