// The phone's Pictures folder, for the image picker's stand-in: the console command
//   picture <file>                         copies an image file of this machine into it
//   picture <name.jpg|.png> <width>x<height>  makes a picture of that size there (a colour gradient)
// and prints the picture's path and size.
package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Pictures {

    static void add(String args) throws Exception {
        String[] p = args.split("\\s+");
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File picture = new File(dir, new File(p[0]).getName());
        if (p.length > 1) {
            String[] size = p[1].split("x");
            Bitmap bitmap = Bitmap.createBitmap(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                    Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setShader(new LinearGradient(0, 0, bitmap.getWidth(), bitmap.getHeight(), Color.BLUE, Color.YELLOW,
                    Shader.TileMode.CLAMP));
            new Canvas(bitmap).drawPaint(paint);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(picture.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, 90, out);
            Files.write(picture.toPath(), out.toByteArray());
        } else {
            Files.copy(new File(p[0]).toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), bounds);
        Console.out.println("<> picture " + picture + " " + bounds.outWidth + "x" + bounds.outHeight);
    }
}
