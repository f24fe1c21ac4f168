/*
 * Runs a TensorFlow Lite segmentation model over a small bitmap and turns its per-pixel scores
 * into a highlight overlay. Each instance memory-maps the model from the app's assets, and
 * getInstance hands out one shared object. segment feeds the model the lowest colour byte of each
 * pixel and thresholds the output. It then labels the 4-connected foreground regions through
 * labelRegions and floodFill, which leave their results in the public labels and regionCount
 * fields. extractContour reads such a label grid and orders one region's boundary pixels into the
 * list that getContour returns.
 */
package com.selvitro.kit;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.nnapi.NnApiDelegate;

public class AbfSegmenter {
    /**
     * Side length of the model's input and output tensors. segment copies a w×h bitmap into them,
     * so both sides must be at most this value or the copy loops index past the arrays.
     */
    public static final int INPUT_SIZE = 128;
    public static final String MODEL_FILE = "abf.tflite";
    /**
     * ARGB value with alpha 0x88 over full red, so marked pixels come out semi-transparent red and
     * every other pixel stays at 0, fully transparent.
     */
    public static final int HIGHLIGHT_COLOR = 0x88ff0000;

    private MappedByteBuffer modelBuffer;
    private Interpreter.Options options;
    private Interpreter interpreter;

    private NnApiDelegate nnApiDelegate;
    private static AbfSegmenter instance;

    /**
     * Maps the bundled model and builds an interpreter that runs on four threads. An IOException
     * from the asset lookup propagates to the caller.
     */
    public AbfSegmenter(Context c) throws IOException {
        modelBuffer = loadModel(c.getAssets(), MODEL_FILE);

        options = new Interpreter.Options();
        options.setNumThreads(4);

        interpreter = new Interpreter(modelBuffer, options);
    }

    /**
     * Maps read-only only the asset's byte range inside the package file, from startOffset for
     * declaredLength bytes. The single read() beforehand does not shift the mapping, because
     * FileChannel.map takes an absolute position.
     */
    private MappedByteBuffer loadModel(AssetManager assetManager, String modelFilename) throws IOException {
        AssetFileDescriptor fileDescriptor = assetManager.openFd(modelFilename);
        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());

