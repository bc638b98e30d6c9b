/*
 * Hosts a full-screen WebView and builds its page at runtime from JavaScript, CSS and HTML files
 * kept under the app's private res directory. Native features reach the page through the A3
 * object, registered as window.ARXT. onCreate fills shared state on q and reads stored settings in
 * beforeLoad. load then creates the WebView, and initialSrvCallFn either builds the page from
 * local files with loadPage or runs check4updatesMain, whose afterAll handler saves returned files
 * with saveFiles before calling loadPage. Page scripts call A3 methods for server calls, per-app
 * resources, QR scans and app or theme switches, and results return as javascript: URLs loaded
 * through go2webView. NFC payloads read in onResume are forwarded once a page finishes loading.
 */
package com.renravik.vrxt

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.renravik.vrxt.databinding.ActivityMainBinding

import kotlin.properties.Delegates

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.io.File

class MainActivity : AppCompatActivity() {

    lateinit var exl : ExtractedLogic

    /**
     * Copies the IS_APPROVED flag from the VRXT_PREFERENCE file into q.isApproved, treating a
     * missing key as false. beforeLoad calls it so the flag is ready before any page asks
     * isApproved.
     */
    fun setIsApproved()
    {
        val preferences =  getSharedPreferences(
            "VRXT_PREFERENCE",
            MODE_PRIVATE
        )
        q.isApproved =  preferences.getBoolean(
            "IS_APPROVED",
            false)
    }

    /**
     * Persists the approval flag and mirrors it into q.isApproved at once. apply() writes to disk
     * asynchronously, so the in-memory assignment is what callers on this run actually see.
     */
    fun updateApproved(new_value :Boolean)
    {
        val preferences =  getSharedPreferences(
            "VRXT_PREFERENCE",
            MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putBoolean("IS_APPROVED", new_value)
        editor.apply()
        q.isApproved =new_value
    }

    /**
     * Guards every file path built from server or page data. Both paths are canonicalised, so
     * "..", "." and symlinks are resolved before the prefix test. Example: base /data/res with
     * "app/x.js" gives /data/res/app/x.js and passes, while "../x.js" gives /data/x.js and fails.
     * An empty relativePath resolves to the base itself, which lacks the trailing separator, so it
     * fails too.
     */
    private fun isInsideDir(baseDir: String, relativePath: String): Boolean {
        val base = File(baseDir).canonicalFile
        val target = File(base, relativePath).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    /**
     * Set to 1 by processIntent when an NFC payload is waiting. onPageFinished sends it once
     * through getAmount and then resets it to 0, so later page loads do not resend it.
     */
    var actionPath =0
    private lateinit var binding: ActivityMainBinding
    /**
     * Stays null on devices without NFC, and onCreate finishes the activity in that case.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * While true, finger moves on the WebView are forwarded to the chat pagination script. Every
     * new touch starts with it reset to false.
     */
    var pageModeScroll =false
    /**
     * Builds the WebView touch listener. It always returns false, so the WebView still scrolls and
     * handles taps itself and the page only gets extra notifications.
     */
    private fun paginationAndScroll(): View.OnTouchListener {
        return View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN)
            {
                pageModeScroll = false
                return@OnTouchListener false
            } else if (event.action == MotionEvent.ACTION_MOVE )
            {
                if(pageModeScroll==true)
                {
                    // Passes the raw touch y coordinate, in view pixels, to the page's
                    // paginationMove handler, for example paginationMove(512.0).
                    var fn="javascript:s.submodule_dct[\"t_chat\"].paginationMove("+event.y+")"
                    q.webView.loadUrl(fn)
                }
            } else if(event.action==MotionEvent.ACTION_UP)
            {
                q.m("exit paingation 0")
                // Lifting the finger ends pagination mode only if it was active. The flag is
                // cleared before the script runs, so a second ACTION_UP sends nothing.
                if(pageModeScroll==true) {
                    q.m("exit paingation")
                    pageModeScroll = false
                    var fn="javascript:s.submodule_dct[\"t_chat\"].exitPaginationMode()"
                    q.webView.loadUrl(fn);
                }
            }
            false
        }
    }

    /**
     * Receives the barcode scanner result started by A3.scanQR. parseActivityResult returns null
     * for request codes that are not the scanner's, and those go to super. Null contents means the
     * scan produced nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.contents == null) {
                q.m("no result QR CODE!!")
            } else {
                try {
                    // Contents starting with "{" are only parsed and recorded. A parse failure
                    // falls to the JSONException handler, which shows the raw text in a toast.
                    if(result.contents.startsWith("{")) {
                        var dct =JSONObject(result.contents)
                        q.m("result QR CODE:::" + result.contents)
                    } else
                    {
                        var fn="javascript:s.processQR"
                        // The scanned text is JSON-quoted into an object, so "abc" becomes
                        // {"qr":"abc"}. The server result is then delivered to the page's
                        // processQR callback.
                        var input_str="{\"qr\":"+JSONObject.quote(result.contents)+"}";
                        q.mainActivity.JS_inst.executeSimpleScalar("processQR", "AF90KE87QC34", input_str, fn)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Data not JSON
                    Toast.makeText(this, result.contents, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Sends an NFC payload to the server's GetAmount method without its first character: "Xabc123"
     * is sent as {"nfc_code":"abc123"}. The payload must have at least one character, or substring
     * throws.
     */
    private fun getAmount(NfcPayload: String) {
        val srvCallback1 = GetAmountSrvCallback()
        val pars ="{\"nfc_code\":"+JSONObject.quote(NfcPayload.substring(1,NfcPayload.length))+"}"
        srvCallFn("GetAmount",pars,srvCallback1);
    }

