/*
 * Lets the user choose a song for LearnPiano from tabs. Built-in songs are listed from the songs
 * XML resource, and recordings are listed from the shared recordings directory. A built-in song is
 * first copied from the app assets to a fixed file, current.song, under storagePath, and its path
 * is passed to LearnPiano. A recording is passed as a file URI instead. Both directories are
 * created in onCreate before the lists are filled. The third tab is only given its content view
 * here.
 */
package zenrebex.musical.pro.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;

import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import zenrebex.musical.pro.R;
import zenrebex.musical.pro.adapters.XMLMenuExpandableListAdapter;

public class SongSelect extends Activity {
	/**
	 * Hidden practice folder holding the current.song copy. Each built-in song selection
	 * overwrites that copy.
	 */
	static String storagePath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/zenrebex.musical.pro/files/.practice/";
	ExpandableListView builtInSongList;
	ListView recordedSongList;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        (new File(storagePath)).mkdirs();
        (new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/musical/Recordings/")).mkdirs();
        this.setTitle("选择歌曲");
        setContentView(R.layout.song_select);
        TabHost tabHost=(TabHost)this.findViewById(android.R.id.tabhost);
        tabHost.setup();
        TabHost.TabSpec built_in=tabHost.newTabSpec("歌曲");
        built_in.setContent(R.id.built_in_song_list);
        built_in.setIndicator("歌曲", this.getResources().getDrawable(R.drawable.song_tab));
        TabHost.TabSpec recorded=tabHost.newTabSpec("录音");
        recorded.setContent(R.id.recorded_song_list);
        recorded.setIndicator("录音", this.getResources().getDrawable(R.drawable.recorded_tab));
        TabHost.TabSpec custom=tabHost.newTabSpec("自定义");
        custom.setIndicator("自定义", this.getResources().getDrawable(R.drawable.custom_tab));
        custom.setContent(R.id.custom_song_list);
        tabHost.addTab(built_in);
        tabHost.addTab(recorded);
        tabHost.addTab(custom);
        // Tabs must be added before the lists are filled, since each tab's content view is looked
        // up by id.
        setupBuiltInList();
        setupRecordedList();
    }
    
    private void setupRecordedList(){
    	recordedSongList=(ListView)findViewById(R.id.recorded_song_list);
    	// This is the same directory Recordings lists. It was created in onCreate, so a null
    	// listing here means the directory could not be read.
    	File [] list=(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/musical/Recordings/")).listFiles();
		List<HashMap<String, Object>> items=new ArrayList<HashMap<String, Object>>();
		if(list!=null){
			for(File f:list){
					HashMap<String,Object> item=new HashMap<String,Object>();
					item.put("name", getFilenameWithoutExtension(f.getName()));
					// Unlike Recordings, every row gets the same fixed recording icon.
					item.put("icon",R.drawable.main_menu_recording);
					item.put("date",SimpleDateFormat.getDateInstance().format(new Date(f.lastModified())));
					item.put("path", f.getAbsolutePath());
					items.add(item);
			}
			// Same case-insensitive name order as the Recordings screen, so both lists match.
			Collections.sort(items, new Comparator<HashMap<String,Object>>(){
				@Override
				public int compare(HashMap<String,Object> object1, HashMap<String,Object> object2) {
					return object1.get("name").toString().compareToIgnoreCase(object2.get("name").toString());
				}
			});
			SimpleAdapter adapter=new SimpleAdapter(
					this,
					items,
					R.layout.twolinemenuitem,
					new String[]{"name","date","icon"},
					new int[]{R.id.title,R.id.description,R.id.icon});
			recordedSongList.setAdapter(adapter);
			recordedSongList.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					Intent practice=new Intent(SongSelect.this,LearnPiano.class);
					practice.setData(Uri.fromFile(
							new File(((HashMap<?,?>)recordedSongList.getItemAtPosition(position)).get("path").toString())));
					SongSelect.this.startActivity(practice);
				}
			});
		}
    }
    
    private void setupBuiltInList(){
        builtInSongList=(ExpandableListView)findViewById(R.id.built_in_song_list);
        builtInSongList.setAdapter(new XMLMenuExpandableListAdapter(
        		this,
        	    getResources().getXml(R.xml.songs),
        	    R.layout.menucategoryitem,
        	    new String[]{"name"},
        	    new int[]{android.R.id.text1},
        	    R.layout.twolinemenuitem,
        	    new String[]{"name","description","icon"},
        	    new int[]{R.id.title,R.id.description,R.id.icon}));
        // Every group is expanded once, so all built-in songs are visible at start.
        for(int i=0;i<builtInSongList.getExpandableListAdapter().getGroupCount();i++)
        	builtInSongList.expandGroup(i);
        builtInSongList.setOnChildClickListener(new OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
				Intent practice=new Intent(SongSelect.this,LearnPiano.class);
				try {
					// Copy the bundled song out of the assets so LearnPiano can open it by path
					InputStream is=getAssets().open(((HashMap<?,?>)parent.getExpandableListAdapter().getChild(groupPosition, childPosition)).get("path").toString());
					OutputStream os=new BufferedOutputStream(new FileOutputStream(storagePath+"current.song"));
					// Copies in 1024-byte chunks and writes only the count returned by each read,
					// until read returns -1.
					byte [] data=new byte[1024];
					int count=0;
					while((count=is.read(data,0,1024))!=-1){
						os.write(data, 0, count);
					}
					os.flush();
					os.close();
					is.close();
					// The intent data is the plain file path parsed as a URI, not a file scheme
					// URI.
					practice.setData(Uri.parse(storagePath+"current.song"));
			        SongSelect.this.startActivity(practice);
				} catch (IOException e) {
					// On a failed copy nothing is started, but the click still counts as handled.
					e.printStackTrace();
				}
				return true;
			}
        });
    }
    
	/**
	 * Same rule as in Recordings: "a.b.mid" gives "a.b", and a name without a dot is returned as
	 * is.
	 */
	private String getFilenameWithoutExtension(String s){
		int dotPlace=s.lastIndexOf('.');
		if(dotPlace>=0)
			return s.substring(0, dotPlace);
		return s;
	}
	

	@Override
	public void onStart() {
	   super.onStart();
	   FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	   FlurryAgent.onEvent("SongSelect");
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
