package com.drasavel.stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.drasavel.storage.R;
import com.drasavel.storage.activities.StartupActivity;
import com.drasavel.storage.utils.PrefsHelper;
import com.drasavel.stubserver.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the device: Robolectric is this app's host here. Run as `mvn test -Dtest=AppHost`,
 * it starts the stand-in API server, points the app at it, starts StartupActivity, prints the texts
 * the screen shows and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * Starts the stand-in server and sends the app's API URL and the hosts the code names
     * (production, staging, managers' login) to it.
     */
    public static ApiServer serve(Application application) throws Exception {
        ApiServer server = new ApiServer(0);
        server.start();
        int port = server.getListeningPort();
        new PrefsHelper(application).setUrl("http://127.0.0.1:" + port + "/api/v1/");
        AndroidNetworking.initialize(application, new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            if (request.url().host().endsWith("storageapp.example")) {
                HttpUrl local = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
                request = request.newBuilder().url(local).build();
            }
            return chain.proceed(request);
        }).build());
        return server;
    }

    /**
     * Runs the main looper until the condition holds; replies arrive from OkHttp's threads. The
     * clock moves on with real time, so other threads' delayed messages (Picasso's) run too.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            Thread.sleep(20);
        }
    }

    /**
     * The texts of the views that are shown, one a line.
     */
    public static String shownTexts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    @Test
    public void start() throws Exception {
        ApiServer server = serve(RuntimeEnvironment.getApplication());
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        ImageView logo = activity.findViewById(R.id.logo);
        // Several locations show the location picker, one shows the sign-in form.
        idleUntil(() -> (activity.findViewById(R.id.location).isShown()
                || activity.findViewById(R.id.login).isShown()) && logo.getDrawable() != null);
        System.out.println("Screen shows:\n" + shownTexts(screen));

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
        server.stop();
    }
}
