/*
 * Hosts the SmartFragment screen for one Flutter request and sends its outcome back through the
 * method-channel Result kept by the plugin. onCreate first applies the language saved by the
 * Flutter app, then registers SmartActivityCallback with SmartSetting, copies the intent extras
 * into SmartSetting and attaches the fragment. The library later calls the callback: onDataReport
 * stores a report path, onSaveImage turns the images into WebP bytes and replies with JSON, and
 * onSmartQuit replies with an empty string. Each reply finishes the activity. The lifecycle
 * overrides wrap the superclass calls in ActivityInfo tracing calls.
 */
package com.valderex.valderex_flutter_smart_ultrasound_plugin

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.LocaleList
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.welvilio.sdk.agent.engine.external.ActivityInfo
import com.welvilio.sdk.agent.engine.external.GsonInstrumentation
import com.welvilio.sdk.agent.engine.external.JSONObjectInstrumentation
import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation
import com.google.gson.Gson
import com.mimero.smartkit.open.SmartCallback
import com.mimero.smartkit.open.SmartSetting
import com.mimero.smartkit.view.SmartFragment
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Locale

class SmartActivity : AppCompatActivity() {

  private lateinit var context: Context
  private var smartFragment: SmartFragment? = null
  private lateinit var callback: SmartActivityCallback

  /**
   * Sets both the process default locale and this activity's resource configuration to lang, so
   * strings and layouts resolved afterwards use that language.
   */
  private fun setLanguage(lang: String) {
    val locale = Locale(lang)
    Locale.setDefault(locale)
    val config = Configuration()
    config.setLocales(LocaleList(locale))
    resources.updateConfiguration(config, resources.displayMetrics)
  }

