/*
 * Checks the bundled PDF entries on a plain AppCompatActivity. Each entry's runIntent is called
 * through reflection, and the tests read the intent it started, or the dialog it showed, from
 * Robolectric's shadows. The package manager shadow decides which viewers exist, so one test has a
 * PDF viewer and the other only a browser.
 */
package com.brarolin.myapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PdfTest
{
	private Activity activity;
	private ShadowPackageManager packageManager;

	/** FileProvider keeps its roots in a static cache, which would still hold an earlier test's folder. */
	static void forgetFileProviderRoots() throws Exception
	{
		// Reads the private static field by reflection; clearing the map makes the next URI lookup
		// rebuild its roots from the current files folder.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@Before
	public void setUp() throws Exception
	{
		forgetFileProviderRoots();
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		packageManager = shadowOf(activity.getPackageManager());
	}

	private void addViewer(String name, IntentFilter filter)
	{
		ComponentName component = new ComponentName("com.example.viewer", name);
		packageManager.addActivityIfNotPresent(component);
		// Implicit activity starts only match filters that carry the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packageManager.addIntentFilterForActivity(component, filter);
	}

	private static void run(Object entry, Activity activity) throws Exception
	{
		// getMethod finds only public methods, so runIntent must be public on each entry.
		Method runIntent = entry.getClass().getMethod("runIntent", android.content.Context.class);
		runIntent.invoke(entry, activity);
	}

	@Test
	public void eachEntryOpensItsBundledPdfInAViewer() throws Exception
	{
		addViewer("Pdf", new IntentFilter(Intent.ACTION_VIEW, "application/pdf"));
		Object[] entries = {new Pdf65878(), new Pdf65879(), new Pdf65880(), new Pdf65881()};
		for (Object entry : entries)
		{
			String name = entry.getClass().getSimpleName();
			run(entry, activity);

			Intent viewer = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, viewer.getAction());
			assertEquals("application/pdf", viewer.getType());
			assertEquals("content://com.brarolin.myapp/files/" + name + "/" + name + ".pdf", viewer.getData().toString());
			// Exactly the read grant, with no other flag set.
			assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.getFlags());
			byte[] copy = Files.readAllBytes(new File(activity.getFilesDir(), name + "/" + name + ".pdf").toPath());
			// The copy must begin with the PDF header bytes.
			assertEquals("%PDF-", new String(copy, 0, 5, "US-ASCII"));
		}
	}

	@Test
	public void withoutAnyViewerTheStoreDialogOpensTheWebPageWhenNoStoreAppIsThere() throws Exception
	{
		// Makes an activity start that nothing resolves fail, so the missing PDF viewer is
		// noticed.
		shadowOf(activity.getApplication()).checkActivities(true);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("https");
		// Only an https handler exists, with no PDF viewer and no store app.
		addViewer("Browser", web);

		run(new Pdf65878(), activity);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the button click posted before the started activity is read.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("https://play.google.com/store/apps/details?id=com.adobe.reader",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
