/*
 * Shows the app's screens as a list and opens the one tapped. onCreate turns parallel arrays of
 * titles, descriptions and icons into one map a row, whose keys the SimpleAdapter binds to the row
 * layout's title, description and icon views; onListItemClick then uses the tapped row's position
 * as an index into screens.
 */
package zenrebex.musical.pro.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zenrebex.musical.pro.R;

/**
 * The launcher: a row for each screen of the app.
 */
public class MainMenu extends ListActivity {
	// The screens in row order.
	static final Class<?>[] screens = { LearnPiano.class, SongSelect.class, Recordings.class, Drums.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rows, icons and screens are matched by index, so all three must keep the same length and
		// order; a row with no screen at its index would throw when tapped.
		String[][] rows = { { "Piano", "Play the piano, record and connect to a computer" }, { "Songs", "Learn to play a song" },
				{ "Recordings", "Listen to and share what you recorded" }, { "Drums", "Play the drum pads" } };
		int[] icons = { R.drawable.main_menu_piano, R.drawable.main_menu_songs, R.drawable.main_menu_recording, R.drawable.main_menu_drums };
		List<HashMap<String, Object>> its = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < rows.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("title", rows[i][0]);
			item.put("description", rows[i][1]);
			item.put("icon", icons[i]);
			its.add(item);
		}
		setListAdapter(new SimpleAdapter(this, its, R.layout.twolinemenuitem, new String[] { "title", "description", "icon" },
				new int[] { R.id.title, R.id.description, R.id.icon }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(this, screens[position]));
	}
}
