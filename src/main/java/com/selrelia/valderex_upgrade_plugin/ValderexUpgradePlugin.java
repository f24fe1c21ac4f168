/*
 * Connects Flutter's plugin lifecycle to this package's YZNativeFun singleton. Attaching to the
 * engine registers its channels on the messenger. Attaching to an activity hands that activity
 * over and subscribes to its results, and each result is passed to the singleton, which reports
 * whether it was its own.
 */
package com.selrelia.valderex_upgrade_plugin;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

/** ValderexUpgradePlugin */
public class ValderexUpgradePlugin  implements FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // This must run before Dart calls the channel, because the singleton creates both of its
    // channels here.
    YZNativeFun.getInstance().onCreate(flutterPluginBinding.getBinaryMessenger());
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    YZNativeFun.getInstance().onDetachedFromEngine();
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    binding.addActivityResultListener(this);
    // The permission calls dereference this field, so an activity must attach before Dart asks
    // about install permission.
    YZNativeFun.getInstance().activity =   binding.getActivity() ;
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    Log.d("mine3","onActivityResult ValderexUpgradePlugin");
    // The singleton returns true only for its own request code, telling the embedding that the
    // result was handled.
    return YZNativeFun.getInstance().onActivityResult(requestCode,resultCode,data);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    // The recreated activity comes with a new binding: take both as on the first attach.
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {

  }
}
