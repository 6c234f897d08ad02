/*
 * Runs the header's recording workflow around a MidiRecorder. The record button starts recording
 * with the picked instrument and swaps the standard header for a recording header whose piano roll
 * shows the track. A timer then ticks every 100 ms, posting the elapsed time and the roll window
 * to the handler. Stopping, either by the stop button or by trySaveThenRun, restores the standard
 * header and asks for a name. The recording is then saved as a .mid file under the external
 * storage recordings folder, and an optional Runnable runs after saving or declining.
 */
package zenrebex.musical.pro.header;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import zenrebex.musical.pro.R;
import zenrebex.musical.pro.audio.MidiRecorder;
import zenrebex.musical.pro.views.PianoRollView;

public class HeaderRecord 
{	
	// Handler
	Handler mHandler = new Handler();
	
	// Common
	Context context;
	
	// Sizing
	float density;
	
	// Recording
	MidiRecorder midiRecorder;
	HeaderInstrument headerInstrument;
	ImageButton headerRecordButton;
	/**
	 * One timer serves every recording. Each start adds a task that cancels itself once the
	 * recorder stops.
	 */
	Timer recordingTimer;
	View recordHeader;
	View standardHeader;
	TextView headerRecordTime;
	PianoRollView pianoRoll;	
	ImageButton headerStopRecordButton;
	
	
	public HeaderRecord(Context aContext, ImageButton aHeaderRecordButton, View aRecordHeader, View aStandardHeader, MidiRecorder aMidiRecorder, HeaderInstrument aHeaderInstrument, int channels)
	{
		//Initialize
		context = aContext;
		midiRecorder = aMidiRecorder;
		headerInstrument = aHeaderInstrument;
		headerRecordButton = aHeaderRecordButton;
		recordingTimer = new Timer();
		recordHeader = aRecordHeader;
		standardHeader = aStandardHeader;
		density = context.getResources().getDisplayMetrics().density;
		
		headerRecordTime = (TextView)recordHeader.findViewById(R.id.recording_header_time);
		pianoRoll = (PianoRollView)recordHeader.findViewById(R.id.recording_piano_roll);
		// The roll shows a 15-second window, in milliseconds, ending at the current recording
		// time.
		pianoRoll.setRange(-15000,0);
		pianoRoll.setChannels(channels);
		
		headerStopRecordButton = (ImageButton)recordHeader.findViewById(R.id.recording_stop_button);
		headerStopRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				midiRecorder.stop();
				standardHeader.setVisibility(View.VISIBLE);
				recordHeader.setVisibility(View.GONE);
				
				// Name and save
				nameAndSave();
			}
		});
		
		headerRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				int inst = headerInstrument.getCurrentInstrument();
				// Children of the instrument list's first group give negative numbers, which are
				// clamped to 0 before recording starts.
				if (inst < 0) inst = 0;
				midiRecorder.start(inst,channels);
				
				// Begin animating
				pianoRoll.setMidiTrack(midiRecorder.getTrack());
			
				// Toggle the headers
				standardHeader.setVisibility(View.GONE);
				recordHeader.setVisibility(View.VISIBLE);
				
				recordingTimer.scheduleAtFixedRate(
						new TimerTask() {
							@Override
							public void run() {
								// This runs on the timer thread, so the view updates are posted
								// rather than made here.
								if (!midiRecorder.isRecording()) cancel();
								else mHandler.post(new Runnable() {
									// Set the recording display to current recording length
									@Override
									public void run() {
										long millis = midiRecorder.getLength();
										long secs = millis/1000;
										long mins = secs/60;
										long hours = mins/60;
										long tenths = millis % 1000 / 100;
										secs %= 60;
										String secstr = ""+secs;
										if (secs<10) secstr = "0"+secstr;
										mins %= 60;
										String minstr = ""+mins;
										if (mins<10) minstr = "0"+minstr;
										
										// For 3,725,400 ms this gives hours 1, minutes 2, seconds
										// 5 and tenths 4, shown as 1:02:05.4. Hours are not padded
										// or wrapped.
										headerRecordTime.setText(hours + ":" + minstr + ":" + secstr + "." + tenths);
										
										// Update piano roll
										pianoRoll.setRange(millis - 15000, millis);
										pianoRoll.invalidate();
									}
								});
							}
						}, 0, 100
						);
			}
		});
	}
	
	/**
	 * If recording is active, this stops it and passes r to the naming dialog, which runs r after
	 * the user saves or declines. Otherwise r runs at once.
	 */
	public void trySaveThenRun(Runnable r)
	{
		// If there is something ready to save
		if (midiRecorder.isRecording())
		{
			// Stop recording and prompt to save
			midiRecorder.stop();
			standardHeader.setVisibility(View.VISIBLE);
			recordHeader.setVisibility(View.GONE);
			nameAndSave(r);
		}
		else if (r != null) r.run();
	}
	
	private void nameAndSave()
	{
		nameAndSave(null);
	}
	
	private void nameAndSave(final Runnable r)
	{
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Save Recording");
		alert.setMessage("Enter a name for your recording");

		// Wrap the input in a padded layout
		final EditText input = new EditText(context); 
		input.setSingleLine(true);
		final FrameLayout fl = new FrameLayout(context);
		// Adds ten density-independent pixels of padding on each side, converted with the screen
		// density.
		fl.setPadding((int)(10*density), 0, (int)(10*density), 0);
		fl.addView(input);
		alert.setView(fl);
		// The dialog cannot be cancelled, so it closes only through Save or Don't Save, and a back
		// press cannot skip r.
		alert.setCancelable(false);
		alert.setPositiveButton("Save",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						Editable value = input.getText();
						// Make sure directory exists
						new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/musical/Recordings/").mkdirs();
						
						// Create file
						File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/musical/Recordings/" + value.toString() +".mid");
						// An existing file is never overwritten. The error dialog's Try Again
						// reopens this dialog with the same r, so r still runs once the user saves
						// or declines.
						if (f.exists()) {
							AlertDialog.Builder b = new AlertDialog.Builder(context);
							b.setTitle("Error!")
									.setMessage("A file with that name already exists!")
									.setCancelable(false).setPositiveButton("Try Again", 
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													nameAndSave(r);
												}
											});
							AlertDialog alert = b.create();
							alert.show();
						}
						else {
							midiRecorder.saveToFile(f);
							// Run r if it exists
							if (r != null) r.run();
						}
					}
				}).setNegativeButton("Don't Save", 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Run r if it exists
								if (r != null) r.run();
							}
		});
		alert.show();
	}
}
