/*
 * Drives the header's wireless MIDI control: a button that opens a popup for connecting RemoteMidi
 * to a computer by IP address, or for disconnecting it. Each time the popup opens, the connection
 * state decides which of the two panels is shown and which icon the button shows. A successful
 * connect stores the typed address in the default preferences, where the next construction reads
 * it back to prefill the field.
 */
package zenrebex.musical.pro.header;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import zenrebex.musical.pro.R;
import zenrebex.musical.pro.RemoteMidi;
import zenrebex.musical.pro.popups.GalleryStylePopup;

public class HeaderWireless
{
	// Common
	Context context;
	ImageButton headerWirelessButton;
	RemoteMidi remoteMidi;
	SharedPreferences preferences;
	
	// Wireless Settings
	View headerWirelessView;
	View headerWirelessConnectedView;
	View headerWirelessDisconnectedView;
	
	GalleryStylePopup headerWirelessPopup;
	/**
	 * Prefilled from the stored address, or with the text IP Address when none has been saved.
	 */
	TextView headerWirelessIP; // IP address
	TextView headerWirelessStatus; // Connection status
	Button headerWirelessConnectButton; // Connect
	Button headerWirelessDisconnectButton; // Disconnect
	
	public HeaderWireless(Context aContext, ImageButton aWirelessButton, RemoteMidi aRemoteMidi)
	{
		//Initialize
		context = aContext;
		headerWirelessButton = aWirelessButton;
		remoteMidi = aRemoteMidi;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		headerWirelessView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wireless_midi_settings, null);
		headerWirelessConnectedView = headerWirelessView.findViewById(R.id.wireless_midi_settings_connected);
		headerWirelessDisconnectedView = headerWirelessView.findViewById(R.id.wireless_midi_settings_disconnected);
		headerWirelessPopup = new GalleryStylePopup(headerWirelessButton, headerWirelessView);
		headerWirelessIP = (TextView)headerWirelessView.findViewById(R.id.wireless_midi_settings_ip_address);
		headerWirelessIP.setText(preferences.getString("midi_ip","IP Address"));
		headerWirelessStatus = (TextView)headerWirelessView.findViewById(R.id.wireless_midi_settings_status);
		headerWirelessConnectButton = (Button)headerWirelessView.findViewById(R.id.wireless_midi_settings_connect);
		headerWirelessConnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same field supplies both the address to try and the value to store, and it
				// is stored only when connect reports success.
				if (remoteMidi.connect(headerWirelessIP.getText().toString()))
				{
					// Save edits
					preferences.edit().putString("midi_ip", headerWirelessIP.getText().toString()).commit();
					// The status text changes only here, so it shows the last address that
					// connected.
					headerWirelessStatus.setText("Currently connected to " + headerWirelessIP.getText());
					headerWirelessPopup.dismiss();
					headerWirelessButton.setImageResource(R.drawable.wireless_midi_on);
				}
				else
				{
					new AlertDialog.Builder(context)
							.setTitle("Error!")
							.setMessage("Failed to connect to computer")
							.setNeutralButton("Close", null).show();
					// On failure the popup stays open so the address can be corrected and tried
					// again.
					headerWirelessButton.setImageResource(R.drawable.wireless_midi_off);
				}
			}});
		headerWirelessDisconnectButton = (Button)headerWirelessView.findViewById(R.id.wireless_midi_settings_disconnect);
		headerWirelessDisconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result of disconnect is not checked, and the icon and popup change either
				// way.
				remoteMidi.disconnect();
				headerWirelessButton.setImageResource(R.drawable.wireless_midi_off);
				headerWirelessPopup.dismiss();
			}});
		headerWirelessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The connection state is asked of RemoteMidi on every open rather than kept here,
				// so the panel and icon follow its current answer.
				if (remoteMidi.isConnected())
				{
					headerWirelessConnectedView.setVisibility(View.VISIBLE);
					headerWirelessDisconnectedView.setVisibility(View.GONE);
					headerWirelessButton.setImageResource(R.drawable.wireless_midi_on);
				}
				else
				{
					headerWirelessConnectedView.setVisibility(View.GONE);
					headerWirelessDisconnectedView.setVisibility(View.VISIBLE);
					headerWirelessButton.setImageResource(R.drawable.wireless_midi_off);
				}
				headerWirelessPopup.show();
			}});
	}
}
