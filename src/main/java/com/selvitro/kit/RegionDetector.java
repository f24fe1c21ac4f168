/*
 * Runs a TensorFlow Lite model on a 128 by 128 single-channel copy of a bitmap to locate one
 * region and the topmost row it covers in each column. runInference thresholds the model output,
 * keeps the largest blob with its holes filled, and reports the blob's left and right columns, its
 * width, a top row per column and an optional red edge mask. detect maps those rows to bitmap
 * coordinates, smooths them, and decides whether the region sits well enough across the centre.
 * The singleton holds the interpreter, and configure's maskEnabled controls whether a mask is
 * drawn and returned.
 */
package com.selvitro.kit;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.tensorflow.lite.Interpreter;

public class RegionDetector {

    public static final int  INPUT_SIZE = 128;

    private static RegionDetector instance;
    private MappedByteBuffer    modelBuffer;
    private Interpreter.Options options;
    private Interpreter         interpreter;
    private boolean maskEnabled;
    private int outputWidth;
    private int outputHeight;

    private RegionDetector (Context context) {

        try {
            String modelVersion = ConfigReader.decode(ModelFileManager.modelVersionBytes);
            modelVersion = modelVersion.substring(0, 2) + "." + modelVersion.substring(2, 4);

            modelBuffer = ModelFileManager.mapModelFile(context, "bf_v1.nn");
        } catch (IOException e) {
            e.printStackTrace();
        }

        options = new Interpreter.Options();
        options.setNumThreads(4);

        interpreter = new Interpreter(modelBuffer, options);
    }

    /**
     * Only the first context passed creates the instance; later contexts are ignored. Returns null
     * while the model cannot be loaded (as AbfSegmenter does), so the next call tries again.
     */
    public static RegionDetector getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new RegionDetector(context);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    private MappedByteBuffer loadModelFile(AssetManager assetManager, String modelPath) throws IOException {
        AssetFileDescriptor fileDescriptor = assetManager.openFd(modelPath);
        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        inputStream.read();
        FileChannel fileChannel = inputStream.getChannel();
        long startOffset = fileDescriptor.getStartOffset();
        long declaredLength = fileDescriptor.getDeclaredLength();
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
    }

