// The start runner (not a test): run with the README's start command. It starts the stand-in
// servers, launches the manifest's launcher activity under Robolectric as Android would, prints
// what the screen shows and writes target/screen.png; when the launcher opens the game, the game's
// screen is printed too and written to target/game.png, and the SDK, booted by the game, is shown
// talking to the API server stand-in. -Dstart.ad=N sets the start-ad server's answer (default 1:
// open the game).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import galnofen.android.Galnofen;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import testutil.Looping;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        StartAdServer.start();
        HostConfiguration.startServers();
        StartAdServer.startAd = Integer.getInteger("start.ad", 1);
        Application app = RuntimeEnvironment.getApplication();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = open(launch);
        show(launcher, "target/screen.png");
        Looping.until(() -> StartAdServer.lastQuery != null);
        Looping.settle();
        System.out.println("start-ad server asked with " + StartAdServer.lastQuery + ", answered start_ad=" + StartAdServer.startAd);

        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            System.out.println("launcher finishing: " + launcher.isFinishing() + ", opening " + next.getComponent().getClassName());
            show(open(next), "target/game.png");
            showSdk();
        }
    }

    /** Waits for the SDK's init handshake with the API server stand-in and prints what it did. */
    private static void showSdk() throws Exception {
        Looping.until(() -> !ApiServer.requests("nop").isEmpty());
        JSONObject init = ApiServer.requests("init").get(0).getJSONObject("params");
        System.out.println("== SDK booted by the game: init sent to " + ApiServer.base() + " announcing " + init.getJSONArray("plugins")
                + ", newInstall " + init.opt("newInstall") + " echoed back; keepalive nop sent once the gate opened");
        System.out.println("   install id " + Galnofen.getDeviceId().getInstallId());
        Looping.until(() -> !DorlatroTrackServer.reports.isEmpty());
        System.out.println("   Dorlatro tracking server got " + DorlatroTrackServer.reports);
        Looping.until(() -> !NativexServer.reports().isEmpty() && !NativexServer.openSessions().isEmpty());
        System.out.println("   NativeX server got " + NativexServer.reports() + ", sessions open " + NativexServer.openSessions());
        Galnofen.purgeInstance();
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void show(Activity activity, String png) throws Exception {
        Looping.until(() -> true);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " shows (" + root.getWidth() + "x" + root.getHeight() + "):");
        print(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   written to " + png);
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName())
                .append(" at ").append(view.getLeft()).append(',').append(view.getTop())
                .append(' ').append(view.getWidth()).append('x').append(view.getHeight());
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.hasOnClickListeners()) {
            line.append(" [tappable]");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
