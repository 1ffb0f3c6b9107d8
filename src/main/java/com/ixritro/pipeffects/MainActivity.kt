/*
 * Drives the app's home screen. onCreate loads the layout, may show an interstitial ad behind a
 * non-cancelable loading dialog, records the screen size, sizes and wires the buttons, fills a
 * horizontal list of promoted apps, and sets up the shared icon animation and temp file in
 * AppState. On API 23 and up, picking an image or opening creations goes through pendingAction and
 * a two-step permission request: read with code 2, then write with code 1. openPendingAction then
 * launches the picker or CreationsActivity, and the picker's result is passed to CropActivity in
 * onActivityResult. Back presses open an exit dialog, store links try the Play Store app before a
 * generic view intent, and most handlers send exceptions to ErrorReporter.
 */
package com.ixritro.pipeffects

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import java.io.File
import java.util.HashMap
import java.util.Random

class MainActivity : AppCompatActivity() {

    /**
     * Callback passed to both AppsAdapter and AltAppsAdapter. Both receive the same
     * appClickListener, so a tap in either list takes the same store-opening path.
     */
    interface AppClickListener {
        fun onAppClick(app: AppInfo)
    }

    /**
     * Created only in onCreate, and only when a network connection is found. The ad listener's
     * failure and close callbacks are the only code that dismisses it, so on a connected device it
     * stays up until the ad fails or is closed.
     */
    lateinit var loadingDialog: Dialog
    private lateinit var startButton: ImageView
    private lateinit var myWorkButton: ImageView
    private lateinit var moreAppsButton: ImageView
    private lateinit var rateUsButton: ImageView
    private lateinit var shareButton: ImageView
    /**
     * Assigned only on the connected path in onCreate, and used nowhere else in this class.
     */
    private lateinit var interstitialAd: InterstitialAd
    private lateinit var apps1Recyclerview: RecyclerView
    private lateinit var apps2Recyclerview: RecyclerView
    private lateinit var apps1Adapter: AppsAdapter
    // Action to run once storage permissions are granted: 2 = pick an image, 3 = open creations
    private var pendingAction: Int = 0
    /**
     * Ties the image picker, started from openPendingAction or the start button, to the matching
     * branch in onActivityResult.
     */
    private val pickRequestCode = 2322

