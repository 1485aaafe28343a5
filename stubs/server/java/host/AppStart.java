// The start (Robolectric stands for the Android host here): starts the web-service stand-in, points
// the app at it, opens the manifest's launcher activity as the host would and saves a picture of
// its screen to target/start.png. Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import webservice.ApiServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        System.setProperty("api.host", server.base());
        Robolectric.setupContentProvider(PicassoProvider.class, "com.zenderio.app.com.squareup.picasso");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // A device launcher offers every launcher activity in the manifest, but only the first
        // match that the package manager returns is started here.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo;
        Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher.setClassName(info.packageName, info.name))
                .setup().get();
        // In Robolectric, work posted to the main thread runs only when its looper is idled,
        // unlike on a device, where the looper runs continuously, so it is drained here before the
        // screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + info.name + " against " + server.base() + "; screen saved to target/start.png");
    }
}
