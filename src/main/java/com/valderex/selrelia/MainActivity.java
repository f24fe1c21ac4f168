package com.valderex.selrelia;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.selrelia.valderex_upgrade_plugin.ValderexUpgradePlugin;
import com.valderex.selrelia.util.YZNativeFun;
import com.valderex.valderex_qrcode.ValderexQrcodePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {

    /**
     * Registers the plugins as the Flutter app's registrant does: v2 plugins on the engine, the
     * ones that have only registerWith through a registrar.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new ValderexUpgradePlugin());
        flutterEngine.getPlugins().add(new ValderexQrcodePlugin());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YZNativeFun.getInstance().onCreate(this, getFlutterEngine().getDartExecutor());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        YZNativeFun.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
