/*
 * Bridges the Flutter channel "yz_video" to two Android screens, a video recorder and a
 * single-image picker, and answers each call once the launched screen returns. onMethodCall stores
 * the pending Result and starts the chosen activity with its own request code; onActivityResult
 * uses that code to pick a branch and reply with a file path, null on cancel, or an error. A
 * picked image is first scaled to fit 768 by 1024 and re-encoded into a scaled_ copy beside the
 * original. The static activity is set by the registration and attach callbacks and cleared on
 * detach, so calls only work while an activity is attached.
 */
package com.example.yz_video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.welvilio.sdk.agent.engine.external.BitmapFactoryInstrumentation;
import com.example.yz_image.PicassoImageLoader;
import com.example.yz_video.activity.VideoRecorderActivity;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** YzVideoPlugin */
public class YzVideoPlugin implements FlutterPlugin, MethodCallHandler ,ActivityAware, PluginRegistry.ActivityResultListener{
  /**
   * Request codes that route a returning activity result to the video branch or the image branch
   * of onActivityResult.
   */
  public static final int REQUESTCODE = 1000;
  public static final int REQUEST_CODE_SELECT = 100;

  private MethodChannel.Result result;
  /**
   * Static, so the value set by registerWith or an attach callback is shared by every instance; it
   * is null between detach and reattach.
   */
  private static Activity activity ;

  /** Plugin registration.
   * 注册插件
   * */
  public static void registerWith(Registrar registrar) {

    MethodChannel channel = new MethodChannel(registrar.messenger(), "yz_video");
    YzVideoPlugin plugin = new YzVideoPlugin();
    channel.setMethodCallHandler(plugin);
    registrar.addActivityResultListener(plugin);
    activity = registrar.activity();
  }

