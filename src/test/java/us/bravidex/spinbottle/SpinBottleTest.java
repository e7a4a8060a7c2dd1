/*
 * Drives the app's two screens under Robolectric and checks them through what they leave behind:
 * log lines from the ad classes, started intents, dialogs, views and view animations. Helpers at
 * the top build a fully set-up screen, count matching log lines, accept a titled dialog, register
 * a package as installed and read a private static field by reflection. Tests that depend on
 * timing advance the main looper by set amounts. The house-ad test also routes plain HTTP through
 * a local server that it starts and stops itself.
 */
package us.bravidex.spinbottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SpinBottleTest {

	private static OpenActivity open() {
		return Robolectric.buildActivity(OpenActivity.class).setup().get();
	}

	private static BottleActivity game() {
		return Robolectric.buildActivity(BottleActivity.class).setup().get();
	}

	/**
	 * Matching is by prefix because some log lines append an id after the fixed text, such as the
	 * placement id after an interstitial load.
	 */
	private static int logged(String tag, String message) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(message)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Prefix matching keeps exit-ad lines out of this sum, since they start with "exit" rather
	 * than "ad shown".
	 */
	private static int adsShown() {
		return logged("Appnext", "interstitial shown") + logged("StartApp", "ad shown");
	}

	private static AlertDialog clickYes(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click posted to the main thread, so a shown ad or a started
		// screen is visible before the caller asserts.
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Once it is registered with the shadow package manager, the package counts as installed
		// for lookups the app makes.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static Object field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// Passing null as the instance means only static fields can be read.
		return field.get(null);
	}

	private static int animatedIcons(Activity activity) {
		int animated = 0;
		for (int id : new int[] {R.id.h1, R.id.h2, R.id.h3, R.id.h4}) {
			// Each icon adds the number of animations its shadow has recorded, so a total of one
			// means exactly one icon has been animated.
			animated += shadowOf((View) activity.findViewById(id)).getAnimations().size();
		}
		return animated;
	}

	@Test
	public void start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("us.bravidex.spinbottle");
		assertEquals(OpenActivity.class.getName(), launcher.getComponent().getClassName());
		OpenActivity activity = Robolectric.buildActivity(OpenActivity.class, launcher).setup().get();
		// Tests only the fullscreen bit within the window flags, not the whole value.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(1, logged("StartApp", "initialised"));
		assertEquals(1, logged("StartApp", "splash shown"));
		assertEquals(1, logged("Appnext", "interstitial loaded"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.go).getVisibility());
	}

	@Test
	public void goOpensGameScreen() {
		OpenActivity activity = open();
		// With activity checking on, starting a screen the manifest does not declare throws, so
		// the click also proves that the game screen is declared.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.go).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BottleActivity.class.getName(), intent.getComponent().getClassName());
		BottleActivity game = Robolectric.buildActivity(BottleActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, game.findViewById(R.id.spin).getVisibility());
	}

	@Test
	public void playDialogFromButtonAndBothMenusShowsAd() {
		OpenActivity activity = open();
		activity.findViewById(R.id.ab).performClick();
		clickYes("PLAY");
		// Opens the same play dialog from the options menu of both screens, which makes three
		// dialogs with the button one; each accepted dialog shows one ad.
		for (Activity screen : new Activity[] {activity, game()}) {
			Menu menu = new RoboMenu(screen);
			screen.onCreateOptionsMenu(menu);
			assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.action_settings2)));
			clickYes("PLAY");
		}
		assertEquals(3, adsShown());
	}

	@Test
	public void policyDialogShowsAddressAndAd() {
		open().findViewById(R.id.policy).performClick();
		AlertDialog dialog = clickYes("Privacy policy");
		// The message must carry the policy address, and accepting the dialog shows one ad.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("https://docs.example/privacy-policy"));
		assertEquals(1, adsShown());
	}

	@Test
	public void otherAppsLeaveOutInstalledOnesAndOpenTheirMarketPage() throws Exception {
		Robolectric.buildActivity(OpenActivity.class).setup().destroy(); // an earlier start, before the install
		install("us.bravidex.flashonsms");
		ActivityController<OpenActivity> controller = Robolectric.buildActivity(OpenActivity.class).setup();
		OpenActivity activity = controller.get();
		ImageView second = activity.findViewById(R.id.h2);
		assertEquals(View.VISIBLE, second.getVisibility());
		// The installed app is left out, so the second slot shows another app's icon, checked by
		// the drawable resource it came from, and its click opens that app's store page.
		assertEquals(R.drawable.thermo, shadowOf(second.getDrawable()).getCreatedFromResId());
		second.performClick();
		assertEquals("market://details?id=us.bravidex.thermometer", shadowOf(activity).getNextStartedActivity().getDataString());

		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.h4).performClick();
		// The fourth icon's click shows one ad, counted through the ad log lines.
		assertEquals(1, adsShown());

		// Six seconds of looper time is enough for exactly one icon to be animated.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(1, animatedIcons(activity));
		controller.pause().stop().destroy();
		// After the screen is destroyed, the same wait must start no new animation, so the total
		// stays at one.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(1, animatedIcons(activity));
	}

	@Test
	public void houseAdShowsOnlyAPromotedPackageThatIsNotInstalled() throws Exception {
		byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/back.png"));
		String[] answer = new String[1];
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		HttpServer promo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		promo.createContext("/promo/", exchange -> {
			// Because requests reach the server as a proxy, the request URI is the full address
			// the app asked for; only the image address gets the PNG, and every other path gets
			// the current answer text.
			boolean png = exchange.getRequestURI().toString().equals("http://apps.example/promo/ads.png");
			byte[] body = png ? image : answer[0].getBytes("UTF-8");
			// A length of -1 declares that there is no body, which is how the empty answer is
			// sent; otherwise the exact byte count is declared.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		promo.start();
		// Pointing the plain HTTP proxy at the local server sends the app's requests there without
		// changing the address the app uses.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(promo.getAddress().getPort()));
		// Running each async task directly on the calling thread makes the fetch finish before the
		// looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			answer[0] = "package=us.example.single";
			OpenActivity activity = open();
			ShadowLooper.idleMainLooper();
			ImageView banner = activity.findViewById(R.id.imageView3);
			assertEquals(View.VISIBLE, banner.getVisibility());
			// The shown banner carries one animation and opens the store page of the single
			// promoted package.
			assertEquals(1, shadowOf(banner).getAnimations().size());
			banner.performClick();
			assertEquals("market://details?id=us.example.single", shadowOf(activity).getNextStartedActivity().getDataString());

			install("us.example.installed");
			// An installed package, an empty answer and a malformed answer each leave the banner
			// hidden; the answer doubles as the assertion message, so a failure names its case.
			for (String nothing : new String[] {"package=us.example.installed", "", "malformed"}) {
				answer[0] = nothing;
				activity = open();
				ShadowLooper.idleMainLooper();
				assertEquals(nothing, View.GONE, activity.findViewById(R.id.imageView3).getVisibility());
			}
		} finally {
			// The proxy properties are process-wide, so they are cleared and the server stopped
			// even when an assertion fails.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			promo.stop(0);
		}
	}

	@Test
	public void backShowsExitAdAndClosesBothScreens() {
		// Back on either screen finishes it and logs one exit ad, which makes two in all.
		for (Activity screen : new Activity[] {open(), game()}) {
			screen.onBackPressed();
			assertTrue(screen.isFinishing());
		}
		assertEquals(2, logged("StartApp", "exit ad shown"));
	}

	@Test
	public void spinSlowsDownStopsAndEveryFifthShowsAd() throws Exception {
		BottleActivity activity = game();
		View spin = activity.findViewById(R.id.spin);
		spin.performClick();
		assertEquals(View.INVISIBLE, spin.getVisibility());
		List<Object> speeds = new ArrayList<>();
		// Polls up to 40 times and stops early once the button is shown again, which marks the end
		// of the spin.
		for (int i = 0; i < 40 && spin.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(150); // the spinning thread turns the bottle every 30 ms
			ShadowLooper.idleMainLooper();
			// Reads the static rotation step and records it only when it differs from the last
			// one, so the list holds each distinct speed once, in order.
			Object speed = field(BottleSurface.class, "rotation");
			if (speeds.isEmpty() || !speeds.get(speeds.size() - 1).equals(speed)) {
				speeds.add(speed);
			}
			// Advancing looper time runs any delayed main-thread work between polls.
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
		assertEquals(View.VISIBLE, spin.getVisibility());
		// Only the first four distinct speeds are compared, so values recorded after them do not
		// matter.
		assertEquals(Arrays.asList(20, 15, 10, 5), speeds.subList(0, 4));

		// Spins two to four each get twenty seconds of looper time to finish and none shows an ad;
		// the fifth click shows the first.
		for (int i = 2; i <= 4; i++) {
			spin.performClick();
			ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		}
		assertEquals(0, adsShown());
		spin.performClick();
		assertEquals(1, adsShown());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bottleIsScaledAndDrawnTurnedByItsAngle() {
		BottleSurface surface = game().findViewById(R.id.bottle);
		surface.surfaceCreated(surface.getHolder());
		List<Bitmap> drawn = new ArrayList<>();
		// The canvas subclass records every bitmap handed to drawBitmap instead of drawing it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				drawn.add(bitmap);
			}
		};
		surface.setSpinAngle(0);
		surface.draw(canvas);
		surface.setSpinAngle(90);
		surface.draw(canvas);
		int screenWidth = surface.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = surface.getResources().getDisplayMetrics().heightPixels;
		// Each draw hands over two bitmaps, the screen-sized background first and then the bottle,
		// so index 1 is the bottle at 0 degrees and index 3 the bottle at 90.
		assertEquals(screenWidth, drawn.get(0).getWidth());
		assertEquals(screenHeight, drawn.get(0).getHeight());
		Bitmap upright = drawn.get(1);
		Bitmap turned = drawn.get(3);
		// Upright, the bottle is scaled to half the screen height; turned by 90 degrees, its width
		// and height swap.
		assertEquals(screenHeight / 2, upright.getHeight());
		assertEquals(upright.getHeight(), turned.getWidth());
		assertEquals(upright.getWidth(), turned.getHeight());

		RuntimeEnvironment.setQualifiers("h450dp"); // the art fits this screen as it is
		surface = game().findViewById(R.id.bottle);
		surface.setSpinAngle(0);
		surface.draw(canvas);
		surface.draw(canvas);
		// On this screen the last bottle bitmap is 225 high, half of the 450 dp height.
		assertEquals(225, drawn.get(drawn.size() - 1).getHeight());
	}

	@Test
	public void thirdGameStartAsksOnceToRate() {
		game();
		game();
		// Preferences persist across screens within one test, so the count reaches three on the
		// third start.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		BottleActivity third = game();
		AlertDialog asked = clickYes("Rate us");
		assertEquals("market://details?id=us.bravidex.spinbottle", shadowOf(third).getNextStartedActivity().getDataString());
		game();
		// The fourth start shows no new dialog, so the latest dialog is still the same object.
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
	}
}
