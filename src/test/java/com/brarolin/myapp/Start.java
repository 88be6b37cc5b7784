/*
 * Launches the app under Robolectric the way the launcher would and reports what the first screen
 * shows. start() runs the services that screens bind to, then passes the manifest's launch intent
 * to open(). open() builds and resumes the activity, calls settle() to drain pending work, saves a
 * PNG of the window and prints the visible texts. When a tap title is given, find() locates the
 * matching text, the nearest clickable ancestor is clicked, and the activity that the click starts
 * goes through open() as well.
 */
package com.brarolin.myapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, under Robolectric: opens the manifest's LAUNCHER activity,
 * writes a picture of it to target/start/ and prints its visible texts. With -Dstart.tap=TITLE it
 * then taps the item with that title and does the same for what opens. Not part of the tests:
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Start
{
	/**
	 * Keeps one instance per service class for the whole run, so the services bound here are the
	 * same ones that settle() later drives.
	 */
	private final StartedServices services = new StartedServices();

	@Test
	public void start() throws Exception
	{
		// The services that screens bind to run as Android would run them.
		services.forAudioScreens();
		// The package manager builds this intent from the manifest's MAIN/LAUNCHER entry, so its
		// component names the first activity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = open(launch, "1-start");

		String tap = System.getProperty("start.tap");
		if (tap == null || tap.isEmpty())
		{
			return;
		}
		// Unlike collectTexts, find also searches hidden views, so a title that matches only a
		// hidden view can still be tapped.
		View item = find(activity.getWindow().getDecorView(), tap);
		if (item == null)
		{
			System.out.println("No item titled \"" + tap + "\"");
			return;
		}
		// A matched title is usually a TextView inside a clickable row, so the climb goes up the
		// parents until it reaches the view that owns the click listener.
		while (!item.isClickable())
		{
			item = (View) item.getParent();
		}
		item.performClick();
		settle();
		// Robolectric records a started activity instead of launching it; that recorded intent is
		// then built here by open().
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("Tapped \"" + tap + "\": " + next);
		if (next != null && next.getComponent() != null)
		{
			// A short class name such as ".PlayerActivity" drops its leading character, which
			// gives the file name "2-PlayerActivity".
			open(next, "2-" + next.getComponent().getShortClassName().substring(1));
		}
	}

	private Activity open(Intent intent, String name) throws Exception
	{
		Class<? extends Activity> activityClass =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() carries the activity through create, start, resume and becoming visible, so the
		// decor view has been laid out before it is measured below.
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		settle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		System.out.println("== " + activity.getClass().getSimpleName() + " (picture: " + file.getAbsolutePath() + ")");
		for (String text : texts)
		{
			System.out.println("  " + text);
		}
		return activity;
	}

	/** Lets the main thread, the started services and the image loads of background threads finish. */
	private void settle() throws Exception
	{
		// Ten rounds of 100 ms give posted work and other threads about one second to finish.
		for (int i = 0; i < 10; i++)
		{
			services.run();
			Thread.sleep(100);
		}
	}

	private static void collectTexts(View view, List<String> texts)
	{
		// If a view is not shown, its whole subtree is skipped, so the printed list holds only
		// what appears on screen.
		if (!view.isShown())
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static View find(View view, String text)
	{
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
		{
			return view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
