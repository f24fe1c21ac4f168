// Stand-in for the phone's gallery app: `gallery <image file>` chooses the picture the gallery gives
// when the app asks for one (ACTION_GET_CONTENT or ACTION_PICK of image/*): the console then launches
// this activity for the request, and it answers RESULT_OK with the file's uri. Pictures holds the
// phone's MediaStore.Images.Media.getBitmap, which reads the picture at the uri (Robolectric's gives a
// blank one); it is registered as a shadow in robolectric.properties.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Gallery extends Activity {
    private static File chosen;

    public static void register() {
        Console.register("gallery", args -> {
            chosen = new File(args);
            Application app = RuntimeEnvironment.getApplication();
            ComponentName component = new ComponentName(app.getPackageName(), Gallery.class.getName());
            IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
            filter.addAction(Intent.ACTION_PICK);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("image/*");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
            Console.out.println("<> the gallery gives " + chosen.getAbsolutePath());
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        finish();
    }

    @Implements(MediaStore.Images.Media.class)
    public static class Pictures {

        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                byte[] picture = in.readAllBytes();
                return BitmapFactory.decodeByteArray(picture, 0, picture.length);
            }
        }
    }
}
