/*
 * Static settings facade for the kit: it keeps process-wide state (mode, bias, freeze flag,
 * pending gain and depth, context JSON) in static fields. It forwards control calls to DeviceHub's
 * current task, ExamConfig, OverlayBase, SmartFragment and a registered ProbeCallback. Switching
 * mode picks the exam whose list index equals the mode and applies that exam's JSON to the image
 * source. Gain and depth go straight to the task when one exists. setToSmartInterface must run
 * first, or switchMode, saveVideo and clearData skip their callback step.
 */
package com.mimero.smartkit.open;

import com.selvitro.kit.ExamConfig;
import com.selvitro.kit.ImageSource;
import com.selvitro.kit.ImagingSetting;
import com.selvitro.kit.DeviceHub;
import com.selvitro.kit.OverlayBase;
import com.selvitro.kit.ProbeCallback;
import com.mimero.smartkit.view.SmartFragment;

import java.util.List;

public class SmartSetting {

    /**
     * 竖屏
     */
    public static final int PORTRAIT = 10001;
    /**
     * 水平屏
     */
    public static final int LANDSCAPE = 10002;
    private static final String Version = "3.0.18";
    /**
     * 初始参数
     */
    private static String information;
    /**
     * User-facing bias; the defaults of 0 here and 1 for the internal bias keep the rule internal
     * = user + 1.
     */
    private static float user_bias = 0;
    private static int currentMode = 0;
    /**
     * 孕期检测模式
     */
    public static final int MODE_PREGNANCY = 0;
    /**
     * 背部脂肪厚度检测
     */
    public static final int MODE_BACK_FAT = 1;
    private static boolean enableBackFat = false;
    private static float bias = 1;
    private static boolean openAIFreeze = false;
    /**
     * Set to -1 after a gain reaches the task directly; holds the requested gain when no task was
     * available.
     */
    public static int currentGain = -1;
    public static int currentDepth = -1;
    /**
     * Stays null until setToSmartInterface is called, and while null the callback calls below do
     * nothing.
     */
    private static ProbeCallback toSmartInterface;

    public static void setToSmartInterface(ProbeCallback toSmartInterface) {
        SmartSetting.toSmartInterface = toSmartInterface;
    }

    /**
     * 注册回调接口
     */
    public static void registerSmartCallback(SmartCallback callback) {
        SmartFragment.setCallback(callback);
    }


    public static boolean isOpenAIFreeze() {
        return openAIFreeze;
    }

    /**
     * 当前模式
     */
    public static int getMode() {
        return currentMode;
    }

    /**
     * 是否开启背部肥胖模式
     */
    public static boolean enableBackFat() {
        return enableBackFat;
    }

    /**
     * 切换模式
     * 目前有两种模式：
     * {@link #MODE_PREGNANCY} ： 孕期检测，{@link #MODE_BACK_FAT} ： 背部脂肪厚度检测
     */
    public static void switchMode(int mode) {
        currentMode = mode;
        // Derived from the mode, so any value other than MODE_BACK_FAT turns the back-fat flag
        // off.
        enableBackFat = (currentMode == MODE_BACK_FAT);
        DeviceHub hub = DeviceHub.getInstance(null);
        // Without a hub or current result, only the flags and the callback are updated.
        if (hub != null) {
            ImagingSetting currentImagingSetting = hub.getCurrentResult();
            if (currentImagingSetting != null) {
                ImageSource source = DeviceHub.getInstance(null).getTask();
                List<String> modesList = ExamConfig.getInstance(null).getExamList(currentImagingSetting.getProbeId());
                if (modesList != null) {
                    // The mode is used as a list index: MODE_PREGNANCY (0) takes the first exam
                    // and MODE_BACK_FAT (1) the second. A shorter list throws
                    // IndexOutOfBoundsException.
                    String targetMode = modesList.get(SmartSetting.getMode());
                    // The selected exam is stored first, then its JSON is applied to the live
                    // image source.
                    ExamConfig.getInstance(null).setSelectedExam(currentImagingSetting.getProbeId(), targetMode);
                    source.applyJson(ExamConfig.getInstance(null).getExamJson(currentImagingSetting.getProbeId(), targetMode));
                }
            }
        }
        if (toSmartInterface != null) {
            // Runs after the exam change and passes the raw mode value.
            toSmartInterface.onModeChanged(mode);
        }
    }

    public static void saveVideo() {
        if (toSmartInterface != null) {
            toSmartInterface.exportFromProbe();
        }
    }

    /**
     * 是否显示字符图层
     */
    public static void showUSInformation(boolean show) {
        if (OverlayBase.getInstance() != null) {
            OverlayBase.getInstance().setVisible(show);
        }
    }

    /**
     * 获取超声检查的上下文数据
     */
    public static String getInformation() {
        return information;
    }

    /**
     * 设置上下文检查信息
     */
    public static void putInformation(String informationJson) {
        information = informationJson;
    }

    /**
     * 获取bias
     */
    public static float getBias() {
        return user_bias;
    }

    /**
     * 设置bias
     */
    public static void setBias(float bias) {
        user_bias = bias;
        // Internal bias is offset by one, so setBias(0.5) gives getBias 0.5 and getInternalBias
        // 1.5.
        SmartSetting.bias = user_bias + 1;
    }

    public static float getInternalBias() {
        return bias;
    }

    /**
     * 启用 / 禁用 保存到相册
     */
    public static void enableSavedToPhotosAlbum(boolean enable) {
        SmartFragment.setStorageSaveEnabled(enable);
    }

    /**
     * 版本号
     */
    public static String getVersion() {
        return Version;
    }

    /**
     * 设置屏幕方向
     * {@link #LANDSCAPE} , {@link #PORTRAIT}
     */
    public static void setOrientation(int orientation) {
        // Stored without checking, so callers should pass PORTRAIT or LANDSCAPE.
        SmartFragment.screenOrientation = orientation;
    }

    /**
     * 设置增益
     */
    public static void setGain(int gain) {
        DeviceHub hub = DeviceHub.getInstance(null);
        // The gain can only be applied while DeviceHub has an active task.
        if (hub != null && hub.getTask() != null) {
            hub.getTask().setGain(gain);
            currentGain = -1;
        } else {
            currentGain = gain;
        }
    }

    /**
     * 获取增益
     */
    public static int getGian() {
        // Reads the live gain from the task and returns -1 when there is no hub or task; it never
        // returns currentGain.
        DeviceHub hub = DeviceHub.getInstance(null);
        if (hub != null && hub.getTask() != null) {
            return hub.getTask().getGain();
        }
        return -1;
    }

    /**
     * 设置深度
     */
    public static void setDepthIndex(int depthIndex) {
        DeviceHub hub = DeviceHub.getInstance(null);
        if (hub != null && hub.getTask() != null) {
            // The depth index is passed to the task as its zoom.
            hub.getTask().setZoom(depthIndex);
            currentDepth = -1;
        }
        currentDepth = depthIndex;
    }

    /**
     * 获取深度
     */
    public static int getDepthIndex() {
        DeviceHub hub = DeviceHub.getInstance(null);
        if (hub != null && hub.getTask() != null) {
            // Returns -1 when no hub or task exists.
            return hub.getTask().getZoom();
        }
        return -1;
    }

    /**
     * 清除数据
     */
    public static void clearData() {
        // Asks the callback to disconnect and leaves every static field in this class unchanged.
        if (toSmartInterface != null) {
            toSmartInterface.disconnect();
        }
    }

    public static void setOpenAIFreeze(boolean openAIFreeze) {
        SmartSetting.openAIFreeze = openAIFreeze;
    }
}
