/*
 * Test screen with two buttons, each of which plays the factory's test track for as long as it is
 * held. A press starts long playback only when nothing is playing. Only a release or cancel on the
 * same button stops it, so pressing the second button while the first is held has no effect. The
 * frame's button, exposure and trigger hooks do nothing here.
 */
package de.obdador;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import de.obdador.plus.R;

public class IrTest extends AbstractFrame{
	
	public static final String TAG = "Test";
	
	private SignalTrack trackTest;
	private SignalTrack trackToPlay = null;
	private boolean isPlaying = false;
	// The button that started the playback; only its release stops it.
	private View playingButton = null;
	
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);
		
		init(R.layout.test, R.layout.test, true);
		// May be null, and then both buttons do nothing.
		this.trackTest = SignalTrackFactory.getTestTrack(context);
		
		Button btToTest1 = (Button)findViewById(R.id.btn_doTest1);
		btToTest1.setOnTouchListener( new Button.OnTouchListener(){
			@Override
			public boolean onTouch( View view, MotionEvent event ){
				if( event.getAction() == MotionEvent.ACTION_DOWN ){
					// isPlaying keeps a press on either button from restarting playback that is
					// already running.
					if( trackTest != null && !isPlaying ){
						isPlaying = true;
						trackToPlay = trackTest;
						playingButton = view;
						((CableWavSignalTrack)trackToPlay).startLongPlay();
					}
				}
				else if( event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP ){
					if( trackToPlay != null && playingButton == view ){
						((CableWavSignalTrack)trackToPlay).stopLongplay();
						trackToPlay = null;
						isPlaying = false;
					}
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		});
		
		Button btToTest2 = (Button)findViewById(R.id.btn_doTest2);
		btToTest2.setOnTouchListener( new Button.OnTouchListener(){
			@Override
			public boolean onTouch( View view, MotionEvent event ){
				if( event.getAction() == MotionEvent.ACTION_DOWN ){
					if( trackTest != null && !isPlaying ){
						isPlaying = true;
						trackToPlay = trackTest;
						playingButton = view;
						((CableWavSignalTrack)trackToPlay).startLongPlay();
					}
				}
				else if( event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP ){
					if( trackToPlay != null && playingButton == view ){
						((CableWavSignalTrack)trackToPlay).stopLongplay();
						trackToPlay = null;
						isPlaying = false;
					}
				}
				return false;
			}
		});
	}

	@Override
	protected void setInternalButtonsEnabled( boolean enable ){
		return;
	}
	
	@Override
	protected void executeActionButton1( ButtonEvent bEvent ){
		
	}
	
	@Override
	protected void executeActionButton2( ButtonEvent bEvent ){
		
	}
	
	/**
	 * Accepts every exposure value.
	 */
	@Override
	protected boolean checkExposure( float input ){
		return true;
	}
	
	@Override
	protected void setExposure( float exp ){
		return;
	}
	
	@Override
	public void onTrigger(){
	}
}
