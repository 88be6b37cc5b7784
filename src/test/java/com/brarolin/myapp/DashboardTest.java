/*
 * Drives the launcher activity under Robolectric: start resolves the package's launch intent,
 * checks that it names Dashboard_000, then builds and idles that activity, and item reaches the
 * list row at an adapter position. The tests check the toolbar title, one row per entry of the
 * titles array, the Glide module declared in the manifest, and what tapping a PDF row and an audio
 * row starts.
 */
package com.brarolin.myapp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
	private Dashboard_000 start()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(Dashboard_000.class.getName(), launch.getComponent().getClassName());
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launch).setup().get();
		// Runs work the activity posted to the main looper during setup before the tests look at
		// it.
		shadowOf(dashboard.getMainLooper()).idle();
		return dashboard;
	}

	private static RecyclerView.ViewHolder item(Dashboard_000 dashboard, int position)
	{
		RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
		// Null when no row is bound at that position, so callers would fail with a
		// NullPointerException.
		return list.findViewHolderForAdapterPosition(position);
	}

	@Test
	public void startShowsTheTitleAndOneItemPerEntry()
	{
		Dashboard_000 dashboard = start();

		assertEquals("Home", dashboard.toolbar.getTitle().toString());
		String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
		assertEquals(6, titles.length);
		for (int i = 0; i < titles.length; i++)
		{
			TextView title = (TextView) item(dashboard, i).itemView.findViewById(R.id.item_title);
			assertEquals(titles[i], title.getText().toString());
			// Each row's stable id is expected to equal its position, 0 to 5.
			assertEquals(i, item(dashboard, i).getItemId());
		}
		List<GlideModule> modules = new ManifestParser(dashboard).parse();
		// The first module the manifest declares must be the app's GlideConfiguration.
		assertTrue(modules.get(0) instanceof GlideConfiguration);
	}

	@Test
	public void tappingAPdfItemOpensItInAViewer() throws Exception
	{
		// Clears FileProvider's cached roots so the content URI is built against this test's files
		// folder.
		PdfTest.forgetFileProviderRoots();
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName viewer = new ComponentName("com.example.viewer", "Pdf");
		packageManager.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A viewer for application/pdf with the default category lets the implicit view intent
		// resolve.
		packageManager.addIntentFilterForActivity(viewer, filter);
		Dashboard_000 dashboard = start();
		// Set beforehand so the click can be seen to clear it.
		NavigationState.pending = true;

		item(dashboard, 2).itemView.performClick();

		Intent opened = shadowOf(dashboard).getNextStartedActivity();
		// Row 2 is expected to open the bundled Pdf65878 file through the app's FileProvider.
		assertEquals("content://com.brarolin.myapp/files/Pdf65878/Pdf65878.pdf", opened.getDataString());
		assertEquals(false, NavigationState.pending);
	}

	@Test
	public void tappingAnAudioItemStartsItsScreenWithASharedElementTransition()
	{
		Dashboard_000 dashboard = start();

		item(dashboard, 0).itemView.performClick();

		ShadowActivity.IntentForResult opened = shadowOf(dashboard).getNextStartedActivityForResult();
		assertEquals("com.brarolin.myapp.Audio568655", opened.intent.getComponent().getClassName());
		// Non-null options show the activity was started with a transition bundle, and the row's
		// title carries the transition name item_title_ followed by its position.
		assertNotNull(opened.options);
		assertEquals("item_title_0", ViewCompat.getTransitionName(item(dashboard, 0).itemView.findViewById(R.id.item_title)));
	}
}