        inputStream.read();
        FileChannel fileChannel = inputStream.getChannel();
        long startOffset = fileDescriptor.getStartOffset();
        long declaredLength = fileDescriptor.getDeclaredLength();
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
    }

    /**
     * Builds the shared instance on first use. If loading fails, the trace is printed and null is
     * returned, and the next call tries again because instance is still null.
     */
    public static AbfSegmenter getInstance(Context c) {
        if (instance == null) {
            try {
                instance = new AbfSegmenter(c);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Returns a w×h ARGB bitmap in which pixels scored above 0.2 get HIGHLIGHT_COLOR. Each model
     * input is the pixel's lowest byte divided by 255, e.g. 0xFF808080 gives 128/255 ≈ 0.502.
     */
    public Bitmap segment(Bitmap bitmap) {
        float[][][][] input = new float[1][INPUT_SIZE][INPUT_SIZE][1];
        float[][][][] pre = new float[1][INPUT_SIZE][INPUT_SIZE][1];
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] input_data = new int[w * h];
        bitmap.getPixels(input_data, 0, w, 0, 0, w, h);
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                input[0][i][j][0] = (float) (input_data[i * h + j] & 0xff) / 255.0f;
            }
        }
        Log.e("TTTT", "recognizeImage : start ");
        interpreter.run(input, pre);
        Log.e("TTTT", "recognizeImage: end ");

        // in_binary marks scored pixels with 1 for labelRegions. out_pix starts all zero, which is
        // a fully transparent pixel.
        int[][] in_binary = new int[w][h];
        int[] out_pix = new int[w * h];
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                if (pre[0][i][j][0] > 0.2f) {
                    in_binary[i][j] = 1;
                    out_pix[i * w + j] = HIGHLIGHT_COLOR;
                }
            }
        }

        // Afterwards labels holds ids 2, 3, … for the regions and regionCount equals the highest
        // id, so regionCount > 2 means at least two regions were found.
        labelRegions(in_binary);
        if (regionCount > 2) {
            // regionArea[k] counts the pixels labelled k + 2, so regionCount 4 gives three slots
            // for labels 2, 3 and 4. The next loop then keeps the largest area in max.
            int[] regionArea = new int[regionCount - 1];
            for (int i = 2; i <= regionCount; i++) {
                for (int j = 0; j < w; j++) {
                    for (int k = 0; k < h; k++) {
                        if (labels[j][k] == i) {
                            regionArea[i - 2]++;
                        }
                    }
                }
            }
            int max = regionArea[0];
            for (int i = 1; i < regionArea.length; i++) {
                if (regionArea[i] > max) max = regionArea[i];
            }
        }
        Bitmap out = Bitmap.createBitmap(out_pix, w, h, Bitmap.Config.ARGB_8888);

        return out;
    }

    /**
     * Results of the last labelRegions call, readable by callers after segment. regionCount is the
     * highest id used, and labels is the grid of region ids.
     */
    public int regionCount;
    public int[][] labels;
    /**
     * Filled by extractContour and null until that runs, so getContour can return null.
     */
    public List<Point> contour;

    public List<Point> getContour() {
        return contour;
    }

    /**
     * Copies only the interior cells, which leaves a one-cell border of 0, then starts a fill at
     * each cell still 1 in row-major order. The zero border lets floodFill step to i±1 and j±1
     * without bounds checks, because border cells are never 1 and so are never pushed.
     */
    public void labelRegions(int[][] grayImageData) {

        labels = new int[grayImageData.length][grayImageData[1].length];
        // Starting at 1 means the first increment yields id 2, so region ids never clash with the
        // unvisited value 1.
        regionCount = 1;

        //  遍历灰度图像数据
        for (int i = 1; i < grayImageData.length - 1; i++) {
            for (int j = 1; j < grayImageData[0].length - 1; j++) {
                labels[i][j] = grayImageData[i][j];
            }
        }
        for (int i = 1; i < grayImageData.length - 1; i++) {
            for (int j = 1; j < grayImageData[0].length - 1; j++) {
                if (labels[i][j] == 1) {
                    regionCount++;
                    floodFill(i, j);
                }
            }
        }
    }

    //   用栈（非递归）标记连通区域，区域再大也不会栈溢出
    private void floodFill(int i, int j) {
        // Explores the four neighbours depth-first. Each neighbour still equal to 1 is relabelled
        // before it is pushed, so no cell is pushed twice and the loop ends once the region is
        // used up.
        ArrayDeque<Point> pending = new ArrayDeque<>();
        pending.push(new Point(i, j));
        while (!pending.isEmpty()) {
            Point p = pending.pop();
            i = p.x;
            j = p.y;
            if (labels[i - 1][j] == 1) {
                labels[i - 1][j] = regionCount;
                pending.push(new Point(i - 1, j));
            }
            if (labels[i][j - 1] == 1) {
                labels[i][j - 1] = regionCount;
                pending.push(new Point(i, j - 1));
            }
            if (labels[i + 1][j] == 1) {
                labels[i + 1][j] = regionCount;
                pending.push(new Point(i + 1, j));
            }
            if (labels[i][j + 1] == 1) {
                labels[i][j + 1] = regionCount;
                pending.push(new Point(i, j + 1));
            }
        }
    }

    /**
     * Collects the pixels of targetRegion that touch a 0 cell in one of the four directions, then
     * chains them into contour by repeatedly taking the nearest one. The region must have at least
     * one such pixel, because the first element is taken without a check.
     */
    private void extractContour(int[][] labels, int targetRegion) {
        if (contour == null) contour = new ArrayList<>();
        contour.clear();
        List<Point> edgePoints = new ArrayList<>();
        for (int i = 1; i < labels.length - 1; i++) {
            for (int j = 1; j < labels[0].length - 1; j++) {
                int l = labels[i][j];
                int il = labels[i][j - 1];
                int jl = labels[i - 1][j];
                int jr = labels[i][j + 1];
                int ir = labels[i + 1][j];
                if ((l == targetRegion) && ((il == 0) || (jl == 0) || (jr == 0) || (ir == 0))) {
                    edgePoints.add(new Point(i, j));
                }
            }
        }


        // 按照y坐标对边界点排序

        Collections.sort(edgePoints, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                // Sorts by ascending y. Collections.sort is stable, so points with equal y keep
                // their row-major order.
                return p1.y - p2.y;
            }
        });

        // 以y最小的点作为轮廓起点
        contour.add(edgePoints.get(0));
        edgePoints.remove(0);

        // 循环直到所有边界点都被使用
        while (edgePoints.size() > 0) {
            // 查找离上一个点最近的点
            double min_distance = 10000;
            // The starting distance of 10000 exceeds any distance inside the grid, so index 0 is
            // only a fallback. The strict < keeps the earlier candidate on ties: from (5,5), both
            // (5,6) and (6,5) are at distance 1, and whichever comes first in the list wins.
            int min_index = 0;
            for (int i = 0; i < edgePoints.size(); i++) {
                Point lastEdgePoint = contour.get(contour.size() - 1);
                Point currentEdgePoint = edgePoints.get(i);
                double distance = Math.sqrt(Math.pow(currentEdgePoint.x - lastEdgePoint.x, 2) + Math.pow(currentEdgePoint.y - lastEdgePoint.y, 2));
                if (distance < min_distance) {
                    min_distance = distance;
                    min_index = i;
                }
            }
            Point closest_edge_point = edgePoints.get(min_index);

            // 将最近的点添加到轮廓中
            contour.add(closest_edge_point);
            // Removing each chosen point means every edge point appears once, and the whole chain
            // costs O(n²) distance checks.
            edgePoints.remove(min_index);
        }

    }


}
