/*
 * Boots the whole app on the host JVM and saves an image of its first real screen. World.start
 * prepares the servers and binds the SIP service. The launcher activity is then set up, and the
 * activity it asked to start is built from that same intent, so it gets the same extras. That
 * screen's window is measured and laid out at 480 by 800, the main looper is idled, and the window
 * is drawn into a bitmap that is written as a PNG under target.
 */
package com.dalvozo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dalvozo.ui.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;


import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start on the host (Robolectric), not a test: with the stand-in servers started
 * (the web one at the server setting) and the SIP service hosted, it runs the launcher, opens the screen the launcher chooses and writes that
 * screen to target/start.png.
 * Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		World.start();
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Robolectric records started activities but does not launch them, so the launcher's
		// intent is read back here and its component class is loaded by name.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();

		View decor = screen.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		// Idling after layout runs the work posted during creation and layout, so the drawing
		// shows the filled screen and not its first empty frame.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Started " + screenClass.getSimpleName() + "; its screen is in target/start.png");
	}
}
