/*
 * Hosts the Flutter app and wires up its native side. It adds each plugin to the engine when the
 * engine is configured. Once the Activity's own setup has run, it hands the Activity and the
 * engine's Dart executor to YZNativeFun. It then forwards every activity result to YZNativeFun
 * after the engine has seen it.
 */
package com.valderex.selrelia;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.example.yingzi_flutter_ddlogin.YingziFlutterDdloginPlugin;
import com.example.yz_ali_financial_realperson.YzAliFinancialRealpersonPlugin;
import com.example.yingzi_flutter_lfeartag.ValderexFlutterLfeartagPlugin;
import com.selrelia.valderex_upgrade_plugin.ValderexUpgradePlugin;
import com.valderex.selrelia.util.YZNativeFun;
import com.valderex.valderex_flutter_push.ValderexFlutterPushPlugin;
import com.valderex.valderex_flutter_weighter.ValderexFlutterWeighterPlugin;
import com.valderex.valderex_qrcode.ValderexQrcodePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;
import valderex.com.valderex_flutter_uppay.ValderexFlutterUppayPlugin;

public class MainActivity extends FlutterActivity {

    /**
     * Registers the plugins as the Flutter app's registrant does: v2 plugins on the engine, the
     * ones that have only registerWith through a registrar.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new ValderexUpgradePlugin());
        flutterEngine.getPlugins().add(new YingziFlutterDdloginPlugin());
        flutterEngine.getPlugins().add(new ValderexFlutterPushPlugin());
        flutterEngine.getPlugins().add(new YzAliFinancialRealpersonPlugin());
        flutterEngine.getPlugins().add(new com.valderex.valderex_flutter_tagprint.ValderexFlutterTagprintPlugin());
        flutterEngine.getPlugins().add(new ValderexFlutterLfeartagPlugin());
        flutterEngine.getPlugins().add(new ValderexFlutterUppayPlugin());
        // ShimPluginRegistry adapts the engine to the older registrar interface; the key string
        // names this plugin's entry in that registry.
        ValderexFlutterWeighterPlugin.registerWith(new ShimPluginRegistry(flutterEngine).registrarFor("com.valderex.valderex_flutter_weighter.ValderexFlutterWeighterPlugin"));
        flutterEngine.getPlugins().add(new ValderexQrcodePlugin());
        flutterEngine.getPlugins().add(new com.example.yz_video.YzVideoPlugin());
        flutterEngine.getPlugins().add(new com.valderex.valderex_flutter_smart_ultrasound_plugin.ValderexFlutterSmartUltrasoundPlugin());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate creates and configures the engine, so getFlutterEngine below is already
        // set.
        super.onCreate(savedInstanceState);
        // The Dart executor is the engine's binary messenger, so YZNativeFun gets a channel to
        // Dart code.
        YZNativeFun.getInstance().onCreate(this, getFlutterEngine().getDartExecutor());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so engine-attached plugins get the result before YZNativeFun does.
        super.onActivityResult(requestCode, resultCode, data);
        YZNativeFun.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
