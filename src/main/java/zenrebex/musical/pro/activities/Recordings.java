/*
 * Shows the MIDI recordings kept in the shared recordings directory as a list sorted by name, and
 * plays them through one MediaPlayer driven by a MediaControllerView. updateList rebuilds the
 * adapter from the directory and resets currentPlaying. playRecording moves the playing icon in
 * the row maps and restarts the player. A long press opens a context menu that deletes, renames,
 * shares, sets the file as ringtone or opens it in LearnPiano. The player is stopped in onPause
 * and released in onDestroy.
 */
package zenrebex.musical.pro.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SimpleAdapter;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import zenrebex.musical.pro.R;
import zenrebex.musical.pro.audio.MediaPlayerControllerWrapper;
import zenrebex.musical.pro.views.MediaControllerView;

public class Recordings extends ListActivity implements OnItemClickListener {
	/**
	 * Absolute path ending in a slash, so a file name can be appended directly. updateList and the
	 * rename handler build their paths from it.
	 */
	static final String directory=Environment.getExternalStorageDirectory().getAbsolutePath()+"/musical/Recordings/";
	SimpleAdapter adapter;
	MediaControllerView mediaController;
	/**
	 * One player is created per activity and reused for every recording. playRecording resets it
	 * before each new source.
	 */
	MediaPlayer mediaPlayer=new MediaPlayer();
	/**
	 * List position of the row that shows the playing icon. playRecording clears that row's icon
	 * before it moves the index.
	 */
	int currentPlaying=0;
	/**
	 * Screen density, used to turn dp sizes into pixels. At density 1.5, the 10 dp padding in the
	 * rename dialog becomes 15 px.
	 */
	float density=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.recordings);
        setTitle("录音");
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        registerForContextMenu(this.getListView());  
        this.getListView().setOnItemClickListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        (new File(directory)).mkdirs();
        updateList();
        mediaController=(MediaControllerView) findViewById(R.id.recordings_controller_view);
        mediaController.setMediaPlayer(new MediaPlayerControllerWrapper(mediaPlayer));
        // The first listener steps forward and wraps with modulo. With 5 rows, 4 goes to 0. The
        // second steps back and wraps by adding the count, so 0 becomes -1 and then 4.
        mediaController.setPrevNextListeners(new OnClickListener(){public void onClick(View v) {playRecording((currentPlaying+1)%getListView().getAdapter().getCount());}}
        	,new OnClickListener(){public void onClick(View v) {int next=currentPlaying-1;if(next<0){next+=getListView().getAdapter().getCount();}
        		playRecording(next);}});
    }
	
	@Override
	public void onStart() {
	   super.onStart();
	   FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	   FlurryAgent.onEvent("录音");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onPause() {
		this.mediaPlayer.stop();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		mediaPlayer.release();
		super.onDestroy();
	}
	
	public void updateList(){
		// The rebuilt list may hold different rows, so the index goes back to the first row.
		currentPlaying=0;
		File [] list=(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/musical/Recordings/")).listFiles();
		List<HashMap<String, Object>> items=new ArrayList<HashMap<String, Object>>();
		// listFiles returns null when the directory cannot be read. In that case the adapter is
		// left unchanged.
		if(list!=null){
			for(File f:list){
					HashMap<String,Object> item=new HashMap<String,Object>();
					item.put("name", getFilenameWithoutExtension(f.getName()));
					// A null icon means not playing. playRecording stores a drawable id here for
					// the active row.
					item.put("icon",null);
					item.put("date",SimpleDateFormat.getDateInstance().format(new Date(f.lastModified())));
					item.put("path", f.getAbsolutePath());
					items.add(item);
			}
			// Sort is by name, case-insensitive, so "beat" comes before "Chord".
			Collections.sort(items, new Comparator<HashMap<String,Object>>(){
				@Override
				public int compare(HashMap<String,Object> object1, HashMap<String,Object> object2) {
					return object1.get("name").toString().compareToIgnoreCase(object2.get("name").toString());
				}
			});
			adapter=new SimpleAdapter(
					this,
					items,
					R.layout.recordings_menu_item,
					new String[]{"icon","name","date"},
					new int[]{R.id.icon,R.id.title,R.id.description});
			this.setListAdapter(adapter);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.add(0, 0, 0, "Delete");
	    menu.add(0, 1, 1, "Rename");
	    menu.add(0, 2, 2, "Send To");
	    menu.add(0, 3, 3, "Set as Ringtone");
	    menu.add(0, 4, 4, "Play in Practice Mode");
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Only AdapterContextMenuInfo carries a row position. Any other menu info makes the method
		// return false and do nothing.
		int position=0;
		try{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			position=info.position;
		}
		catch(ClassCastException e){
			return false;
		}
		final HashMap<String,Object> details=(HashMap<String,Object>)this.getListAdapter().getItem( position);
		final String name=(String)details.get("name");
		final String path=(String)details.get("path");
		final File file =new File(path);
		// Audio content URI for the volume holding the file. Delete and ringtone both match their
		// rows through the _data column.
		final Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		switch (item.getItemId()) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want permanently delete this file?").setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The media store row is removed together with the file, so the row no longer
					// points at a missing file.
					getContentResolver().delete(uri, "_data=?", new String[]{path});
					file.delete();
					updateList();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case 1:
			AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
			alert1.setTitle("Rename recording");
			final EditText input = new EditText(this);
			input.setSingleLine(true);
			FrameLayout fl=new FrameLayout(this);
			fl.setPadding((int)(10*density),0,(int)(10*density),0);
			fl.addView(input);
			alert1.setView(fl);
			alert1.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Editable value = input.getText();
					// The typed text becomes the whole base name, and ".mid" is always appended in
					// the recordings directory.
					String newPath = directory+value+".mid";
					File newFile=new File(newPath);
					if(newFile.exists()){
						AlertDialog.Builder builder = new AlertDialog.Builder(Recordings.this);
			        	builder.setTitle("Error!")
			        	.setMessage("A file with that name already exists!")
			        	.setCancelable(true).setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Calling the handler again with the same menu item reopens
									// the rename dialog for the same row.
									onContextItemSelected(item);
								}
							});
						AlertDialog alert = builder.create();
						alert.show();
					}
					else{
					if(!file.renameTo(newFile)){
						AlertDialog.Builder builder = new AlertDialog.Builder(Recordings.this);
			        	builder.setTitle("Error!")
			        	.setMessage("Failed to rename file")
			        	.setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						AlertDialog alert = builder.create();
						alert.show();
					}
					else{
						// The list is rebuilt only after a successful rename, so the row shows the
						// new name.
						updateList();
					}
					}
				}
			});
			alert1.setNegativeButton("Don't Rename", null);
			alert1.show();
			break;
		case 2:
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("audio/midi");
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(Intent.createChooser(sendIntent, "Send recording using..."));
			break;
		case 3:
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		    values.put(MediaStore.MediaColumns.TITLE, name);
		    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/midi");
		    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		    values.put(MediaStore.Audio.Media.IS_ALARM, false);
		    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		    // Inserts a MediaStore row flagged only as a ringtone, then makes the URI returned by
		    // that insert the default ringtone. A file already in the media store (scanned, or set
		    // before) is not inserted again: its row is used instead.
		    Uri ringtone=getContentResolver().insert(uri, values);
		    if(ringtone==null){
		    	// Used when insert returns null: finds the existing row by file path and builds
		    	// its URI from the _ID.
		    	Cursor c=getContentResolver().query(uri, new String[]{MediaStore.MediaColumns._ID}, "_data=?", new String[]{path}, null);
		    	if(c!=null){
		    		if(c.moveToFirst()) ringtone=ContentUris.withAppendedId(uri, c.getLong(0));
		    		c.close();
		    	}
		    }
		    if(ringtone!=null) RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ringtone);
			break;
		case 4:
			Intent practice = new Intent(this, LearnPiano.class);
			// LearnPiano receives the recording as a file URI in the intent data.
			practice.setData(Uri.fromFile(file));
			startActivity(practice);
			break;
		}
		// Each handled item still falls through to the superclass result.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		playRecording(position);
	}

	/**
	 * The previous row loses its icon, the new row gains it, and then the player loads the file at
	 * that position. The player must be reset to the idle state before setDataSource and prepare
	 * are called.
	 */
	private void playRecording(int position) {
		Log.i("musical", "Trying to play : " + position);
		((HashMap<String,Object>)adapter.getItem(currentPlaying)).put("icon", null);
		currentPlaying=position;
		HashMap<String, Object> details=(HashMap<String,Object>)this.getListView().getItemAtPosition(position);
		details.put("icon", R.drawable.indicator_ic_mp_playing_large);
		adapter.notifyDataSetChanged();
		String path=(String)details.get("path");
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new OnCompletionListener(){
				public void onCompletion(MediaPlayer mp) {
					// The check skips updating the rows when the list has shrunk below the stored
					// index.
					if(currentPlaying<adapter.getCount()){
		    			// Seeking to the end leaves the controller's progress at full length once
		    			// playback completes.
		    			mp.seekTo(mp.getDuration());
		    			((HashMap<String,Object>)adapter.getItem(currentPlaying)).put("icon", null);
		    			adapter.notifyDataSetChanged();
		    			mediaController.hide();
		    		}
				}
			}
			);
			mediaPlayer.start();
			mediaController.show();
		} catch (IllegalArgumentException e1) {
			// These two failures only log. The row keeps the playing icon.
			e1.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// Nothing plays, so the row loses its playing icon.
			details.put("icon", null);
			adapter.notifyDataSetChanged();
			e.printStackTrace();
		}
	}
	
	/**
	 * Cuts at the last dot, so "song.take1.mid" gives "song.take1", ".mid" gives "", and a name
	 * with no dot is returned unchanged.
	 */
	private String getFilenameWithoutExtension(String s){
		int dotPlace=s.lastIndexOf('.');
		if(dotPlace>=0)
			return s.substring(0, dotPlace);
		return s;
	}
	
}
