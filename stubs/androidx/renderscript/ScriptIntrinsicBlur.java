// Stand-in for the RenderScript support library (androidx.renderscript): a Gaussian blur of one
// byte per element (sigma 0.4 r + 0.6, taps to r on each side, edges clamped), rows then columns.
package androidx.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5;
    private Allocation input;

    /**
     * Ignores the element and blurs one byte per element, while the library also takes U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        // No range check; the library throws for a radius not in (0, 25].
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int w = input.getType().getX();
        int h = input.getType().getY();
        int r = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6;
        double[] weights = new double[2 * r + 1];
        double sum = 0;
        for (int i = -r; i <= r; i++) {
            weights[i + r] = Math.exp(-i * i / (2 * sigma * sigma));
            sum += weights[i + r];
        }
        double[] rows = new double[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double v = 0;
                for (int i = -r; i <= r; i++) {
                    v += weights[i + r] * (input.data[y * w + Math.min(w - 1, Math.max(0, x + i))] & 0xff);
                }
                rows[y * w + x] = v / sum;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double v = 0;
                for (int i = -r; i <= r; i++) {
                    v += weights[i + r] * rows[Math.min(h - 1, Math.max(0, y + i)) * w + x];
                }
                output.data[y * w + x] = (byte) Math.round(v / sum);
            }
        }
    }
}