    override fun onResume() {
        super.onResume()

        // Only intents that launched or re-delivered an NDEF discovery are read. The payload is
        // stored here and sent later from onPageFinished, once a page can receive the result.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action) {
            processIntent(intent)
        }
    }

    /**
     * "blank" marks that no NFC payload has been read yet. onPageFinished skips getAmount while
     * mess still holds it.
     */
    var mess="blank"

    /**
     * Keeps only the payload of the first record of the first NDEF message and decodes it as
     * UTF-8. Any further messages or records are ignored.
     */
    private fun processIntent(intent: Intent) {
        val rawMsgs = intent.getParcelableArrayExtra(
            NfcAdapter.EXTRA_NDEF_MESSAGES
        )
        if (rawMsgs != null) {
            val msg = rawMsgs[0] as NdefMessage
            val mess1 = msg.getRecords()[0].getPayload()
            mess = String(mess1, Charsets.UTF_8)
            actionPath=1;
            Log.d("nfc_23_4",mess)
        }
    }


    /**
     * The order matters. q.mainActivity is set first because later code reaches the activity
     * through it. Screen size and resDir must be known before load, and load must create q.webView
     * before the settings and touch listener below are applied to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        }

        q.mainActivity =this
        requestPermissions()


        exl =  ExtractedLogic(this)
        exl.dailyChecks()

        getScreenDimensions()
        beforeLoad();
        load();

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        qrScanIntegrator = IntentIntegrator(this)
        var webSettings=q.webView.settings;
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        q.webView.setOnTouchListener(paginationAndScroll())

        // Without an NFC adapter the activity closes right after setting up, so the app only runs
        // on NFC-capable devices.
        if (nfcAdapter == null) {
            Log.d("nfc_23_4","nonfc")
            finish()
        }
    }
    val yLimit =480;

    /**
     * Reapplies immersive sticky full-screen flags each time the window regains focus, because the
     * system can clear them, for example after a dialog or the permission prompt.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    /**
     * Stores a server update. An optional code_list is saved as <app>.code_list in resDir/<app>.
     * Each grp entry gives an ext, and each of its meta rows gives a folder, file_name and
     * content, written to resDir/<folder>/<file_name><ext>. Example: folder rxt_main_menu,
     * file_name main, ext .js gives resDir/rxt_main_menu/main.js. Any exception stops the
     * remaining files and goes to q.mex.
     */
    private fun saveFiles(data: JSONObject) {
        try {
            var grp =data.get("grp") as JSONArray;
            var app_lowerCase= q.def_app.lowercase()
            // A JSON null code_list prints as "null" through toString, so it is treated like a
            // missing key.
            if(data.has("code_list")&&data.get("code_list").toString()!="null") {
                var code_list = data.get("code_list") as JSONArray;
                var code_list2string = code_list.toString();
                // save the code_list for this app
                Utilities.check(Utilities.resDir + Utilities.fileSeparator + app_lowerCase)
                Utilities.saveText(app_lowerCase + ".code_list", code_list2string,
                    Utilities.resDir + Utilities.fileSeparator + app_lowerCase)
            }
            for (i in 0..grp.length() - 1) {
                val grpRow = grp.get(i) as JSONObject;
                val ext = grpRow.get("ext")
                val meta = grpRow.get("meta") as JSONArray
                for (ii in 0..meta.length() - 1) {
                    val metaRow = meta.get(ii) as JSONObject
                    val folder = metaRow.get("folder").toString()
                    val versions_folder=Utilities.resDir+ Utilities.fileSeparator+folder
                    val fileName = "" + metaRow.get("file_name") + ext
                    // Entries whose combined path would resolve outside resDir are skipped
                    // silently, and the loop moves on to the next row.
                    if (!isInsideDir(Utilities.resDir, folder + Utilities.fileSeparator + fileName)) {
                        continue
                    }
                    Utilities.check(versions_folder)
                    val content = metaRow.get("content").toString()
                    // A JSON null content is skipped, so the file already on disk is left
                    // unchanged.
                    if(content!="null") {
                        Utilities.saveText(fileName, content,versions_folder);
                    }
                }
            }
        } catch (ex: Exception) {
            q.mex(ex)
        }
    }
    /**
     * Asks for each permission in its own request, with request codes q.READ_EXTERNAL_FILE and
     * q.READ_SMS. onRequestPermissionsResult can then tell the answers apart, and each
     * grantResults holds a single entry.
     */
    fun requestPermissions()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),q.READ_EXTERNAL_FILE)
        }
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECEIVE_SMS)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.RECEIVE_SMS), q.READ_SMS)
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            q.READ_SMS -> {
                // An empty grantResults happens when the request is interrupted, and it is treated
                // as a denial.
                val isPermitted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (!isPermitted)
                    Toast.makeText(this, "SMS permission is required", Toast.LENGTH_SHORT).show()
            }
            q.READ_EXTERNAL_FILE -> {
                var permission =grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                if(permission==true) {
                    q.m("granted")
                } else
                {
                    q.m("granted-not")
                }
            }
        }
    }

    /**
     * Delegates.notNull makes any read before getScreenDimensions throw IllegalStateException. The
     * A3 screenW and screenH bridge calls therefore depend on onCreate having run.
     */
    private var screenW: Int by Delegates.notNull()
    private var screenH: Int by Delegates.notNull()
    /**
     * getRealMetrics reports the full physical display, including system bar areas. That matches
     * the immersive full-screen mode set in onWindowFocusChanged.
     */
    public fun getScreenDimensions() {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        display.getRealMetrics(metrics)
        screenW=metrics.widthPixels
        screenH=metrics.heightPixels
    }
    /**
     * Prepares settings the page build depends on. It sets Utilities.resDir under the app data
     * directory and ensures that directory through Utilities.check. It also reads the saved theme,
     * falling back to "light" when readText returns null, and loads the approval flag.
     */
    private fun beforeLoad()
    {
        Utilities.resDir = getApplicationInfo().dataDir + Utilities.fileSeparator + "res"
        q.maintenance_mode = isOfflineMode();
        if(q.maintenance_mode==true)
            q.m("q.offlineMode=true")
        else
            q.m("q.offlineMode=connected")
        Utilities.check(Utilities.resDir)
        var tmpTheme = Utilities.readText("default_theme.tkn",Utilities.resDir)
        if (tmpTheme == null) {
            q.theme = "light"
        } else {
            q.theme = tmpTheme
        }
        setIsApproved()
    }
    /**
     * Splits a string at len/2. For odd lengths the second half gets the extra character: "abcde"
     * gives "ab" and "cde". An empty string gives two empty strings.
     */
    fun half(content :String) :Array<String>
{
    var len = content.length;
    var halfLen = len / 2;
    var part0 = content.substring(0, halfLen)
    var part1 = content.substring(halfLen, len)
    var res = arrayOf(
        part0,
        part1
    );
    return res;
}

   /**
    * Lets bridge methods, which WebView calls on a background thread, rebuild the page. The work
    * is posted to the UI thread because loadPage touches the WebView and setContentView. loadPage
    * catches its own errors, so this catch only sees failures in posting.
    */
   fun loadPage2(app :String){
        try {
            runOnUiThread {
                loadPage(app, true)
            }
        } catch (ex: Exception) {
            q.mex(ex)
        }
    }


    /**
     * Clears the first-run flag in both preferences and q, so initialSrvCallFn loads from local
     * files on later starts.
     */
    fun disableInitialStartup(){
        val preferences =  getSharedPreferences(
            "VRXT_PREFERENCE",
            MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putBoolean("VRXT_EXECUTE_INITIAL_STARTUP", false)
        editor.apply()
        q.executeInitialStartup =false
    }

    /**
     * A missing key reads as true, so a fresh install always takes the update path in
     * initialSrvCallFn.
     */
    fun check4InitialStartup(){
        val preferences =  getSharedPreferences(
            "VRXT_PREFERENCE",
            MODE_PRIVATE
        )
        q.executeInitialStartup =  preferences.getBoolean(
            "VRXT_EXECUTE_INITIAL_STARTUP",
            true)
    }

    var TAG="fmc_tag"

    /**
     * Assembles one HTML document from the files listed in resDir/<app>/<app>.code_list, then
     * shows it. The list holds groups of {ext, src:[{folder, file_name, ignore_load}]}. A missing
     * list throws and ends in q.mex, and nothing is shown.
     */
    fun loadPage( app:String, initial_call: Boolean) {
        try {
            var code_l= Utilities.readText(app +".code_list",
                Utilities.resDir + Utilities.fileSeparator + app)
            if (code_l == null) {
                throw Exception("code_l is null")
            }
            var arr = JSONArray(code_l);
            var html_content = "<html><html>\n" +
                    "<head>\n" +
                    "    <meta charset=\"UTF-8\">\n" +
                    "<script>\n"
            // The page script can read initialCall to know whether this build follows an update
            // fetch, with true or false inserted as text.
            var js_content ="var initialCall=" + initial_call + ";"
            var css_content =""
            q.m("10_13_23step1")
            for (i in 0..arr.length() - 1) {
                val ext_code = (arr.get(i) as JSONObject).get("ext");
                val src_arr = (arr.get(i) as JSONObject).get("src") as JSONArray
                for (ii in 0..src_arr.length() - 1) {
                    val row = src_arr.get(ii) as JSONObject;
                    var fldr = Utilities.resDir + Utilities.fileSeparator + row.get("folder") + Utilities.fileSeparator
                    val ignore_load= row.get("ignore_load") as Boolean
                    var fle = "" + row.get("file_name") + ext_code
                    if (!isInsideDir(Utilities.resDir, "" + row.get("folder") + Utilities.fileSeparator + fle)) {
                        continue
                    }
                    if (ext_code == ".js") {
                        if (ii == 0) {
                            js_content += "\n" + Utilities.readText(fle, fldr)
                        } else {
                            js_content += "\n" + Utilities.readText(fle, fldr)
                        }
                    }
                    // CSS files are appended in list order unless ignore_load is set.
                    if ((ext_code == ".css")&&(ignore_load==false)) {
                        if (ii == 0) {
                            css_content += "\n" + Utilities.readText(fle, fldr)
                        } else {
                            css_content += "\n" + Utilities.readText(fle, fldr)
                        }
                    }
                    // A CSS file marked ignore_load is included only when its name is the current
                    // theme plus the extension. With theme "dark" and ext ".css", only dark.css
                    // from that group is added.
                    if((ignore_load ==true)&&(fle ==q.theme+ext_code))
                    {
                        if (ii == 0) {
                            css_content += "\n" + Utilities.readText(fle, fldr)
                        } else {
                            css_content += "\n" + Utilities.readText(fle, fldr)
                        }

                    }
                    // When several HTML files are listed, only the last one is kept. Its first six
                    // characters are dropped before it is appended after the generated head.
                    if (ext_code == ".html") {
                        val htmlPart =Utilities.readText(fle, fldr).toString()
                        // readText returning null prints as "null" through toString, so a missing
                        // HTML file aborts the whole build.
                        if(htmlPart =="null")
                        {
                            throw Exception("this file:"+fle+" returns empty content!")
                        }
                        html_content = htmlPart.substring(6, htmlPart.length)
                    }
                }
            }
            var script_api="<script src=\"ARXT.js\"></script>"
            // The shown page carries all CSS and JS inline in its head. The HTML body comes from
            // the last .html file, or from the opening markup set above when the list has none.
            var final_content = "<html lang=\"hr\">\n" +
                    "<head>\n" +
                    "    <meta charset=\"UTF-8\">\n" +
                    "<style>" +  css_content + "</style>" +
                    "<script>" + js_content + "\n" +
                    "</script></head>" + html_content

            // write a copy of the page, with the ARXT.js script tag, to Downloads
            var dl= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()

            // Only the copy written to Downloads gets the ARXT.js script tag, inserted right after
            // the closing style tag. The WebView receives final_content unchanged.
            val arxt_fix = final_content.replace("</style>","</style>"+script_api)
            Utilities.w("final_11_23.html", arxt_fix, dl);

            var webSettings= q.webView.settings;

            // define wsv settings
            q.webView.overScrollMode = View.OVER_SCROLL_NEVER
            webSettings.javaScriptEnabled=true;
            webSettings.domStorageEnabled=true;
            webSettings.loadWithOverviewMode = true;
            webSettings.builtInZoomControls = false;
            webSettings.displayZoomControls = false;
            webSettings.setDefaultTextEncodingName("utf-8")
            webSettings.allowFileAccess=true
            webSettings.allowContentAccess =true
            webSettings.useWideViewPort=true
            // Exposes A3 as window.ARXT. It is registered before loadDataWithBaseURL because an
            // added interface only appears in pages loaded afterwards.
            q.webView.addJavascriptInterface(JS_inst, "ARXT")
            q.webView.isVerticalScrollBarEnabled =false
            q.webView.isHorizontalScrollBarEnabled =false
            q.webView.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
            Utilities.loadAssetTextAsString(this, "rst.html")

           // The asset base URL makes relative references in the page resolve against the APK
           // assets folder.
           q.webView.loadDataWithBaseURL(
                "file:///android_asset/", final_content,
                "text/html",
                "utf-8", "")
            // Replaces whatever layout was shown with the WebView itself, on every page build.
            setContentView(q.webView)
            // Setting attempts above the limit of 3 in check4missingCode stops further automatic
            // update retries once a page has been built.
            JS_inst.attempts=4
            // the initial startup runs only once
            if (q.executeInitialStartup == true) {
                disableInitialStartup()
            }
        } catch (ex: Exception) {
            q.mex(ex)
        }
    }



    /**
     * Saves final_content as debugger.html in the app data directory through AM_Debugger, then
     * logs "saved" through the bridge's m.
     */
    fun dbge(final_content: String) {
        var aa1 = object : NRun {
            override fun run() {
                try {
                    JS_inst.m("saved")
                } catch (ex: Exception) {
                    q.mex(ex)
                }
            }
        }
        AM_Debugger("debugger", "html", final_content, aa1)
    }


    /**
     * Posts the URL load to the UI thread, so bridge methods running on other threads can call it.
     * javascript: URLs run their script in the current page.
     */
    public fun go2webView(url: String) {
        runOnUiThread {
            q.webView.loadUrl(url)
        }
    }

    @Throws(JSONException::class)
    public fun loadPagexx(app: String, initial_call: Boolean) {
        var code_l = Utilities.readText(app + ".code_list",
            "/data/user/0/com.renravik.vrxt/res/" + app)
        var arr = JSONArray(code_l);
        var html_content = "<html><html>\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "<script>\n"
        var js_content = "var initialCall=" + initial_call + ";"
        var css_content = ""
        for (i in 0..arr.length() - 1) {
            val ext_code = (arr.get(i) as JSONObject).get("ext");
            val src_arr = (arr.get(i) as JSONObject).get("src") as JSONArray
            for (ii in 0..src_arr.length() - 1) {}
        }
        var final_content = "<html><html>\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "<style>" + css_content + "</style>" +
                "<script>" + js_content + "\n" +
                "</script></head>" + html_content

    }

    /**
     * Sends the amount as a JSON string value, so "12.50" becomes {"amount":"12.50"}. The value is
     * inserted without escaping.
     */
    private fun setAmount(amount: String) {
        val srvCallback1 = SetAmountSrvCallback()
        val pars ="{\"amount\":\""+amount+"\"}"
        srvCallFn("SetAmount",pars,srvCallback1);
    }

    /**
     * Creates the single WebView shared through q.webView, with a gray background shown until the
     * page paints. It then decides the default app and starts the load sequence.
     */
    private fun load() {
        q.webView = WebView(this)
        // define the elegant gray color for the first reg
        var c_strting=Color.rgb(102, 103, 104)
        q.webView.setBackgroundColor(c_strting)
        q.webView.setWebViewClient(object : WebViewClient() {
            // Runs after every page load. A pending NFC payload is sent once, guarded by
            // actionPath. A pending q.fcm_url is loaded and cleared so it runs only once.
            override fun onPageFinished(view: WebView?, url: String?) {
                if (mess != "blank") {
                    if(actionPath==1) {
                        getAmount(mess)
                        actionPath = 0
                    }
                }
                // execute FCM callback if the url is not null
                if(q.fcm_url!=null)
                {
                    q.webView.loadUrl(q.fcm_url!!)
                    q.fcm_url =null
                }

            }
        })
        ///rxt_main_menu
        var def_app_from_sd = Utilities.readText("default_app.tkn",Utilities.resDir)
        // Both a missing token file and one holding the text "null" fall back to the rxt_main_menu
        // app.
        if((def_app_from_sd =="null")||(def_app_from_sd== null)) {
            q.def_app = "rxt_main_menu"
        }
        else
        {
            q.def_app = def_app_from_sd
        }
        initialSrvCallFn();
    }


    /**
     * Runs a blocking GET with execute(), so it must not be called on the main thread. There
     * Android throws NetworkOnMainThreadException, which is caught and yields "". A body of
     * exactly "ok" marks the app approved.
     */
    fun Scalar_Call(url: String, callback:String):String {
        var res=""
        try {
            val request = Request.Builder().url(url).build()
            val response = client2.newCall(request).execute()
            q.ares = response.body()!!.string()
            res =q.ares
            if(res =="ok")
            {
                updateApproved(true)
            }
            q.js_callback=callback
        } catch (ex: Exception) {
            q.mex(ex)
        }
        return res
    }

    /**
     * Posts pars as JSON and blocks until the reply arrives. The body is kept in q.ares. A
     * non-empty reply advances q.multiCall to its next call. An empty reply or any exception
     * returns "" without advancing it.
     */
    fun RRN_Call(pars:String, url :String):String {
        var res=""
        try {
            val JSON = MediaType.get("application/json; charset=utf-8")
            val body = RequestBody.create(JSON, pars)
            val request = okhttp3.Request.Builder().url(url).post(body).build()
            val response = client2.newCall(request).execute()
            q.ares = response.body()!!.string()
            res =q.ares
            if(q.ares.length==0)
            {
               return ""
            }
            if(q.multiCall!=null)
            {
                q.multiCall!!.execNext()
            }
        } catch (ex: Exception) {
            q.mex(ex)
        }
        return res
    }

    /**
     * Handler registered by check4updatesMain, reading the update reply from q.ares. It stores
     * rrn_code, unless it is the text "null", and rrn_token, then saves the files when a ver is
     * present and rebuilds the page. Any failure, such as a missing key or a non-string rrn_token,
     * resets rrn_code.tkn to "0" and skips the page load.
     */
    val afterAll =  object :NRun{
        override fun run() {
            try {
                var data =JSO(q.ares)
                val rrnCode=data.get("rrn_code").toString()
                if(rrnCode !="null")
                {
                    Utilities.saveText("rrn_code.tkn",rrnCode,Utilities.resDir)
                }
                var rrn_token = data.get("rrn_token") as String
                Utilities.saveText("rrn_token.tkn",rrn_token,Utilities.resDir)
                // save all the res files for a particular application
                if(data.get("ver").toString()!="null") {
                    saveFiles(data);
                    // write ver_file for this application
                    var ver_file = "ver" + q.def_app + ".tkn"
                    Utilities.saveText(ver_file, data.get("ver").toString(), Utilities.resDir)
                }
                // LOAD Page
                var initial_call =data.get("initial_call") as Boolean
                loadPage(q.def_app.lowercase(),initial_call)
            } catch (ex: Exception) {
                Utilities.saveText("rrn_code.tkn","0",Utilities.resDir)
                q.m(ex.message.toString())
            }
        }
    }

    /**
     * A single OkHttpClient shared by Scalar_Call and RRN_Call, so connections and threads are
     * pooled instead of created per request.
     */
    var client2: OkHttpClient = OkHttpClient()

    /**
     * Chooses the startup path. The page is built straight from stored files only when not in
     * maintenance mode and first-run setup has already happened. Otherwise check4updates_an
     * fetches updates, and afterAll builds the page.
     */
    fun initialSrvCallFn(){
        try {
          // check if this app is executed for the first time
          check4InitialStartup()
          if((q.maintenance_mode==false)&&(q.executeInitialStartup==false)) {
              var app = q.def_app.lowercase()
              loadPage(app,true)
          }
          else
          {
              JS_inst.check4updates_an()
          }
        } catch (ex: Exception) {
            q.mex(ex)
        }
    }

     /**
      * Wraps the method name and this activity in FcmCallFnDoit and starts it through NAsync with
      * afterAll.
      */
     fun fcmCallFn(methodName :String, afterAll: NRun)
    {
        try {
            val doit = FcmCallFnDoit(methodName, this)
            NAsync(doit,afterAll).execute()
        } catch (ex: Exception) {
            q.mex(ex)
        }
    }

    /**
     * Wraps the server method name, this activity and the input JSON in SrvCallFnDoit and starts
     * it through NAsync with the given handler.
     */
    fun srvCallFn(methodName :String, input: String, afterAll: NRun)
    {
        try {
            val doit = SrvCallFnDoit(methodName, this, input)
            NAsync(doit,afterAll).execute()
        } catch (ex: Exception) {
            q.mex(ex)
        }
    }

    /**
     * Starts a single ping to q.ping_address and waits for it. Whether the ping succeeds or
     * throws, the value returned is the current q.maintenance_mode.
     */
    private fun isOfflineMode(): Boolean {
        val e = Runtime.getRuntime()
        try {
            val p1 = e.exec("ping -c 1 " + q.ping_address)
            val returnVal = p1.waitFor()
            return q.maintenance_mode
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return q.maintenance_mode
    }

    /**
     * Same pattern as srvCallFn, with the qr flag passed to GenCallFnDoit. genScalar and
     * genScalarChached both route through it.
     */
    fun genCallFn(methodName :String, input: String,  afterAll: NRun,qr :Boolean)
    {
        try {
            val doit = GenCallFnDoit(qr, this, input, methodName)
            NAsync(doit,afterAll).execute()
        } catch (ex: Exception) {
            q.mex(ex)
        }
    }

    /**
     * Builds an NRun that saves input as fileName.ext in the app data directory and starts it
     * through NAsync together with afterAll. Errors inside the save are caught there, so they do
     * not reach this method's catch.
     */
    fun AM_Debugger(fileName : String,ext:String, input: String, afterAll: NRun)
    {
        try {
            val dfn = object :NRun{
                override fun run(){
                    try {
                        Utilities.saveText(fileName + "." + ext, input, this@MainActivity.applicationInfo.dataDir)
                    } catch (ex: Exception) {
                        q.mex(ex)
                    }
                }
            }
            NAsync(dfn, afterAll).execute()
        } catch (ex: Exception) {
            q.mex(ex)
        }
    }

    inner class A3(var mContext: Context) {
        /**
         * Counts automatic update retries triggered by page errors. check4missingCode allows
         * three, and loadPage sets it to 4 to stop retries after a successful build.
         */
        var attempts=0
        /**
         * One handler instance shared by every executeSimpleScalar and executeSimpleScalarWithSMS
         * call.
         */
        val executeSimpleScalar_callback = A3ExecuteSimpleScalarCallback()

        @JavascriptInterface
        fun getLocalData()
        {
             try {
                 q.m("this is mising in android!! 23/6/2023")
             } catch (ex: Exception) {
                 q.mex(ex)
             }
        }

        /**
         * Parses the method list and runs it through androidCS with no prompt and qr false.
         */
        @JavascriptInterface
        fun MultiCachedSelect(methods_src : String,inputo:String) {
            try {
                var methods = JSONObject(methods_src)
                q.m("10-3-2023-p1-3"+methods_src)
                androidCS(methods,inputo,null,null,false)
            } catch (ex: Exception) {
                q.mex(ex)
            }
        }

        @JavascriptInterface
        fun OfflineMode(withCheck: Boolean):Boolean{
            if(withCheck==true)
            {
                q.maintenance_mode=isOfflineMode()
            }
            return q.maintenance_mode
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun cashSel(MObject: String, inputo: String) {
              var obj =JSONObject(MObject)
              androidCS(obj,inputo,null,null,false)
        }

        @JavascriptInterface
        fun scanQR() {
            try {
                qrScanIntegrator?.setPrompt("Skenirajte QR CODE")
                qrScanIntegrator?.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                qrScanIntegrator?.setCaptureActivity(CaptureActivityPortrait::class.java)
                qrScanIntegrator?.initiateScan()
            } catch (ex: Exception) {
                q.mex(ex)
            }
        }

        @JavascriptInterface
        fun check4updates() {
            q.maintenance_mode =false
           check4updatesMain(false)
        }

        @JavascriptInterface
        fun executeScalar(sp_code: String, db_code: String, input: String, callback:String) {
            executeSimpleScalar(sp_code,db_code,input,callback)
        }

        @JavascriptInterface
        fun executeWithSMS(input : String, callback:String) {
            q.m("start sms")
            q.m(input)
            executeSimpleScalarWithSMS(input,callback)
        }

        fun executeSimpleScalarWithSMS(recipient :String, callback:String) {
            try {
               val doit = A3ExecuteSimpleScalarWithSmsDoit(recipient, this@MainActivity, callback)
                NAsync(doit,executeSimpleScalar_callback).execute()
            } catch (e: Exception) {
                q.m(" executeSimpleScalarWithSMS")
            }
        }

        /**
         * Native entry for update checks, used by initialSrvCallFn and check4missingCode. It
         * passes initialCall true.
         */
        fun check4updates_an() {
            check4updatesMain(true)
        }

        fun executeSimpleScalar(sp_code: String, db_code: String, input: String, callback:String) {
            try {
                 var doit = A3ExecuteSimpleScalarDoit(sp_code, db_code, input, this@MainActivity, callback)
                 NAsync(doit,executeSimpleScalar_callback).execute()
            } catch (e: Exception) {
                 q.m("executeSimpleScalar_error")
            }
        }

        /**
         * Replaces q.multiCall with a new MultiCall holding one update call and afterAll as its
         * handler, then starts it with execNext.
         */
        fun check4updatesMain(initialCall :Boolean = false) {
          try {
              var doit = A3Check4updatesMainDoit(initialCall, this@MainActivity)
              q.multiCall =MultiCall()
              q.multiCall!!.addCall(doit, afterAll)
              q.multiCall!!.execNext()
          } catch (ex: Exception) {
              q.mex(ex)
          }
        }


        /**
         * Writes a page resource into resDir/<def_app>. Names that would resolve outside that
         * folder are dropped without any error.
         */
        @JavascriptInterface
        fun setResource(res_name :String,res_value :String)
        {
            try {
                if (!isInsideDir(Utilities.resDir, q.def_app + Utilities.fileSeparator + res_name)) {
                    return
                }
                Utilities.saveText(res_name, res_value,
                    Utilities.resDir + Utilities.fileSeparator + q.def_app)
            } catch (ex: Exception) {
                q.mex(ex)
            }
        }
        @JavascriptInterface
        fun isApproved() :Boolean
        {
            return q.isApproved;
        }
        /**
         * Reads a page resource from resDir/<def_app>, returning null for names that escape that
         * folder or for failed reads. A value equal to q.cfm is not returned. Instead
         * meta_data_loaded is set to "false" and null is returned.
         */
        @JavascriptInterface
       fun getResource(res_name :String):String?
        {
            var res:String? =null
            try {
                if (isInsideDir(Utilities.resDir, q.def_app + Utilities.fileSeparator + res_name)) {
                    res= Utilities.readText(res_name, Utilities.resDir + Utilities.fileSeparator + q.def_app)
                }
            } catch (ex: Exception) {
                q.mex(ex)
            }
            if(res==q.cfm)
            {
                Utilities.saveText("meta_data_loaded", "false",
                    Utilities.resDir + Utilities.fileSeparator + q.def_app)
                res=null
            }
             q.m("10_13_23-"+res_name+",res:"+res)
            return res
        }

        /**
         * Answers a method from its cached file <method>_<external_code>_cached.rxt in
         * resDir/<def_app>. The file content is passed unquoted as the argument of
         * q.iSload.<method>_callback, so it must be a valid JavaScript expression such as JSON. A
         * missing file makes readText null, and the resulting exception is caught.
         */
        fun offlineCs(methods :JSONObject,  inputo: String) {
            try {
                var array = (methods.get("methods") as JSONArray)
                val current_index = methods.get("current_index") as Int
                var method = array.get(current_index) as JSONObject
                var s_method = method.get("method") as String
                var external_code = method.get("external_code") as String
                var resource_name = s_method + "_" + external_code + "_cached.rxt"
                if (!isInsideDir(Utilities.resDir, q.def_app + Utilities.fileSeparator + resource_name)) {
                    return
                }
                q.ares =Utilities.readText(resource_name, Utilities.resDir + Utilities.fileSeparator + q.def_app)!!
                val callback= s_method+"_callback"
                val urlx =object :NRun{
                    override fun run(){
                        try {
                            this@MainActivity.go2webView("javascript:q.iSload." + callback + "(" + q.ares + ")")
                        } catch (ex: Exception) {
                            q.mex(ex)
                        }
                    }
                }
                // Runs the NRun directly on the current thread. go2webView still moves the page
                // call onto the UI thread.
                urlx.run()
            } catch (ex: Exception) {
                q.mex(ex)
            }
        }

        @JavascriptInterface
        fun screenW(): Int {
            return q.mainActivity.screenW
        }

        @JavascriptInterface
        fun screenH(): Int {
            return q.mainActivity.screenH
        }

        /**
         * Passes the prompt and localTest through to androidCS, which is called with qr true.
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun cs(methods :String, inputo: String, prompt: String?, localTest: Boolean?, qr :Boolean?) {
            val obj =JSONObject(methods)
            androidCS(obj, inputo, prompt, localTest, true)
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun cs(methods: String, inputo: String) {
           val obj =JSONObject(methods)
           androidCS(obj, inputo, null, false, false)
        }

        /**
         * Prepares and sends the call for methods.methods[current_index]. The resource name is the
         * method plus "_"+external_code unless external_code prints as "null". For method
         * get_sq_cnn_str with external_code "", it reads get_sq_cnn_str__ver.rxt from
         * resDir/<def_app>. The input JSON then gets ver, as that number or -1, and external_code.
         * Before the request goes out, the page is told to show the method's label as progress.
         */
        fun androidCS(methods :JSONObject, inputo: String, prompt: String?, localTest: Boolean?, qr :Boolean) {
            /*
                "methods":[{"method":"get_sq_cnn_str","external_code":"","no_cash":false,"label4method":"loading sql connectoin string"}]
             */
             try {
                 var array = (methods.get("methods") as JSONArray)
                 val methodc = array.get(methods.get("current_index") as Int) as JSONObject
                 if (methodc.has("no_cash")) {
                     val no_cash = methodc.get("no_cash") as Boolean
                 }
                 var mArr = (methods.get("methods") as JSONArray)
                 val current_index = methods.get("current_index") as Int
                 var method = mArr.get(current_index) as JSONObject
                 var s_method = method.get("method") as String
                 var label4method=""
                 if(method.has("label4method"))
                 {
                    label4method = method.get("label4method") as String
                 }
                 val external_code = method.get("external_code")
                 var resource_name = s_method
                 if (external_code != null) {
                     if(external_code.toString() != "null") {
                         resource_name += "_" + external_code
                     }
                 }
                 var rxt_ver=Utilities.readText(resource_name+"_ver.rxt", Utilities.resDir + Utilities.fileSeparator + q.def_app)
                 var stg ="javascript:q.iSload."+s_method+"_callback"
                 val tmpO = JSONObject(inputo)
                 if((rxt_ver!=null)&&(rxt_ver!="null"))
                 {
                     // A version file that is not an integer makes toInt throw. The catch below
                     // then ends the call before anything is sent.
                     tmpO.put("ver",rxt_ver.toInt())
                 } else
                  {
                      tmpO.put("ver",-1)
                  }
                 tmpO.put("external_code",external_code)
                 val pars=tmpO.toString()

                 var url2go="javascript:s.submodule_dct['meta_data'].showProgress(\""+label4method+"\");"
                 q.mainActivity.go2webView(url2go)
                 genScalarChached(methods,pars,stg, prompt, localTest, qr)
            } catch (ex: Exception) {
                q.mex(ex)
            }
            q.m("end")
        }

        /**
         * Builds the cached resource name, for example method m with external_code e gives
         * m_e_cached.rxt. It reads the version from m_e_cached.rxt_ver.rxt in resDir itself and
         * puts it into obj as ver or -1. genCallFn sends input, while obj, the method list, index,
         * flags, prompt and localTest go to A3GenScalarChachedSrvCallback.
         */
        private fun genScalarChached(methods :JSONObject, input: String, callback:String, prompt: String?, localTest: Boolean?,qr :Boolean) {
            var mArr = (methods.get("methods") as JSONArray)
            val current_index = methods.get("current_index") as Int
            var method = mArr.get(current_index) as JSONObject
            var s_method = method.get("method") as String
            val external_code = method.get("external_code")
            val no_cash=if(method.has("no_cash")) { method.get("no_cash") as Boolean} else { false}
            val resource_name = if(external_code==null){s_method + "_cached.rxt"} else {s_method + "_" + external_code + "_cached.rxt"}
            val ver = Utilities.readText(resource_name+"_ver.rxt", Utilities.resDir)
            val obj =JSONObject(input);
            if((ver!=null)&&(ver!="null"))
            {
                obj.put("ver",ver.toInt())
            } else
            {
                obj.put("ver",-1)
            }
            val srvCallback1 = A3GenScalarChachedSrvCallback(mArr, current_index, qr, method, obj, input, no_cash, methods, this, prompt, localTest)
            genCallFn(s_method, input, srvCallback1, qr)
        }

        /**
         * Sends the method through genCallFn with qr false. Results go to the
         * A3GenScalarSrvCallback handler.
         */
        @JavascriptInterface
        fun genScalar(method: String, input: String, callback: String) {
             val srvCallback1 = A3GenScalarSrvCallback()
             genCallFn(method,input,srvCallback1,false);
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun FCM_Call(fcmObj_S: String, callback: String) {
            var fcmObj = JSONObject(fcmObj_S)
            val srvCallback1 = object :NRun{
                override fun run(){
                    try {
                        m(q.ares)
                        fcmObj.put("ares", q.ares)
                        q.mainActivity.go2webView(callback + "(" + fcmObj + ")")
                    } catch (ex: Exception) {
                        q.mex(ex)
                    }
                }
            }
            q.ares =""
            fcmCallFn(fcmObj_S,srvCallback1)
        }


        @JavascriptInterface
        fun setApp(appKey :String):Boolean {
            q.def_app = appKey
            Utilities.saveText("default_app.tkn", q.def_app, Utilities.resDir)
            Toast.makeText(mContext, "default app:" + appKey, Toast.LENGTH_SHORT).show()
            return true
        }
        @JavascriptInterface
        fun setTheme(defTheme :String):Boolean {
            q.theme = defTheme
            Utilities.saveText("default_theme.tkn", q.theme, Utilities.resDir)
            var res=true;
            loadPage2(q.def_app)
            return res
        }

        @JavascriptInterface
        fun go2app(appKey :String):Boolean {
            loadPage2(appKey)
            return true
        }

        @JavascriptInterface
        fun version() :String {
            return "1.001"
        }

        @JavascriptInterface
        fun isEmbeddedApp():Boolean{
            return true
        }
        @JavascriptInterface
        fun isApprovedApp():Boolean{
            return q.isApproved
        }
        @JavascriptInterface
        fun unapproved(){
            updateApproved(false)
            q.isApproved=false
        }

        @JavascriptInterface
        fun mc(inputo: String)
        {
        }

        @JavascriptInterface
        fun callServer(input : String?){
            setAmount(input!!)
        }

        @JavascriptInterface
        fun showToast(message: String?) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun showToast2(message: String?):String {
            return "fine-real one"
        }

        /**
         * Retries the update fetch after a page error. attempts goes 0→1→2→3, and a fourth error
         * does nothing. After a successful loadPage, attempts is 4 and no retry happens.
         */
        fun check4missingCode(){
            try {
                q.m("attempts"+attempts)
                if(attempts<3)
                {
                    attempts++
                    JS_inst.check4updates_an()
                }
            } catch (ex: Exception) {
                q.mex(ex)
            }
        }

        @JavascriptInterface
        fun mex(message: String?) {
            check4missingCode()
            Log.d("javascript_mex",message!!)

        }

        @JavascriptInterface
        fun m(message: String?) {
            Log.d("javascript_mex",message!!)
        }
    }

    /**
     * Created while the activity is constructed, before onCreate. loadPage registers this instance
     * as ARXT.
     */
    var JS_inst = A3(this)
    /**
     * Created in onCreate and used by scanQR. Until then it is null.
     */
    private var qrScanIntegrator: IntentIntegrator? = null



}
