/*
 * The program's start on this machine, where Robolectric stands in for the Android device: starts the
 * server stand-in, runs the app from InitActivity into MainActivity and writes a PNG of each screen it
 * shows to target/screens/. With -DserverVersion=2.0 the stand-in offers a newer version: the update
 * prompt shows and its download runs. README's start command runs it; tests use its helpers.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.hk515.cnbook.InitActivity;
import com.hk515.cnbook.MainActivity;
import com.hk515.cnbook.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.ApiServer;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** Runs the main looper (background threads run on their own) until the condition holds. */
	public static void until(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen an activity started, or null. */
	public static Intent started(Activity activity) {
		return Shadows.shadowOf(activity).peekNextStartedActivity();
	}

	/** The popup window shown last, or null. */
	public static PopupWindow popup() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Writes target/screens/<name>.png: the activity's screen with the popups and dialogs over it. */
	@SuppressWarnings("unchecked")
	public static void shoot(Activity activity, String name) throws Exception {
		View screen = activity.getWindow().getDecorView();
		int width = screen.getWidth(), height = screen.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Class<?> global = Class.forName("android.view.WindowManagerGlobal");
		java.lang.reflect.Field views = global.getDeclaredField("mViews");
		views.setAccessible(true);
		List<View> windows = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
		for (View window : windows.subList(Math.max(0, windows.indexOf(screen)), windows.size())) {
			if (window.getVisibility() != View.VISIBLE || window.getWidth() == 0) {
				continue;
			}
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
			if (window != screen && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				canvas.drawColor(Color.argb((int) (255 * lp.dimAmount), 0, 0, 0));
			}
			int vertical = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
			int y = vertical == Gravity.TOP ? 0 : vertical == Gravity.BOTTOM ? height - window.getHeight()
					: (height - window.getHeight()) / 2;
			canvas.save();
			canvas.translate((width - window.getWidth()) / 2, window == screen ? 0 : y);
			window.draw(canvas);
			canvas.restore();
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: target/screens/" + name + ".png");
	}

	@Test
	public void start() throws Exception {
		Store store = new Store();
		if (System.getProperty("serverVersion") != null) {
			store.settings.setProperty("Version", System.getProperty("serverVersion"));
		}
		ApiServer server = new ApiServer(store).start(ApiServer.PORT);
		try {
			final InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			shoot(init, "1-splash");
			until("the main screen or the update prompt", new Callable<Boolean>() {
				public Boolean call() {
					return started(init) != null || popup() != null && popup().isShowing();
				}
			});
			if (started(init) == null) {
				shoot(init, "2-update-prompt");
				popup().getContentView().findViewById(R.id.btn_ok)
						.performClick();
				ProgressBar progress = (ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progress_bg);
				// one task at a time, to see the full bar before the dialog closes for the install
				ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
				for (long end = System.currentTimeMillis() + 30000; progress.getProgress() < 100
						&& System.currentTimeMillis() < end;) {
					if (!looper.isIdle()) {
						looper.runOneTask();
					} else {
						Thread.sleep(10);
					}
				}
				shoot(init, "3-update-downloaded");
				until("the install of the new version", new Callable<Boolean>() {
					public Boolean call() {
						return started(init) != null;
					}
				});
				System.out.println("downloaded, then installs " + started(init).getData());
				return;
			}
			MainActivity main = Robolectric.buildActivity(MainActivity.class, started(init)).setup().get();
			for (int tab = 0; tab < 3; tab++) {
				main.getTabHost().setCurrentTab(tab);
				final long shown = System.currentTimeMillis();
				until("the tab's answers from the server", new Callable<Boolean>() {
					public Boolean call() {
						return System.currentTimeMillis() - shown > 1500;
					}
				});
				shoot(main, "2-main-tab" + (tab + 1));
			}
		} finally {
			server.stop();
		}
	}
}
