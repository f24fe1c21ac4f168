/*
 * Turns Flutter share calls into WeChat send requests. share picks the message type from the
 * method name, adds an optional title and description, and replies with whether the registered
 * WeChat API took the request. Image files outside the app's data folder first pass a
 * storage-permission check. Flutter assets are first copied into a cache folder. An image then
 * reaches WeChat as a FileProvider content URI with read access granted. onDestroy deletes that
 * cache folder.
 */
package valderex.com.valderex_flutter_uppay.handlers

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import com.tellevik.upbc.cashier.TellevikPayConfig
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

/**
 * Shares text, images, web pages and mini-programs to WeChat (scene 0 chat, 1 moments, 2 favourites).
 * Images are given as a file path or as "assets://<Flutter asset>"; WeChat reads them through
 * FluwxFileProvider.
 */
class FluwxShareHandlerEmbedding(private val flutterAssets: FlutterPlugin.FlutterAssets, private val context: Context) :
    FluwxShareHandler {

    /**
     * When null no storage check is made, because null == false is false and the image is shared.
     */
    override var permissionHandler: PermissionHandler? = null

    /**
     * Holds the copies of Flutter assets made by imageFile; onDestroy deletes it.
     */
    private val cacheDir = File(context.cacheDir, "fluwx")

    override fun share(call: MethodCall, result: MethodChannel.Result) {
        // Each branch yields a message. An unknown method replies notImplemented and returns
        // before any request is built.
        val message = when (call.method) {
            "shareText" -> WXMediaMessage(WXTextObject(call.argument<String>("text"))).apply {
                // The text also serves as the description; a "description" argument replaces it
                // further down.
                description = call.argument<String>("text")
            }
            "shareWebPage" -> WXMediaMessage(WXWebpageObject(call.argument<String>("webPage")))
            "shareMiniProgram" -> WXMediaMessage(WXMiniProgramObject().apply {
                webpageUrl = call.argument<String>("webPageUrl")
                userName = call.argument<String>("userName")
                path = call.argument<String>("path")
                // Defaults to 0 when the argument is missing.
                miniprogramType = call.argument<Int>("miniProgramType") ?: 0
            })
            "shareImage" -> {
                val file = imageFile(call.argument<String>("image") ?: "")
                // Files under the app's data folder need no permission. Otherwise
                // checkStoragePermission may also prompt the user, and the call ends with a
                // PERMISSION error.
                if (!file.absolutePath.startsWith(context.applicationInfo.dataDir)
                    && permissionHandler?.checkStoragePermission() == false) {
                    result.error("PERMISSION", "no storage permission", null)
                    return
                }
                // imagePath receives a content URI string rather than the file path.
                WXMediaMessage(WXImageObject().apply { imagePath = grantToWeChat(file) })
            }
            else -> {
                result.notImplemented()
                return
            }
        }
        // Applied after every branch, so these optional arguments override what a branch set.
        call.argument<String>("title")?.let { message.title = it }
        call.argument<String>("description")?.let { message.description = it }
        val req = SendMessageToWX.Req()
        // Method name plus the current millisecond, for example "shareImage" at 1234 gives
        // "shareImage1234".
        req.transaction = call.method + System.currentTimeMillis()
        req.message = message
        // With no "scene" argument the message goes to a chat.
        req.scene = call.argument<Int>("scene") ?: SendMessageToWX.Req.WXSceneSession
        result.success(TellevikPayConfig.builder().iwxapi?.sendReq(req) ?: false)
    }

    /** A Flutter asset is copied out of the app's assets first. */
    private fun imageFile(image: String): File {
        // A plain path is used as is, without checking that the file exists.
        if (!image.startsWith("assets://")) {
            return File(image)
        }
        val name = image.removePrefix("assets://")
        val file = File(cacheDir, name.substringAfterLast('/'))
        // Needed on each call because onDestroy may have removed the folder.
        cacheDir.mkdirs()
        // Maps the Flutter asset name to its path in the APK assets. Both streams are closed by
        // use even if the copy fails.
        context.assets.open(flutterAssets.getAssetFilePathByName(name)).use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file
    }

    private fun grantToWeChat(file: File): String {
        // getUriForFile throws IllegalArgumentException if no provider with this authority covers
        // the file.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fluwxprovider", file)
        // Read access is granted to WeChat's package only, for this one URI.
        context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return uri.toString()
    }

    /** Removes the copied assets. */
    override fun onDestroy() {
        // Deletes all copied assets; a later imageFile call recreates the folder.
        cacheDir.deleteRecursively()
    }
}