    /**
     * Maps a view id to the result of findViewById. The map is created on first use.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * A lookup whose cached value is null counts as a miss under ?:. An id with no view is stored
     * as null but searched again on every call, so only views that were found are actually reused.
     */
    fun findViewCached(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = hashMapOf<Int, View?>()
        }
        return viewCache!![viewId] ?: run {
            val view = findViewById<View>(viewId)
            viewCache!![viewId] = view
            view
        }
    }

    /**
     * Second half of the permission chain. Code 2 answers the read request from
     * requestStoragePermission, and code 1 answers the write request made below. Any other code is
     * ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> {
                try {
                    // Only the write result decides. For example, read granted and write denied
                    // gives the toast, and pendingAction keeps its value for the next tap.
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openPendingAction()
                    } else {
                        Toast.makeText(this, "Permission denied.", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    ErrorReporter().execute("MainActivity", e.message.toString())
                }
            }
            2 -> {
                try {
                            // Write access is requested whatever the read request returned, so the
                            // read outcome is never inspected and the code 1 branch makes the
                            // decision.
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                        } catch (e: Exception) {
                    ErrorReporter().execute("MainActivity", e.message.toString())
                }
            }
        }
    }

    /**
     * Runs the action saved before the permission request. With pendingAction at 0 or any other
     * value, nothing is launched. The value is not reset here, so a later grant repeats the same
     * action.
     */
    private fun openPendingAction() {
        if (pendingAction == 2) {
            var intent: Intent
            // ACTION_OPEN_DOCUMENT exists only from KitKat on, where CATEGORY_OPENABLE limits the
            // results to images that can be opened as streams. Older versions use
            // ACTION_GET_CONTENT.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            } else {
                intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "image/*"
            }
            startActivityForResult(intent, pickRequestCode)
        }

        if (pendingAction == 3) {
            val intent = Intent(this, CreationsActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Starts the chain with request code 2. Write permission is requested only after this result
     * arrives in onRequestPermissionsResult.
     */
    fun requestStoragePermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 2)
    }

    /**
     * setPackage pins the view intent to the Play Store app. If that app is missing,
     * ActivityNotFoundException leads to a second, unpinned intent for the same URL, and the click
     * is logged with a suffix, so a name X becomes "X:http".
     */
    private val appClickListener: AppClickListener =
        object: AppClickListener {
            override fun onAppClick(app: AppInfo) {
                try {
                    var intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(app.getUrl())
                    intent.setPackage("com.android.vending")
                    startActivity(intent)
                    // Logged only after startActivity returns, so a launch that throws is never
                    // counted under the plain name.
                    ClickTrackerTask().execute(app.getName())
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(app.getUrl())))
                    ClickTrackerTask().execute(app.getName() + ":http")
                } catch (e: Exception) {
                    ErrorReporter().execute("MainActivity - appClick",e.localizedMessage)
                }
            }
        }
    /**
     * Closes the exit dialog without finishing the activity. As a nested, not inner, class it has
     * no reference to the activity, so it keeps its own reference to the dialog.
     */
    class DismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    /**
     * Builds a fresh dialog on every call. Because it is non-cancelable, outside taps and the back
     * key do not close it; only the three buttons do.
     */
    fun showExitDialog(){
        try {
            val alert = AlertDialog.Builder(this@MainActivity)
            val exitDialogView = this@MainActivity.layoutInflater.inflate(R.layout.exitdialoglayout, null)
            alert.setView(exitDialogView)
            alert.setCancelable(false)
            val exitDialog = alert.create()


            val yes = exitDialogView.findViewById<Button>(R.id.yes)
            val no = exitDialogView.findViewById<Button>(R.id.no)
            val rateit = exitDialogView.findViewById<Button>(R.id.rateit)

            // A horizontal grid with span count 3 lays the apps out in three rows that scroll
            // sideways.
            val layoutManager = GridLayoutManager(this, 3, GridLayoutManager.HORIZONTAL, false)
            // The field is overwritten with the newest dialog's RecyclerView each time the dialog
            // is built.
            apps2Recyclerview = exitDialogView.findViewById<RecyclerView>(R.id.apps2Recyclerview)
            apps2Recyclerview.layoutManager = layoutManager
            apps2Recyclerview.adapter = AltAppsAdapter(this, appClickListener)

            // Ends the activity as well as closing the dialog. This is the only path by which the
            // back key leaves the home screen.
            yes.setOnClickListener(object: View.OnClickListener {
                override fun onClick(other: View) {
                    this@MainActivity.finish()
                    exitDialog.dismiss()
                }
            });
            no.setOnClickListener(DismissClickListener(exitDialog))
            rateit.setOnClickListener(object: View.OnClickListener{
                override fun onClick(other: View) {
                    try
                    {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                        intent.setPackage("com.android.vending")
                        startActivity(intent)
                    }
                    catch (e: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))
                        ClickTrackerTask().execute("Rate it :http")
                    } catch (e: Exception) {
                        ErrorReporter().execute("MainActivity - rateit",e.localizedMessage)
                    }
                    finally {
                        // Runs after success, after the browser fallback, or after a reported
                        // error, so the dialog closes on every rate tap.
                        exitDialog.dismiss()
                    }
                }
            })
            exitDialog.show()
        }catch (e: Exception)
        {
            // If inflating or wiring the dialog fails, the error is reported and the back press
            // shows nothing.
            ErrorReporter().execute("MainActivity - onBackPressed - showdialog",e.localizedMessage)
        }
    }

    /**
     * Handles only a successful pick with code 2322; cancelled pickers and other codes are
     * ignored. The !! operators require the result Intent and its URI to be present. The URI
     * reaches CropActivity as a string, with a flag marking this activity as the source.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            resultCode == Activity.RESULT_OK && requestCode == pickRequestCode -> {
                val intent = Intent(this, CropActivity::class.java)
                intent.putExtra("SELECTED_IMG_URI",data!!.data!!.toString())
                intent.putExtra("FROM_MAINACTIVITY",true)
                startActivity(intent)
            }
        }
    }

    /**
     * Replaces the default finish, so back always goes through the exit dialog.
     */
    override fun onBackPressed() {
        try{
            showExitDialog()
        }
        catch (e: Exception)
        {
            ErrorReporter().execute("MainActivity - onBackPressed",e.localizedMessage)
        }
    }

    /**
     * All setup sits in one try block, so an exception at any step skips every later step. For
     * example, a missing button view leaves the remaining listeners, the app list, the animation
     * and the temp file unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try{
            setContentView(R.layout.activity_main)
            MobileAds.initialize(this, resources.getString(R.string.admob_appid))
            // Only with a connection is an ad requested and the loading dialog shown. Offline,
            // neither interstitialAd nor loadingDialog is created.
            if (AppState().isNetworkConnected(this)) {
                interstitialAd = InterstitialAd(this)
                interstitialAd.adUnitId = resources.getString(R.string.admob_interstitialid)
                val adRequest: AdRequest = AdRequest.Builder().build()
                interstitialAd.loadAd(adRequest)

                // onAdLoaded shows the ad but leaves the loading dialog up. The dialog is removed
                // when the ad is closed or fails to load.
                interstitialAd.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        interstitialAd.show()
                    }

                    override fun onAdFailedToLoad(errorCode: Int) {
                        super.onAdFailedToLoad(errorCode)
                        loadingDialog.dismiss()
                    }

                    override fun onAdClosed() {
                        loadingDialog.dismiss()
                    }
                }
                loadingDialog = Dialog(this, android.R.style.DeviceDefault_Light_ButtonBar)
                loadingDialog.setContentView(R.layout.loadingdialoglayout)
                // Non-cancelable, so the user cannot close it and must wait for one of the ad
                // callbacks to dismiss it.
                loadingDialog.setCancelable(false)
                loadingDialog.show()
            }

            // Screen size in pixels is stored in AppState, and the button sizes below are derived
            // from the stored width.
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            AppState.accessors.setScreenWidth(metrics.widthPixels)
            AppState.accessors.setScreenHeight(metrics.heightPixels)

            startButton = findViewById(R.id.start)
            myWorkButton = findViewById(R.id.mywork)
            moreAppsButton = findViewById(R.id.moreApps)
            rateUsButton = findViewById(R.id.rateUs)
            shareButton = findViewById(R.id.shareBtn)

            // Main buttons get width/3.8 and the small ones width/4.8, truncated. For example, a
            // 1080 px wide screen gives 284 px and 225 px squares.
            var btnSize = (AppState.accessors.getScreenWidth() / 3.8).toInt()
            startButton.layoutParams.width = btnSize
            startButton.layoutParams.height = btnSize
            myWorkButton.layoutParams.width = btnSize
            myWorkButton.layoutParams.height = btnSize
            btnSize = (AppState.accessors.getScreenWidth() / 4.8).toInt()
            moreAppsButton.layoutParams.width = btnSize
            moreAppsButton.layoutParams.height = btnSize
            rateUsButton.layoutParams.width = btnSize
            rateUsButton.layoutParams.height = btnSize
            shareButton.layoutParams.width = btnSize
            shareButton.layoutParams.height = btnSize

            startButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    try {
                        //clear tmp album
                        val storageDir = Environment.getExternalStorageDirectory()
                        if (storageDir.canWrite()) {
                            // Empties the hidden temp folder in external storage before a new
                            // pick, but only when the storage root is writable.
                            val tmpDir = File(storageDir.path + "//EXAMPLESOFT/PIPEffects/.simplecropview")
                            if (tmpDir.exists()) {
                                for (file in tmpDir.listFiles()) {
                                    if (file.exists()) {
                                        if (file.delete()) {
                                            // Each file actually deleted is announced to the media
                                            // scanner, so media listings drop it too.
                                            val imageURI = Uri.parse("file://" + file.absolutePath)
                                            val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageURI)
                                            this@MainActivity.sendBroadcast(scanFileIntent)
                                        }
                                    }
                                }
                            }
                        }

                        // From API 23 up, the action is saved in pendingAction and run only after
                        // the permission chain finishes; older versions open the picker directly.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            pendingAction = 2
                            requestStoragePermission()

                        }
                        else {
                            var intent: Intent
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                                } else {
                                    intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                                    intent.type = "image/*"
                                }
                            startActivityForResult(intent, pickRequestCode)
                        }

                    } catch (e: Exception) {
                        ErrorReporter().execute("MainActivity - startBtn - click",e.localizedMessage)
                    }
                }
            })

            myWorkButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    try {
                        // Same version split as the start button, with action 3 opening
                        // CreationsActivity once permissions are granted.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            pendingAction = 3
                            requestStoragePermission()
                        }else {
                            val intent = Intent(this@MainActivity, CreationsActivity::class.java)
                            this@MainActivity.startActivity(intent)
                        }

                    } catch (e: Exception) {
                        ErrorReporter().execute("MainActivity - viewAlbum - click",e.localizedMessage)
                    }
                }
            })

            moreAppsButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        // Opens the developer page in the store with the same app-then-browser
                        // fallback. Only the fallback launch is logged.
                        intent.data = Uri.parse("https://play.google.com/store/apps/developer?id=" + "Examplesoft")
                        intent.setPackage("com.android.vending")
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW,  Uri.parse("https://play.google.com/store/apps/developer?id=" + "Examplesoft")))
                        ClickTrackerTask().execute("More apps :http")
                    } catch (e: Exception) {
                        ErrorReporter().execute("MainActivity - moreapps",e.localizedMessage)
                    }
                }
            })

            // The rate button is fetched through findViewCached, unlike the other buttons,
            // and !! makes a missing view throw into the onCreate handler.
            val rateItBtn = this.findViewCached(R.id.rateUs)
            rateItBtn!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    try
                    {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                        intent.setPackage("com.android.vending")
                        startActivity(intent)
                    }
                    catch (e: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))
                        ClickTrackerTask().execute("Rate it :http")
                    } catch (e: Exception) {
                        ErrorReporter().execute("MainActivity - rateit",e.localizedMessage)
                    }
                }
            })

            shareButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    try {
                        // Shares plain text containing this app's store link through a chooser, so
                        // the user picks the target app.
                        val share = Intent(Intent.ACTION_SEND)
                        share.type = "text/plain"
                        share.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
                        share.putExtra(Intent.EXTRA_TEXT, "\n Let me recommend you this application\n\nhttps://play.google.com/store/apps/details?id=" + packageName + "\n\n")
                        startActivity(Intent.createChooser(share, "choose one"))
                    } catch (e: Exception) {
                        ErrorReporter().execute("MainActivity - shareBtnClick",e.localizedMessage)
                    }
                }
            })

            // A horizontal single-row list of promoted apps. The adapter is kept in a field so
            // onResume can refresh it.
            val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            apps1Recyclerview = findViewById<RecyclerView>(R.id.apps1Recyclerview)
            apps1Recyclerview.setLayoutManager(layoutManager)
            apps1Adapter = AppsAdapter( this, appClickListener)
            apps1Recyclerview.setAdapter(apps1Adapter)

            // Picks one of two looping animations at random and stores it in AppState for other
            // code to apply. It is either a rotation swinging between -15 and 15 degrees about the
            // center, or a scale between 110% and 90%, each taking 3000 ms per pass.
            if(Random().nextBoolean()){
                AppState.accessors.setIconAnimation(RotateAnimation(-15.0f,15.0f,
                        Animation.RELATIVE_TO_SELF,0.5f,
                        Animation.RELATIVE_TO_SELF,0.5f))
                AppState.accessors.getIconAnimation().duration = 3000
                AppState.accessors.getIconAnimation().interpolator = LinearInterpolator()
                AppState.accessors.getIconAnimation().repeatCount = Animation.INFINITE
            }else
            {
                AppState.accessors.setIconAnimation(ScaleAnimation(1.1f,
                    0.9f,
                    1.1f,
                    0.9f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f))
                AppState.accessors.getIconAnimation().duration = 3000
                AppState.accessors.getIconAnimation().interpolator = LinearInterpolator()
                AppState.accessors.getIconAnimation().repeatCount = Animation.INFINITE
            }
            // REVERSE with infinite repeats makes the animation swing back and forth instead of
            // jumping back to its start.
            AppState.accessors.getIconAnimation().repeatMode = Animation.REVERSE

            // Registers temp.jpg in the app cache with AppState and creates it empty if absent, so
            // later code gets an existing file.
            AppState.accessors.setTempFile(File(cacheDir.getAbsolutePath() + "/temp.jpg"))
            if (!AppState.accessors.getTempFile().exists()) {
                AppState.accessors.getTempFile().createNewFile()
            }
        }catch (e: Exception){
            ErrorReporter().execute("MainActivity - onCreate",e.localizedMessage)
        }
    }

    /**
     * Refreshes the app list and draws a new random animation on every resume, so the icon effect
     * can change after returning from another screen.
     */
    override fun onResume() {
        super.onResume()
        try {
            // apps1Adapter is lateinit. If onCreate failed before assigning it, this access throws
            // and is reported through the catch below.
            apps1Adapter.notifyDataSetChanged()
            if(Random().nextBoolean()){
                AppState.accessors.setIconAnimation(RotateAnimation(-15.0f,15.0f,
                    Animation.RELATIVE_TO_SELF,0.5f,
                    Animation.RELATIVE_TO_SELF,0.5f))
                AppState.accessors.getIconAnimation().duration = 3000
                AppState.accessors.getIconAnimation().interpolator = LinearInterpolator()
                AppState.accessors.getIconAnimation().repeatCount = Animation.INFINITE
            }else
            {
                AppState.accessors.setIconAnimation(ScaleAnimation(1.1f,
                    0.9f,
                    1.1f,
                    0.9f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f))
                AppState.accessors.getIconAnimation().duration = 3000
                AppState.accessors.getIconAnimation().interpolator = LinearInterpolator()
                AppState.accessors.getIconAnimation().repeatCount = Animation.INFINITE
            }
            AppState.accessors.getIconAnimation().repeatMode = Animation.REVERSE
        }catch (e: Exception)
        {
            ErrorReporter().execute("MainActivity - onResume",e.localizedMessage)
        }
    }
}
