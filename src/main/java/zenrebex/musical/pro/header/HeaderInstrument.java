/*
 * Drives the header's instrument picker: a button that opens a popup holding an expandable list of
 * General MIDI instruments, built from an XML resource. Picking a child turns its group and child
 * position into an instrument number, updates the button label, closes the popup and reports the
 * old and new numbers to the listener. The button label is read back from the adapter through the
 * inverse mapping.
 */
package zenrebex.musical.pro.header;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.HashMap;

import zenrebex.musical.pro.R;
import zenrebex.musical.pro.adapters.XMLMenuExpandableListAdapter;
import zenrebex.musical.pro.popups.GalleryStylePopup;

public class HeaderInstrument 
{
	// Common
	Context context;
	SharedPreferences preferences;
	
	InstrumentChangeListener listener;
	
	// Instrument
	Button headerInstrumentButton;
	/**
	 * This instrument number is shared by the click handler and getInstrumentName. The mapping
	 * treats each list group as holding eight instruments.
	 */
	int currentInstrument;
	View headerInstrumentView; 
	GalleryStylePopup headerInstrumentPopup;	
	ExpandableListView instrumentListView;
	
	public HeaderInstrument(Context aContext, Button aButton, int aCurrentInstrument, InstrumentChangeListener aListener)
	{
		//Initialize
		context = aContext;
		listener = aListener;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		headerInstrumentButton = aButton;
		currentInstrument = aCurrentInstrument;
		headerInstrumentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.general_midi_instrument_select, null);
		headerInstrumentPopup = new GalleryStylePopup(headerInstrumentButton, headerInstrumentView);
		instrumentListView = ((ExpandableListView)headerInstrumentView.findViewById(R.id.general_midi_instrument_select_list_view));
		instrumentListView.setAdapter(new XMLMenuExpandableListAdapter(
				context, // Context
				this.context.getResources().getXml(R.xml.general_midi), // Instrument list XML
				R.layout.menucategoryitem,
				new String[] { "name" },
				new int[] { android.R.id.text1 },
				R.layout.menucategoryitem , // Your custom row layout for list items
				new String[] { "name" }, // Field to bind to TextView
				new int[] { android.R.id.text1 } // IDs of views to bind to
		));
		instrumentListView.setCacheColorHint(Color.TRANSPARENT); // Fixes black scrolling issue
		instrumentListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,int childPosition,long id)
			{
				// Get instrument number
				int previousInstrument = currentInstrument;
				// Group 1 starts at instrument 0, so group 2 child 3 gives 11. Children of group 0
				// give -8 to -1.
				currentInstrument = (groupPosition-1)*8+childPosition;									
				
				// Change the button
				headerInstrumentButton.setText(HeaderInstrument.this.getInstrumentName());
				
				// Dismiss the popup
				headerInstrumentPopup.dismiss();
				
				// Notify listener
				listener.instrumentChanged(previousInstrument, currentInstrument);
				
				return true;
			}
		});
		
		// Add a listener to the button
		headerInstrumentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { headerInstrumentPopup.show(); }});
		headerInstrumentButton.setText(getInstrumentName());
	}
	
	private String getInstrumentName()
	{
		// This is the inverse of the click mapping: 11 gives group 11/8+1 = 2 and child 11%8 = 3,
		// and that row's name entry becomes the label.
		return (String)((HashMap)instrumentListView.getExpandableListAdapter().getChild(currentInstrument/8+1, currentInstrument % 8)).get("name");
	}
	
	public int getCurrentInstrument()
	{
		return currentInstrument;
	}
	
	/**
	 * Receives the previous and new instrument numbers after each pick from the list, once the
	 * popup has been dismissed.
	 */
	public interface InstrumentChangeListener
	{
		public void instrumentChanged(int previousInstrument, int newInstrument);
	}
}
