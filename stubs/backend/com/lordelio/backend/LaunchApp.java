/*
 * The host's start, not a test: Robolectric stands in for the device here. This runs the app as
 * its launcher would, with the backend stand-in started, and shows what is on the screen: the
 * start screen and, on a first run, the license page over it. Each screen is printed as text and
 * drawn into target/screens/NAME.png. Run it with the README's start command.
 */
package com.lordelio.backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordelio.StartActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Backend.start();
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		show("start", start);
		ShadowActivity.IntentForResult next = shadowOf(start).getNextStartedActivityForResult();
		if (next != null) {
			Class<? extends Activity> wizard = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
			show("wizard", Robolectric.buildActivity(wizard, next.intent).setup().get());
		}
	}

	static void show(String name, Activity activity) throws Exception {
		System.out.println("== " + name + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "  ");
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   drawn into " + file);
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
