/*
 * Runs the app once from the launcher against a local server that holds one user, one task due an
 * hour ahead and one emergency contact. It steps through the splash, login and home screens. At
 * each screen, show() idles the main looper, gathers the texts of the shown TextViews and draws
 * the window's decor view into a PNG under a start folder. The server is stopped in a finally
 * block, so a failure on any screen does not leave it running.
 */
package com.dalbedor.frontline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbedor.frontline.activities.HomeActivity_;
import com.dalbedor.frontline.activities.LoginActivity_;
import com.dalbedor.frontline.activities.MainActivity_;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import stubserver.StubTask;

/**
 * The start (README "Start"; left out of the default test run): the stand-in server with a small demo state,
 * the app launched from the launcher under Robolectric, the splash, the login screen, then home as the demo user.
 * Prints each screen and writes a PNG of it into the build directory's start/ folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		// The task is due at now plus 3,600,000 ms, which is one hour, and the pattern carries the
		// zone offset so the server parses back the same instant.
		StubServer server = TestDevice.start(new StubServer().addUser(TestDevice.ann())
				.addTask(new StubTask("t1", "Patrol the car park", "c1", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 3600000)), TestDevice.LATITUDE, TestDevice.LONGITUDE))
				.addErcContact("Control room", "+441234567"));
		try {
			// The folder comes from the buildDir system property and falls back to target when
			// that property is not set.
			File out = new File(System.getProperty("buildDir", "target"), "start");
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(RuntimeEnvironment.getApplication(), MainActivity_.class);
			show(Robolectric.buildActivity(MainActivity_.class, launcher).setup().visible().get(), out, "1-splash");
			// Advances the main looper's clock by 1.5 s so delayed work queued by the splash
			// screen runs before follow() looks for the next started activity.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			LoginActivity_ login = TestDevice.follow(LoginActivity_.class);
			show(login, out, "2-login");
			System.out.println("Logging in as ann@example.com / secret (eight-hour shift, client City Bank)");
			final HomeActivity_ home = TestDevice.login(login, "ann@example.com", "secret");
			// The screenshot waits until the badgeHome1 view turns visible; waitFor polls for this
			// and gives up after ten seconds.
			TestDevice.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return home.findViewById(R.id.badgeHome1).getVisibility() == View.VISIBLE;
				}
			});
			show(home, out, "3-home");
		} finally {
			server.stop();
		}
	}

	/** Prints the activity's visible texts and writes a PNG of its window as a person would see it. */
	public static void show(Activity activity, File dir, String name) throws Exception {
		// Idling first lets pending layout and posted updates run before the texts are read and
		// the view is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(decor, texts);
		dir.mkdirs();
		File png = new File(dir, name + ".png");
		// The bitmap takes the laid-out size of the decor view, which the class's qualifiers fix
		// at a 360 by 640 dp screen.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream stream = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " " + texts + " -> " + png.getAbsolutePath());
	}

	private static void collectTexts(View view, List<String> texts) {
		// Hidden views are skipped along with their whole subtree, because isShown is false when
		// the view or any ancestor is not visible.
		if (!view.isShown()) {
			return;
		}
		// Text views with empty text add nothing; buttons count here as well, because Button
		// extends TextView.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		// Children are visited depth first in child order, so the texts come out in the order of
		// the view tree.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