  /**
   * 处理回调咯
   */
  @Override
  public void onMethodCall(MethodCall call, Result result) {
    // Kept so the later activity callback can reply; a second call before the first returns
    // replaces the pending reply.
    this.result = result;
    if (call.method.equals("getVideoFile")) {
      Intent intent = new Intent();
      intent.setClass(activity, VideoRecorderActivity.class);
      // The reply is not sent here but in onActivityResult under REQUESTCODE.
      activity.startActivityForResult(intent,REQUESTCODE);

    } else if (call.method.equals("getImageFile")) {
      ImagePicker imagePicker = ImagePicker.getInstance();
      imagePicker.setMultiMode(false);
      imagePicker.setImageLoader(new PicassoImageLoader());
      imagePicker.setShowCamera(true);
      imagePicker.setCrop(false);
      imagePicker.setSaveRectangle(true);
      // Single mode with a limit of 1, so the result list is read only at index 0.
      imagePicker.setSelectLimit(1);
      Intent intent = new Intent(activity, ImageGridActivity.class);
      activity.startActivityForResult(intent, REQUEST_CODE_SELECT);

    } else {
      result.notImplemented();
    }
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      if (requestCode == REQUESTCODE) {
        if(resultCode==Activity.RESULT_OK){
          // On success the recorder puts the file path in the "result" extra, and on RESULT_ERROR
          // the message in "error".
          Bundle bundle = data.getExtras();
          String path = bundle.getString("result");
          if (null != result) {
            result.success(path);
          }
          // Returning false lets other registered result listeners see this result too.
          return false;
        }else if(resultCode==VideoRecorderActivity.RESULT_ERROR){
          if (null != result) {
            Bundle bundle = data.getExtras();
            String error = bundle.getString("error");
            result.error(error,null,null);
          }
        }else if (null != result) {
          // 用户取消录制
          result.success(null);
        }
        return false;
      }
      if (requestCode == REQUEST_CODE_SELECT && data != null) {
        // Cancelling the picker gives null data, which falls through to the else branch that
        // replies null.
        ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");

        if (images == null) return false;
        if (images.get(0) == null)return false;
        File file= null;

        try {
          // 压缩图片
          Double maxWidth = 768.0;
          Double maxHeight =1024.0;
          int imageQuality = 50;

          // Quality 50 lies within 0..100, so resizedImage keeps it for JPEG output.
          file = resizedImage(images.get(0).path, maxWidth, maxHeight, imageQuality);
          // 返回压缩后图片的路径
          result.success(file.getAbsolutePath());
        } catch (Throwable e) {
          // 压缩失败时返回错误
          result.error("resize failed", e.toString(), null);
        }


      } else if (requestCode == REQUEST_CODE_SELECT && null != result) {
        // 用户取消选择
        result.success(null);
      }

    }  catch (Exception e) {
      // Exceptions such as missing extras are only printed, and false is returned.
      e.printStackTrace();
    }
    return false;
  }

  /**
   * 图片压缩：按最大宽高等比缩放后写入同目录下的 scaled_ 文件
   */
  private File resizedImage(String imagePath,
                            Double maxWidth,
                            Double maxHeight,
                            int imageQuality) throws Exception {
    // 得到初始图片
    Bitmap bmp = BitmapFactoryInstrumentation.decodeFile(imagePath);
    double width = bmp.getWidth() * 1.0;
    double height = bmp.getHeight() * 1.0;

    // Out-of-range quality falls back to 100.
    if(imageQuality < 0 || imageQuality > 100) {
      imageQuality = 100;
    }

    boolean hasMaxWidth = maxWidth != null;
    boolean hasMaxHeight = maxHeight != null;

    Double width2 = hasMaxWidth ? Math.min(width, maxWidth) : width;
    Double height2 = hasMaxHeight ? Math.min(height, maxHeight) : height;

    boolean shouldDownscaleWidth = hasMaxWidth && maxWidth < width;
    boolean shouldDownscaleHeight = hasMaxHeight && maxHeight < height;
    boolean shouldDownscale = shouldDownscaleWidth || shouldDownscaleHeight;

    // Example: a 4000x3000 image with limits 768x1024 gives width2 768 and height2 1024;
    // downscaledHeight is 768/4000*3000 = 576, which is at most 1024, so the output is 768x576
    // with the aspect ratio kept.
    if(shouldDownscale) {
      double downscaledWidth = (height2 / height) * width;
      double downscaledHeight = (width2 / width) * height;

      // The side with the tighter limit is kept and the other is derived from it, so both fit.
      if (downscaledHeight <= height2) {
        height2 = downscaledHeight;
      } else {
        width2 = downscaledWidth;
      }
    }

    // intValue truncates fractions, so 575.9 becomes 575.
    Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, width2.intValue(), height2.intValue(), false);
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    boolean saveAlpha = bmp.hasAlpha();

    /*
     * PNG is lossless so quality is ignored
     */
    if (saveAlpha) {
      Log.d("ImageResizer", "image_picker: compressing is not supported for type PNG. Returning the image with original quality");
    }
    // Bitmaps with alpha are saved as PNG to keep transparency; others as JPEG at imageQuality.
    Bitmap.CompressFormat compressFormat = saveAlpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    scaledBmp.compress(compressFormat, imageQuality, outputStream);


    // The last path segment is the file name, so "/a/b/c.jpg" yields "scaled_c.jpg" written into
    // "/a/b".
    String imageName = imagePath.split("/")[imagePath.split("/").length-1];
    File scaledFile = new File(new File(imagePath).getParentFile(  ), "/scaled_" + imageName);
    // FileOutputStream truncates an existing scaled_ file, so repeated picks of the same image
    // overwrite it.
    FileOutputStream fileOutput = new FileOutputStream(scaledFile);
    fileOutput.write(outputStream.toByteArray());
    fileOutput.close();
    // Both bitmaps are recycled only after the encoded bytes are on disk.
    bmp.recycle();
    scaledBmp.recycle();
    return scaledFile;
  }

  private MethodChannel channel;
  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
     // Embedding-based registration on the same channel name that registerWith uses.
     channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "yz_video");
    channel.setMethodCallHandler(this);
  }




  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding.getActivity();
    // The result listener is added on each attach so the new activity's results reach this plugin.
    binding.addActivityResultListener(this);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // During a configuration change, activity stays null until
    // onReattachedToActivityForConfigChanges supplies the recreated one.
    activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    activity = binding.getActivity();
    binding.addActivityResultListener(this);
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }
}