    /**
     * maskEnabled decides whether runInference draws RGN_MASK and detect copies it into BF_MASK.
     */
    public void configure(boolean maskEnabled, int width, int height){
        this.maskEnabled = maskEnabled;
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Returns BF_READY and BF_POSITION, plus BF_MARGIN when the region is wider than 4 columns and
     * BF_MASK when the mask is enabled.
     */
    public Bundle detect(Bitmap inBitmap){

        Bundle bundle = new Bundle();

        int[] inputArray = toPixels(inBitmap, INPUT_SIZE, INPUT_SIZE);
        Bundle result = runInference(inputArray);

        int width = result.getInt("RGN_WIDTH");
        boolean ready = true;
        int left = result.getInt("RGN_LEFT");
        int right = result.getInt("RGN_RIGHT");
        // With INPUT_SIZE 128 this needs a width of at least 32 and left below 56, and the next
        // line needs right above 71, so the region must reach more than 8 columns past the centre
        // on each side. Example: left 40 and right 90 give width 51, so ready is true; left 60
        // fails.
        ready &= (width>=INPUT_SIZE/4) && ((INPUT_SIZE/2 - left) > 8);
        ready &= (right - 63) > 8;

        ArrayList<PointF> margins = null;
        float position = -1;

        // 16*128/512 is 4, so margins are built only for regions wider than 4 columns, and
        // RGN_MARGIN is then present because width is positive.
        if( width > 16*INPUT_SIZE/512 ){
            margins = new ArrayList<>();
            ArrayList<Integer> margin = result.getIntegerArrayList("RGN_MARGIN");
            // sRadio scales model rows to bitmap pixels by height, and dx shifts x by half of
            // width minus height. Example: 640x480 gives sRadio 3.75 and dx 80.
            float sRadio = inBitmap.getHeight() * 1.0f / INPUT_SIZE;
            float dx = (inBitmap.getWidth() - inBitmap.getHeight()) / 2.0f;
            float[] cmArray = new float[1024];
            for (int i = 0; i < margin.size(); i++) {
                // Each top row is shifted by one and scaled to bitmap pixels; at most 128 margins
                // fit easily in the 1024 slots.
                cmArray[i] = (margin.get(i) + 1.0f) * sRadio;
            }
            // The column count is stretched by sRadio and each sample copies the lower nearest
            // source column. Example: 40 margins at 3.75 give 149 samples, and sample 10 reads
            // column (int)(10/3.75) = 2.
            int centerMargins = (int) (margin.size() * sRadio) - 1;
            float[] tmp = new float[centerMargins];
            for (int i = 0; i < centerMargins; i++) {
                tmp[i] = cmArray[(int) (i / sRadio)];
            }
            int filterSize = 5;
            // An 11-tap box filter with indices clamped at both ends, written back into tmp as it
            // goes, so each sum already includes the smoothed values below index i.
            for (int i = 0; i < tmp.length; i++) {
                float sum = 0;
                for (int j = i - filterSize; j <= i + filterSize; j++) {
                    int index = j;
                    index = Math.max(index, 0);
                    index = Math.min(index, tmp.length - 1);
                    sum += tmp[index];
                }
                tmp[i] = sum / (filterSize * 2.0f + 1.0f);
            }
            for (int i = 0; i < centerMargins; i++) {
                float x = left * sRadio + dx + i;
                float y = tmp[i];
                // x steps by exactly 1, so at most one sample rounds to the bitmap's middle column
                // (320 for width 640); if none does, position stays -1.
                if ((int) (0.5f + x) == (int)(inBitmap.getWidth()/2.0f)) {
                    position = y;
                }

                PointF pt = new PointF(x, y);
                margins.add(pt);
            }
        }

        bundle.putBoolean("BF_READY", ready);
        bundle.putFloat("BF_POSITION", position);
        if(margins!=null) {
            bundle.putParcelableArrayList("BF_MARGIN", margins);
        }

        if( maskEnabled ){
            // When runInference found no region it stores no RGN_MASK, so BF_MASK is null then.
            Bitmap bitmap = result.getParcelable("RGN_MASK");
            bundle.putParcelable("BF_MASK", bitmap);
        }

        return bundle;
    }

    private int[] toPixels(Bitmap inputImg, int desWidth, int desHeight){
        return BitmapUtils.toCroppedPixels(inputImg, desWidth, desHeight);
    }

    /**
     * Only the low 8 bits of each int are used, scaled to 0..1; input_data must hold at least
     * 128*128 values in row-major order.
     */
    public Bundle runInference(int[] input_data) {
        Bundle stripInfo = new Bundle();

        float[][][][] input = new float[1][INPUT_SIZE][INPUT_SIZE][1];
        float[][][][] output = new float[1][INPUT_SIZE][INPUT_SIZE][1];

        for (int row = 0; row < INPUT_SIZE; row++) {
            for (int col = 0; col < INPUT_SIZE; col++) {
                int v = input_data[row * INPUT_SIZE + col] & 0xff;
                input[0][row][col][0] = (float) v / 255.0f;
            }
        }

        interpreter.run(input, output);

        float[][] predicted = new float[INPUT_SIZE][INPUT_SIZE];
        for (int row = 0; row < INPUT_SIZE; row++) {
            for (int col = 0; col < INPUT_SIZE; col++) {
                predicted[row][col] = output[0][row][col][0];
            }
        }

        // After this the map holds only 0 and 0.2, so each "> 0" test below means inside the kept
        // region.
        binarizeMask(predicted, INPUT_SIZE, INPUT_SIZE);

        int left = INPUT_SIZE;
        int right = 0;
        int i;
        int j;

        // Stops at the first column from the left with any foreground, and the second scan does
        // the same from the right. With no foreground, left stays 128 and right 0, so width clamps
        // to 0.
        outter:
        for (j = 0; j < INPUT_SIZE; j++) {
            for (i = 0; i < INPUT_SIZE; i++) {
                if (predicted[i][j] > 0) {
                    left = j;
                    break outter;
                }
            }
        }
        outter:
        for (j = INPUT_SIZE - 1; j >= 0; j--) {
            for (i = 0; i < INPUT_SIZE; i++) {
                if (predicted[i][j] > 0) {
                    right = j;
                    break outter;
                }
            }
        }

        int width = Math.max(right - left + 1, 0);
        stripInfo.putInt("RGN_LEFT", left);
        stripInfo.putInt("RGN_RIGHT", right);
        stripInfo.putInt("RGN_WIDTH", width);

        // Searches the two centre columns, 63 and 64. With only 0 and 0.2 present the strict
        // comparison keeps the topmost foreground row, or -1 if both columns are empty.
        int maxArcIndex = -1;
        float maxArcValue = 0;
        for (i = 0; i < INPUT_SIZE; i++) {
            float v = predicted[i][INPUT_SIZE/2 - 1];
            if (v > maxArcValue) {
                maxArcValue = v;
                maxArcIndex = i;
            }
            v = predicted[i][INPUT_SIZE/2];
            if (v > maxArcValue) {
                maxArcValue = v;
                maxArcIndex = i;
            }
        }
        stripInfo.putInt("RGN_POSITION", maxArcIndex);

        if( width > 0 ) {
            ArrayList<Integer> margins = new ArrayList<>();
            // The kept blob is 4-connected, so every column from left to right holds foreground;
            // the list gets exactly width entries, each the topmost foreground row.
            for (j = left; j <= right; j++) {
                int index = 0;
                float biggestValue = 0;
                for (i = 0; i < INPUT_SIZE; i++) {
                    float v = predicted[i][j];

                    if(v>biggestValue){
                        biggestValue = v;
                        index = i;
                    }
                }
                margins.add(index);
            }

            stripInfo.putIntegerArrayList("RGN_MARGIN", margins);
        }

        if( maskEnabled ) {
            int[] outputPixels = new int[INPUT_SIZE * INPUT_SIZE];

            if(width>0) {
                ArrayList<Integer> margins = stripInfo.getIntegerArrayList("RGN_MARGIN");

                for (int j1 = left; j1 <= right; j1++) {
                    int index = margins.get(j1 - left);
                    // One opaque red pixel marks each column's top row; all other pixels stay 0,
                    // which is transparent in ARGB_8888.
                    outputPixels[index * INPUT_SIZE + j1] = 0xffff0000;
                }

                Bitmap bitmap = Bitmap.createBitmap(outputPixels, INPUT_SIZE, INPUT_SIZE, Bitmap.Config.ARGB_8888);
                stripInfo.putParcelable("RGN_MASK", bitmap);
            }
        }
        return stripInfo;
    }

    /**
     * Thresholds at 0.2 and keeps the largest foreground blob. It then labels the inverted image
     * and keeps only the largest background region as background, so smaller background pockets
     * become foreground. Finally the float map is overwritten with 0.2 inside the result and 0
     * elsewhere.
     */
    private void binarizeMask(float[][] mask, int imgW, int imgH){
        int[][] binary_mask = new int[INPUT_SIZE][INPUT_SIZE];

        for (int row = 0; row < INPUT_SIZE; row++) {
            for (int col = 0; col < INPUT_SIZE; col++) {
                binary_mask[row][col] = mask[row][col] > 0.2f ? 1 : 0;
            }
        }
        keepLargestComponent(binary_mask);

        for (int row = 0; row < INPUT_SIZE; row++) {
            for (int col = 0; col < INPUT_SIZE; col++) {
                // Foreground becomes 0 and background -1; keepLargestComponent treats any non-zero
                // cell as set, so this call labels background regions.
                binary_mask[row][col] = binary_mask[row][col] == 1 ? 0 : -1;
            }
        }
        keepLargestComponent(binary_mask);

        for (int row = 0; row < INPUT_SIZE; row++) {
            for (int col = 0; col < INPUT_SIZE; col++) {
                // The largest background region becomes 0, and the blob plus every smaller
                // background pocket becomes 1.
                binary_mask[row][col] = binary_mask[row][col] == 1 ? 0 : 1;
            }
        }

        for (int row = 0; row < INPUT_SIZE; row++) {
            for (int col = 0; col < INPUT_SIZE; col++) {
                if (binary_mask[row][col] != 1) {
                    mask[row][col] = 0;
                } else {
                    mask[row][col] = 0.2f;
                }
            }
        }
    }

    /**
     * Labels 4-connected non-zero cells by breadth-first search, then writes back 1 for the
     * largest component and 0 elsewhere. On a tie the lower label wins, which is the component met
     * first in row-major order. With no non-zero cells every count from 1 is 0 and the result is
     * all zeros.
     */
    private void keepLargestComponent(int[][] in_binary) {
        int[][] binary = new int[INPUT_SIZE][INPUT_SIZE];
        for (int x = 0; x < INPUT_SIZE; x++) {
            for (int y = 0; y < INPUT_SIZE; y++) {
                if(in_binary[x][y]!=0){
                    // -1 marks a set cell not yet labelled; labels count up from 1.
                    binary[x][y] = -1;
                }else{
                    binary[x][y] = 0;
                }
            }
        }

        int i;
        int arraySize = INPUT_SIZE * INPUT_SIZE;
        int[][] directions = new int[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        int[] queueX = new int[arraySize];
        int[] queueY = new int[arraySize];

        int labelIndex = 0;
        for (int i1 = 0; i1 < arraySize; i1++) {
            int x = i1 / INPUT_SIZE;
            int y = i1 % INPUT_SIZE;

            if (binary[x][y] != -1) {
                continue;
            }

            // queueX holds the column and queueY the row, hence the binary[neiY][neiX] lookups.
            // Each cell is labelled as it is enqueued, so it is queued at most once and 128*128
            // slots suffice.
            queueX[0] = y;
            queueY[0] = x;
            binary[x][y] = ++labelIndex;

            int queueSize = 1;
            for (int j = 0; j < queueSize; j++) {
                int myX = queueX[j];
                int myY = queueY[j];
                for (int[] d : directions) {
                    int neiX = myX + d[0];
                    int neiY = myY + d[1];

                    if (neiX < 0 || neiX >= INPUT_SIZE) continue;
                    if (neiY < 0 || neiY >= INPUT_SIZE) continue;
                    if (binary[neiY][neiX] != -1) continue;
                    queueX[queueSize] = neiX;
                    queueY[queueSize] = neiY;
                    queueSize++;

                    binary[neiY][neiX] = labelIndex;
                }
            }
        }

        int[] counts = new int[arraySize];
        for (int row = 0; row < INPUT_SIZE; row++) {
            for (int col = 0; col < INPUT_SIZE; col++) {
                // counts[0] holds the unset cells. Labels run contiguously from 1, so the search
                // below can stop at the first zero count.
                counts[binary[row][col]]++;
            }
        }

        int maxLabel = 1, maxLabelCount = counts[1];
        for (i = 1; i < arraySize; i++) {
            int count = counts[i];
            if (count == 0) {
                break;
            }
            if (count > maxLabelCount) {
                maxLabel = i;
                maxLabelCount = count;
            }
        }
        for (int row = 0; row < INPUT_SIZE; row++) {
            for (int col = 0; col < INPUT_SIZE; col++) {
                binary[row][col] = binary[row][col] == maxLabel ? 1 : 0;
            }
        }

        for (int r = 0; r < binary.length; r++) {
            System.arraycopy(binary[r], 0, in_binary[r], 0, binary[0].length);
        }
    }
}
