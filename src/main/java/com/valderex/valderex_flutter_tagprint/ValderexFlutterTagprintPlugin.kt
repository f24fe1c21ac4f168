/*
 * Bridges a Flutter method channel to the PrinterSDK singleton so Dart can print a tag with title
 * text, spec text and a QR code. printTag sets the page size, draws the wrapped text lines and the
 * QR code from top to bottom, and then starts printing. Its Dart reply is held in pendingResult
 * until MyPrintListener sends "1" on success or "0" on error.
 */
package com.valderex.valderex_flutter_tagprint

import android.os.Build
import android.util.Log
import com.selderix.printer.PrintListener
import com.selderix.printer.PrinterConnector
import com.selderix.printer.PrinterSDK
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class ValderexFlutterTagprintPlugin : FlutterPlugin, MethodCallHandler {
  private lateinit var channel: MethodChannel
  /**
   * Holds the printTag reply until the print outcome arrives; the listener clears it once it has
   * answered.
   */
  private var pendingResult: Result? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "isSelderixTagDevice" -> {
        result.success(Build.DEVICE.contains("DT50", ignoreCase = true))
      }
      "initPrintSetup" -> {
        initPrintSetup(call, result)
      }
      "printTag" -> {
        pendingResult = result

        val printerSDK = PrinterSDK.getInstance()
        val args = call.arguments as? Map<*, *>
        // Missing or non-Int arguments fall back to 53 and 88; pageSetup gets eight times each, so
        // the defaults give 424 by 704.
        val width = args?.get("width") as? Int ?: 53
        val height = args?.get("height") as? Int ?: 88
        val titleText = args?.get("titleText") as? String ?: ""
        val specText = args?.get("specText") as? String ?: ""
        val qrCodeContent = args?.get("qrCodeContent") as? String ?: ""

        // 页面设置...
        printerSDK.pageSetup(8 * width, 8 * height)
        printerSDK.alignLeft()

        // Each text line moves y down by 40, starting at 40, so two title lines and one spec line
        // put the QR text at 160 and the QR code at 239.
        var y = 40
        // 打印标题（自动换行，最多两行）
        val titleLines = wrapText(titleText, maxCharsPerLine = 20, maxLines = 2)
        for (line in titleLines) {
          printerSDK.drawText(18, 3, line, 15, y, 0, false, false)
          y += 40
        }

        // 打印规格（自动换行，最多两行）
        val specLines = wrapText(specText, maxCharsPerLine = 20, maxLines = 2)
        for (line in specLines) {
          printerSDK.drawText(16, 3, line, 15, y, 0, false, false)
          y += 40
        }

        // 打印二维码内容文本
        printerSDK.drawText(16, 3, qrCodeContent, 15, y, 0, false, false)

        // 打印二维码
        printerSDK.drawQrCode(8, 7, qrCodeContent, 15, y + 79, 0)
        // The branch ends without replying; Dart gets its answer only when the listener fires.
        printerSDK.print(printListener)
      }

      else -> {
        result.notImplemented()
      }
    }
  }

  private fun initPrintSetup(call: MethodCall, result: Result) {
    val args = call.arguments as? Map<*, *>
    val width = args?.get("width") as? Int ?: 53
    val height = args?.get("height") as? Int ?: 88
    PrinterSDK.getInstance().pageSetup(8 * width, 8 * height)
    result.success(null)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  private val printListener = MyPrintListener()

  inner class MyPrintListener : PrintListener() {
    override fun printError(error: PrinterConnector.PrinterResult) {
      Log.e("Print", "Print error: $error")
      pendingResult?.success("0")
      pendingResult = null
    }

    override fun printSuccess() {
      Log.d("Print", "Print success")
      pendingResult?.success("1")
      pendingResult = null
    }
  }

  companion object {
    private const val CHANNEL_NAME = "valderex_flutter_tagprint"
  }

  // 文本换行方法，使用maxCharsPerLine和maxLines参数
  private fun wrapText(
      text: String,
      maxCharsPerLine: Int,
      maxLines: Int = Int.MAX_VALUE
  ): List<String> {
    // Empty text or non-positive limits give no lines, so nothing is drawn for that block.
    if (text.isEmpty() || maxCharsPerLine <= 0 || maxLines <= 0) return listOf()

    val lines = mutableListOf<String>()
    var currentLine = StringBuilder() // 使用StringBuilder提高效率

    for (char in text) {
      // A full line is closed only when the next character arrives, and that character starts the
      // new line; 25 characters at 20 per line give lines of 20 and 5.
      if (currentLine.length >= maxCharsPerLine) {
        lines.add(currentLine.toString())
        currentLine = StringBuilder(char.toString()) // 重置并开始新行
        // On reaching maxLines, the full last line is cut to maxCharsPerLine - 3 characters plus
        // "...". So 45 characters at 20 per line and 2 lines end as one line of 20 characters and
        // one of 17 characters plus the ellipsis.
        if (lines.size >= maxLines) {
          // 超出最大行数，最后一行以省略号结尾并退出
          val lastLine = lines.last()
          if (lastLine.isNotEmpty() && lastLine.length > 3) {
            lines[lines.size - 1] =
                lastLine.substring(0, maxCharsPerLine - 3) + "..." // 确保省略号不会超出maxCharsPerLine
            break
          } else {
            lines[lines.size - 1] = "..."
            break
          }
        }
      } else {
        currentLine.append(char)
      }
    }

    // 添加最后一行（如果没有达到maxLines）
    if (currentLine.isNotEmpty() && lines.size < maxLines) {
      lines.add(currentLine.toString())
    }

    return lines
  }

}
