/*
 * Wraps a TensorFlow Lite model that scores a 128×128 single-channel image against three classes
 * and reduces the scores to 1 or 0. getInstance creates one shared instance, whose constructor
 * maps the model file and builds an interpreter that runs on four threads. classify crops the
 * bitmap into a 128×128 pixel array and passes it to predict. refineMask and keepLargestComponent
 * form a separate mask clean-up path. It thresholds a score grid, keeps its largest 4-connected
 * region and fills the areas cut off from the main background.
 */
package com.selvitro.kit;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MaskClassifier {
    public static final int INPUT_SIZE = 128;
    private MappedByteBuffer modelBuffer;
    private org.tensorflow.lite.Interpreter.Options options;
    private org.tensorflow.lite.Interpreter interpreter;

    private static MaskClassifier instance;
    private boolean maskEnabled;
    private int maskHeight;
    private int maskWidth;
    /**
     * A failed mapping is only printed, and construction still goes on to build the interpreter.
     */
    private MaskClassifier(Context c) {
        try {
            modelBuffer = ModelFileManager.mapModelFileTail(c, "bc_v2_3c.nn");
        } catch (IOException e) {
            e.printStackTrace();
        }

        options = new org.tensorflow.lite.Interpreter.Options();
        options.setNumThreads(4);
        interpreter = new org.tensorflow.lite.Interpreter(modelBuffer, options);
    }

    /**
     * Creates the single instance on the first call; later calls ignore their context.
     */
    public static MaskClassifier getInstance(Context c) {
        if (instance == null) {
            instance = new MaskClassifier(c);
        }
        return instance;
    }

    private MappedByteBuffer loadModel(AssetManager assetManager, String modelFilename) throws IOException {
        AssetFileDescriptor fileDescriptor = assetManager.openFd(modelFilename);
        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());

        inputStream.read();
        FileChannel fileChannel = inputStream.getChannel();
        long startOffset = fileDescriptor.getStartOffset();
        long declaredLength = fileDescriptor.getDeclaredLength();
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
    }

    public void setMaskParams(boolean enable, int width, int height) {
        maskEnabled = enable;
        maskWidth = width;
        maskHeight = height;
    }

    public float classify(Bitmap bm) {
        // The helper must return at least 128 × 128 pixels in row-major order, since predict reads
        // that many.
        int[] withoutBlackBar = toPixels(bm, INPUT_SIZE, INPUT_SIZE);
        return predict(withoutBlackBar);
    }

    private int[] toPixels(Bitmap inputImg, int targetW, int targetH) {
        int[] in_pix = BitmapUtils.toCroppedPixels(inputImg, targetW, targetH);
        return in_pix;
    }

    /**
     * Feeds the lowest byte of each pixel, scaled to 0–1, as a 1×128×128×1 tensor and reads three
     * class scores. It returns 1 only when score 0 is strictly greater than both others, so [0.5,
     * 0.3, 0.2] gives 1 while a tie such as [0.4, 0.4, 0.2] gives 0.
     */
    public float predict(int [] input_data) {
        float [][][][] input = new float[1][INPUT_SIZE][INPUT_SIZE][1];
        float[][] pre=new float[1][3];

        for (int i = 0; i < INPUT_SIZE; i++) {
            for (int j = 0; j < INPUT_SIZE; j++) {
                input[0][i][j][0] = (float) (input_data[i* INPUT_SIZE +j] & 0xff) / 255.0f;
            }
        }
        interpreter.run(input, pre);
        if ((pre[0][0] > pre[0][1]) && (pre[0][0] > pre[0][2])) {
            return 1.0f;
        } else {
            return 0.0f;
        }
    }

    /**
     * Cleans a 128×128 score grid in place. It thresholds at 0.2, keeps the largest foreground
     * region, then keeps the largest background region and turns every other cell into foreground,
     * which fills holes enclosed by the kept region. Foreground cells end up with the value 0.2
     * and the rest with 0.
     */
    private void refineMask(float[][] out_mask, int w, int h) {
        int[][] in_binary = new int[INPUT_SIZE][INPUT_SIZE];
        float mask_threshold = 0.2f;
        for (int i = 0; i < INPUT_SIZE; i++) {
            for (int j = 0; j < INPUT_SIZE; j++) {
                in_binary[i][j] = (out_mask[i][j] > mask_threshold) ? 1 : 0;
            }
        }
        keepLargestComponent(in_binary);
        for (int i = 0; i < INPUT_SIZE; i++) {
            for (int j = 0; j < INPUT_SIZE; j++) {
                // Foreground becomes 0 and background becomes -1. keepLargestComponent treats any
                // non-zero cell as occupied, so the next call labels the background areas.
                if(in_binary[i][j] == 1){
                    in_binary[i][j] = 0;
                }else{
                    in_binary[i][j] = -1;
                }
            }
        }
        keepLargestComponent(in_binary);
        for (int i = 0; i < INPUT_SIZE; i++) {
            for (int j = 0; j < INPUT_SIZE; j++) {
                // Cells in the largest background area, now 1, become 0, and all other cells
                // become 1.
                if(in_binary[i][j] == 1){
                    in_binary[i][j] = 0;
                }else{
                    in_binary[i][j] = 1;
                }
            }
        }
        for (int i = 0; i < INPUT_SIZE; i++) {
            for (int j = 0; j < INPUT_SIZE; j++) {
                if (in_binary[i][j] == 1) {
                    out_mask[i][j] = mask_threshold;
                } else {
                    out_mask[i][j] = 0;
                }
            }
        }
    }

    /**
     * Overwrites in_binary with 1 for the cells in the largest 4-connected group of non-zero cells
     * and 0 everywhere else. The array must be at least 128 × 128.
     */
    private void keepLargestComponent(int[][] in_binary) {
        int w = INPUT_SIZE;
        int h = INPUT_SIZE;
        int[][] components = new int[INPUT_SIZE][INPUT_SIZE];
        for (int i = 0; i < INPUT_SIZE; i++) {
            for (int j = 0; j < INPUT_SIZE; j++) {
                if (in_binary[i][j] != 0) {
                    components[i][j] = -1;
                } else {
                    components[i][j] = 0;
                }
            }
        }
        // One slot per cell is enough, because a cell is enqueued only when it changes from -1 to
        // a label, which happens at most once. queue_x holds the column and queue_y the row, which
        // is why components is indexed [tmp_y][tmp_x].
        int[] queue_x = new int[INPUT_SIZE * INPUT_SIZE];
        int[] queue_y = new int[INPUT_SIZE * INPUT_SIZE];
        int cnt = 0;
        // Scans in row-major order. Each unlabelled non-zero cell starts a breadth-first fill with
        // the next id, cnt = 1, 2, …
        for (int i = 0; i < INPUT_SIZE * INPUT_SIZE; i++) {
            int xi = i / INPUT_SIZE;
            int yi = i % INPUT_SIZE;
            if (components[xi][yi] == -1) {
                int queue_size = 0;
                queue_x[queue_size] = yi;
                queue_y[queue_size] = xi;
                cnt++;
                components[xi][yi] = cnt;
                queue_size++;
                for (int j = 0; j < queue_size; j++) {
                    int tmp_x = queue_x[j];
                    int tmp_y = queue_y[j];
                    if (tmp_x >= 0 && tmp_x < w && tmp_y - 1 >= 0 && tmp_y - 1 < h) {
                        if (components[tmp_y - 1][tmp_x] == -1) {
                            components[tmp_y - 1][tmp_x] = cnt;
                            queue_x[queue_size] = tmp_x;
                            queue_y[queue_size] = tmp_y - 1;
                            queue_size++;
                        }
                    }
                    if (tmp_x >= 0 && tmp_x < w && tmp_y + 1 >= 0 && tmp_y + 1 < h) {
                        if (components[tmp_y + 1][tmp_x] == -1) {
                            components[tmp_y + 1][tmp_x] = cnt;
                            queue_x[queue_size] = tmp_x;
                            queue_y[queue_size] = tmp_y + 1;
                            queue_size++;
                        }
                    }
                    if (tmp_x - 1 >= 0 && tmp_x - 1 < w && tmp_y >= 0 && tmp_y < h) {
                        if (components[tmp_y][tmp_x - 1] == -1) {
                            components[tmp_y][tmp_x - 1] = cnt;
                            queue_x[queue_size] = tmp_x - 1;
                            queue_y[queue_size] = tmp_y;
                            queue_size++;
                        }
                    }
                    if (tmp_x + 1 >= 0 && tmp_x + 1 < w && tmp_y >= 0 && tmp_y < h) {
                        if (components[tmp_y][tmp_x + 1] == -1) {
                            components[tmp_y][tmp_x + 1] = cnt;
                            queue_x[queue_size] = tmp_x + 1;
                            queue_y[queue_size] = tmp_y;
                            queue_size++;
                        }
                    }
                }
            }
        }
        // count[0] collects the zero cells, and count[id] holds the size of each component.
        int[] count = new int[INPUT_SIZE * INPUT_SIZE];
        for (int i = 0; i < INPUT_SIZE; i++) {
            for (int j = 0; j < INPUT_SIZE; j++) {
                count[components[i][j]] += 1;
            }
        }
        // Ids are consecutive and each has at least one cell, so the first zero count ends the
        // list. 4-connectivity allows at most 8192 components in 128 × 128, so the index stays
        // inside count. The strict > keeps the lowest id on a tie. With no non-zero cell, count[1]
        // is 0, id 1 matches nothing and the result is all 0.
        int largest_cc_id = 1;
        int tmpi = 1;
        int tmpc = count[tmpi];
        while (true) {
            if (tmpc == 0) break;
            if (tmpc > count[largest_cc_id]) {
                largest_cc_id = tmpi;
            }
            tmpc = count[++tmpi];
        }
        for (int i = 0; i < INPUT_SIZE; i++) {
            for (int j = 0; j < INPUT_SIZE; j++) {
                if (components[i][j] == largest_cc_id) {
                    components[i][j] = 1;
                } else {
                    components[i][j] = 0;
                }
            }
        }
        // Copies the result back row by row, so the caller's array holds it.
        for (int k = 0; k < components.length; k++)
            System.arraycopy(components[k], 0, in_binary[k], 0, components[0].length);
    }

}
