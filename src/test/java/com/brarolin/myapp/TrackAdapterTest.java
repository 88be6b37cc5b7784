/*
 * Checks that TrackAdapter turns each playlist entry into a row. The row title comes from the
 * track, and only the current track shows the now-playing mark. A click reports the row index, and
 * the context menu is filled with the caller's items followed by the adapter's own.
 */
package com.brarolin.myapp;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TrackAdapterTest
{
	@Test
	public void rowsShowThePlaylistReportTapsAndFillTheirMenu()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = AudioServiceTest.threeTracks("p");
		// Index 1 is the current track, so only row 1 should show the now-playing mark.
		playlist.setCurrentIndex(1);
		playlist.state = AudioService.PlaybackState.Playing;
		// A cache map is registered in a static registry, which keeps it across tests, so it is
		// cleared again at the end.
		AudioCacheService.registerCacheMap("audio_cache.dat", new AudioCacheMap(null));
		List<Integer> taps = new ArrayList<>();
		TrackAdapter adapter = new TrackAdapter(activity, taps::add,
				(menu, index) -> menu.add(6, index, Menu.NONE, "Track info"), playlist, R.layout.audio_list_row_audio568664);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(adapter);
		activity.setContentView(list);
		// A RecyclerView creates no view holders until it is measured and laid out, so the lookups
		// below would otherwise return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		View row = list.findViewHolderForAdapterPosition(1).itemView;
		assertEquals("B", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.row_now_playing).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_now_playing).getVisibility());

		row.performClick();
		assertEquals(1, (int) taps.get(0));

		ContextMenuBuilder items = new ContextMenuBuilder(activity);
		row.createContextMenu(items);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
		{
			groups.add(items.getItem(i).getGroupId());
			assertEquals(1, items.getItem(i).getItemId());
		}
		// Group 6 comes from the test's callback and the other groups come from the adapter; each
		// item's id is the row index, 1.
		assertEquals("[6, 11, 12, 16, 17, 18]", groups.toString());
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}
}