  /**
   * Reads the language saved by the Flutter side; the FlutterSharedPreferences file and the
   * flutter. key prefix are where Flutter's shared_preferences plugin keeps a Dart key such as
   * SLanguage.
   */
  fun getFlutterLanguage(context: Context): String {
    val preferences: SharedPreferences =
      if (context !is Context) {
        context.getSharedPreferences(
          "FlutterSharedPreferences",
          Context.MODE_PRIVATE
        )
      } else {
        XMLParseInstrumentation.getSharedPreferences(
          context,
          "FlutterSharedPreferences",
          Context.MODE_PRIVATE
        )
      }

    // Falls back to zh when the key is missing or holds null, so callers always get a non-null
    // code.
    val lang = preferences.getString("flutter.SLanguage", "zh") ?: "zh"

    Log.i("TTTT", "lang: $lang")
    return lang
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    ActivityInfo.startTraceActivity(this.javaClass.name)
    super.onCreate(savedInstanceState)

    context = this

    // Must run before setContentView so the inflated layout already uses the chosen locale.
    val lang = getFlutterLanguage(context)
    setLanguage(lang)

    setContentView(R.layout.activity_smart)
    context = this
    callback = SmartActivityCallback()
    // The callback is registered before the fragment is added, and it is what later answers the
    // Flutter call and finishes this activity.
    SmartSetting.registerSmartCallback(callback)
    // A missing mode extra falls back to 0; the string extras are null when absent.
    val mode = intent.getIntExtra("mode", 0)
    val code = intent.getStringExtra("code")
    val earCode = intent.getStringExtra("earCode")
    val position = intent.getStringExtra("position")

    //获取当前方向
    val orientation: String? =
      intent.getStringExtra("orientation") //获取方向 0 ---竖向 ；1----横向

    val screenOrientation: Int = resources.configuration.orientation //"获取当前方向"
    //设置方向 (once: a recreated activity keeps the orientation the user turned it to)
    if (savedInstanceState == null && orientation == "1" && screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
      // Only portrait-to-landscape is forced; an orientation of 0 or a missing value leaves the
      // current orientation as it is.
      requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    // These settings are applied on every creation, including a recreation after rotation, before
    // the fragment is shown.
    SmartSetting.switchMode(mode)
    SmartSetting.enableSavedToPhotosAlbum(false)
    SmartSetting.setOpenAIFreeze(true)
    // Keys come from string resources; org.json's put drops a key whose value is null, so with
    // code, earCode and position all absent the object stays empty and putInformation is skipped.
    val json = JSONObject()
    try {
      json.put(getString(R.string.encoding), code)
      json.put(getString(R.string.earNo), earCode)
      json.put(getString(R.string.position), position)
    } catch (e: JSONException) {
      e.printStackTrace()
    }
    if (json.length() != 0) {
      val info = if (json !is JSONObject) {
        json.toString()
      } else {
        JSONObjectInstrumentation.toString(json)
      }
      SmartSetting.putInformation(info)
    }
    val fragmentManager = fragmentManager
    val fragmentTransaction = fragmentManager.beginTransaction()
    // Adds the fragment only once, then shows it; a recreated activity keeps the restored one.
    smartFragment = fragmentManager.findFragmentById(R.id.smart_flay) as SmartFragment?
    if (smartFragment == null) {
      smartFragment = SmartFragment()
      fragmentTransaction.add(R.id.smart_flay, smartFragment)
    }
    // commit schedules the transaction, so the fragment is attached after onCreate returns, not
    // during this call.
    fragmentTransaction.show(smartFragment)
    fragmentTransaction.commit()
    ActivityInfo.endTraceActivity(this.javaClass.name)
  }

  override fun onDestroy() {
    super.onDestroy()
  }

  /**
   * The finish is traced after the superclass has handled it; every reply path in the callback
   * ends here.
   */
  override fun finish() {
    super.finish()
    ActivityInfo.finishActivity(this.javaClass.name)
  }

  /**
   * Each lifecycle override brackets the superclass call with start and end tracing calls keyed by
   * this class name.
   */
  override fun onPause() {
    ActivityInfo.pauseActivity(this.javaClass.name)
    super.onPause()
    ActivityInfo.endPauseActivity(this.javaClass.name)
  }

  override fun onRestart() {
    ActivityInfo.onReStartTrace(this.javaClass.name)
    super.onRestart()
    ActivityInfo.endReStartTrace(this.javaClass.name)
  }

  override fun onResume() {
    ActivityInfo.resumeActivity(this.javaClass.name)
    super.onResume()
    ActivityInfo.endResumeTrace(this.javaClass.name)
  }

  override fun onStart() {
    ActivityInfo.onStartTrace(this.javaClass.name)
    super.onStart()
    ActivityInfo.endStartTrace(this.javaClass.name)
  }

  override fun onStop() {
    super.onStop()
    ActivityInfo.stopActivity()
  }

  /**
   * Gson writes each image as a JSON array of byte values, one array per image, and by default
   * omits reportPath when it is null.
   */
  class ResultModel(val bitmaps: List<ByteArray>, val backFat: Float, val reportPath: String?)

  inner class SmartActivityCallback : SmartCallback {
    /**
     * Starts as an empty string, so a save with no prior onDataReport sends reportPath as an empty
     * string; a later onDataReport overwrites it.
     */
    private var reportPath: String? = ""
    override fun onRealTimeImage(bitmap: Bitmap) {}

    /**
     * 成功图片和报告成功回调
     *
     * @param bitmaps 图片
     * @param backFat 体脂
     */
    override fun onSaveImage(bitmaps: Array<Bitmap?>, backFat: Float) {
      // Drops a save arriving within 1000 ms of the previous one, so rapid repeats send only one
      // reply to Flutter.
      if (!DoubleClickUtil.isClickAllowed()) {
        return
      }
      Log.i("TTTT", "onSaveImage backFat: $backFat")
      Log.i("TTTT", "onSaveImage reportPath: $reportPath")
      Log.i("TTTT", "onSaveImage bitmaps size = : ${bitmaps.size}")

      val bytesList: MutableList<ByteArray> = ArrayList()
      // No images is treated like quitting: Flutter receives an empty string. Answering a Result a
      // second time throws IllegalStateException, which is only logged here.
      if (bitmaps == null || bitmaps.size == 0) {
        try {
          ValderexFlutterSmartUltrasoundPlugin.mResult.success("")
        } catch (e: IllegalStateException) {
          Log.e("TTTT", "onSaveImage IllegalStateException: $e")
        }
        finish()
        return
      }
      if (bitmaps != null && bitmaps.isNotEmpty()) {
        for (bitmap in bitmaps) {
          val baos = ByteArrayOutputStream()
          // A null entry writes nothing and adds an empty array, so list positions stay aligned
          // with the incoming array; WebP quality is 65.
          bitmap?.compress(Bitmap.CompressFormat.WEBP, 65, baos)
          val byteArray = baos.toByteArray()

          bytesList.add(byteArray)
        }
      }
      val gson = Gson()
      val model = ResultModel(
        bytesList,
        backFat,
        reportPath
      )
      val toJson = if (gson !is Gson) {
        gson.toJson(model)
      } else {
        GsonInstrumentation.toJson(gson, model)
      }
      Log.i("onSaveImage ", "toJson: $toJson")

      // Any exception from replying is logged, and the activity still finishes.
      try {
        ValderexFlutterSmartUltrasoundPlugin.mResult.success(toJson)
      } catch (e: Exception) {
        Log.e("TTTT", "ValderexFlutterSmartUltrasoundPlugin.mResult.success(toJson)  Exception: $e")
      }
      finish()
    }

    /**
     *  回显形态图检测是否存在
     *
     *  @param path 数据路径
     */
    override fun onDataReport(path: String?) {
      // Only stored here; it reaches Flutter with the next accepted onSaveImage.
      reportPath = path
      Log.i("TTTT", "onDataReport reportPath: $reportPath")
    }

    /**
     * Quitting sends the same empty string as a save without images, so the Dart side receives
     * identical replies for both.
     */
    override fun onSmartQuit() {
      try {
        ValderexFlutterSmartUltrasoundPlugin.mResult.success("")
      } catch (e: IllegalStateException) {
        Log.e("TTTT", "onSaveImage IllegalStateException: $e")
      }
      finish()
    }

    override fun onProbeLive(live: Boolean) {}
  }
}
