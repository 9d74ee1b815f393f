/*
 * Builds a remote-control screen whose buttons each play a SignalTrack fetched from
 * SignalTrackFactory by slot number 1 to 7. A button, or a whole row, is hidden when its track is
 * absent. Shutter and second-shutter or focus presses reach executeActionButton1 and 2. For
 * control type 0 these post a one-shot play on the handler; for other types they hold a long play
 * from press to release, and both buttons share isPlaying and trackToPlay. Zoom and focus buttons
 * play once on click, or repeat on the handler after a long press until the finger lifts. Menu
 * items start light, audio or motion triggers, and onTrigger fires the shutter track.
 */
package de.obdador;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import de.obdador.plus.R;

public class Remote extends AbstractFrame {
	public static final String TAG = "Remote";
	
	private Button mShotButton;
	private Button mShot2Button;
	private Button mFocusButton;
	private Button mWideButton;
	private Button mTeleButton;
	private Button mPlusButton;
	private Button mMinusButton;
	private Button mVideoButton;

	/**
	 * A Handler created without a Looper binds to the thread that constructs the activity, so both
	 * runnables below run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * This is the gap in milliseconds that playRepeat waits after each play before the next one,
	 * so at 10 the track is resent at most 100 times a second.
	 */
	private long mSpeed = 10;
	private SignalTrack trackToRepeat = null;
	private final Runnable playRepeat = new Runnable() {
		@Override
		public void run() {
			// The runnable reposts itself as long as trackToRepeat is set; clearing the field on a
			// touch UP or CANCEL stops the loop at its next run.
			if (trackToRepeat != null) {
				trackToRepeat.play();
				handler.postDelayed(this, mSpeed);
			}
		}
	};
	
	private SignalTrack trackToPlay = null;
	private boolean isPlaying = false;
	private final Runnable play = new Runnable() {
		@Override
		public void run() {
			if (trackToPlay != null) {
				trackToPlay.play();
				try {
					// isPlaying is cleared only after the play and a 100 ms pause, so a press
					// handled before this runnable finishes still finds isPlaying true and is
					// dropped.
					Thread.sleep(100);
				} catch (InterruptedException e) {}
				isPlaying = false;
			}
		}
	};
	
	private SignalTrack trackS;
	private SignalTrack track2SF;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.remote, R.layout.remote_astro, true);
		
		trackS = SignalTrackFactory.getSignalTrack(this.context, 1, this.swapChannels);
		mShotButton = (Button) findViewById(R.id.btn_shutter);
		mShotButton.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only DOWN and UP or CANCEL are forwarded, so moves within the button send
				// nothing.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onInternalButton1(ButtonEvent.BUTTON_DOWN);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					onInternalButton1(ButtonEvent.BUTTON_UP);
				}
				// false -> the view handles the event as well
				return false;
			}
		});
		
		SignalTrack tmpTrack = SignalTrackFactory.getSignalTrack(this.context, 2, this.swapChannels);
		// When Bluetooth is in use and the control type is non-zero, the second track is dropped,
		// which hides both the second shutter and the focus button below.
		if (this.useBluetooth && tmpTrack != null && this.controlTypePref != 0) {
			tmpTrack = null;
		}
		track2SF = tmpTrack;
		mShot2Button = (Button) findViewById(R.id.btn_shutter2);
		mFocusButton = (Button) findViewById(R.id.btn_focus);
		if (track2SF == null) {
			// hide button
			mShot2Button.setVisibility(View.GONE);
			mFocusButton.setVisibility(View.GONE);
		} else {
			View.OnTouchListener onTouchListener = new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						onInternalButton2(ButtonEvent.BUTTON_DOWN);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
						onInternalButton2(ButtonEvent.BUTTON_UP);
					}
					// false -> the view handles the event as well
					return false;
				}
			};
			// One listener drives a single button: control type 0 shows the second shutter, and
			// any other type shows the focus button instead.
			if (this.controlTypePref == 0) {
				mFocusButton.setVisibility(View.GONE);
				mShot2Button.setOnTouchListener(onTouchListener);
			} else {
				mShot2Button.setVisibility(View.GONE);
				mFocusButton.setOnTouchListener(onTouchListener);
			}
		}
		
		final SignalTrack trackW = SignalTrackFactory.getSignalTrack(this.context, 3, this.swapChannels);
		mWideButton = (Button) findViewById(R.id.btn_wide);
		if (trackW == null) {
			mWideButton.setVisibility(View.GONE);
		} else {
			mWideButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackW.play();
				}
			});
			mWideButton.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Lifting or cancelling the touch ends any repetition started by the long
					// click; returning false keeps the normal click and long-click handling
					// working.
					cancelRepetitionIfRequired(event);
					return false;
				}
			});
			mWideButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Setting trackToRepeat before posting keeps playRepeat looping; returning
					// true stops Android from also delivering a click on release, so no extra
					// single play follows.
					trackToRepeat = trackW;
					handler.post(playRepeat);
					return true;
				}
			});
		}
		
		final SignalTrack trackT = SignalTrackFactory.getSignalTrack(this.context, 4, this.swapChannels);
		mTeleButton = (Button) findViewById(R.id.btn_tele);
		if (trackT == null) {
			mTeleButton.setVisibility(View.GONE);
		} else {
			mTeleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackT.play();
				}
			});
			mTeleButton.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					cancelRepetitionIfRequired(event);
					return false;
				}
			});
			mTeleButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// This follows the same repeat pattern as the wide button, with the tele
					// track.
					trackToRepeat = trackT;
					handler.post(playRepeat);
					return true;
				}
			});
		}

		// The zoom row is hidden only when both of its tracks are missing; with one present, only
		// the other button is hidden.
		if (trackW == null && trackT == null) {
			RelativeLayout zoomLine = (RelativeLayout) findViewById(R.id.line_zoom);
			zoomLine.setVisibility(View.GONE);
		}
		
		final SignalTrack trackP = SignalTrackFactory.getSignalTrack(this.context, 5, this.swapChannels);
		mPlusButton = (Button) findViewById(R.id.btn_plus);
		if (trackP == null) {
			mPlusButton.setVisibility(View.GONE);
		} else {
			mPlusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackP.play();
				}
			});
			mPlusButton.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					cancelRepetitionIfRequired(event);
					return false;
				}
			});
			mPlusButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					trackToRepeat = trackP;
					handler.post(playRepeat);
					return true;
				}
			});
		}
		
		final SignalTrack trackM = SignalTrackFactory.getSignalTrack(this.context, 6, this.swapChannels);
		mMinusButton = (Button) findViewById(R.id.btn_minus);
		if (trackM == null) {
			mMinusButton.setVisibility(View.GONE);
		} else {
			mMinusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackM.play();
				}
			});
			mMinusButton.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					cancelRepetitionIfRequired(event);
					return false;
				}
			});
			mMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					trackToRepeat = trackM;
					handler.post(playRepeat);
					return true;
				}
			});
		}

		// The focus row follows the same rule for the plus and minus pair.
		if (trackP == null && trackM == null) {
			RelativeLayout focusLine = (RelativeLayout) findViewById(R.id.line_focus);
			focusLine.setVisibility(View.GONE);
		}

		final SignalTrack trackV = SignalTrackFactory.getSignalTrack(this.context, 7, this.swapChannels);
		mVideoButton = (Button) findViewById(R.id.btn_video);
		// The video row needs both a track and the VideoButton feature; if either is missing, the
		// whole row is hidden.
		if (trackV == null || !AppInfo.hasFeature(AppInfo.Feature.VideoButton)) {
			RelativeLayout videoLine = (RelativeLayout) findViewById(R.id.line_video);
			videoLine.setVisibility(View.GONE);
		} else {
			mVideoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trackV.play();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.remote_options, menu);
		// Only the motion item depends on a feature flag; the light and audio items always stay
		// visible.
		if (!AppInfo.hasFeature(AppInfo.Feature.MotionTrigger)) {
			menu.findItem(R.id.remote_option_motion).setVisible(false);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Menu choices start a trigger only when this.trigger is null; otherwise the choice is
		// ignored but still reported as handled by returning true.
		if (this.trigger == null) {
			switch (item.getItemId()) {
			case R.id.remote_option_light:
				this.lightTrigger.start();
				break;
			case R.id.remote_option_audio:
				this.audioTrigger.start();
				break;
			case R.id.remote_option_motion:
				this.motionTrigger.start(getMainView());
				break;
			default:
				break;
			}
		}
		return true;
	}

	@Override
	public void onTrigger() {
		if (trackS != null) {
			// Sends the shutter track with a target duration of zero, passing the correction and
			// head timings held by the base class, then calls done(false); without a shutter track
			// nothing happens.
			trackS.playTimed(0, this.corrMillis, this.headMillis);
			done(false);
		}
	}
	
	@Override
	protected boolean checkExposure(float seconds) {
		// Remote does not use the exposure value, every exposure is valid.
		return true;
	}
	
	@Override
	protected void setExposure(float seconds) {
		// Remote does not support exposure settings.
	}
	
	@Override
	protected void setInternalButtonsEnabled(boolean enabled) {
		// All eight buttons are set, including ones hidden in onCreate, so every button field must
		// have been found before this runs.
		mShotButton.setEnabled(enabled);
		mShot2Button.setEnabled(enabled);
		mFocusButton.setEnabled(enabled);
		mWideButton.setEnabled(enabled);
		mTeleButton.setEnabled(enabled);
		mPlusButton.setEnabled(enabled);
		mMinusButton.setEnabled(enabled);
		mVideoButton.setEnabled(enabled);
	}

	@Override
	protected void executeActionButton1(ButtonEvent event) {
		// For control type 0, a press posts one play of trackS and the release is ignored; for
		// other types, a press starts a long play that runs until the matching release.
		if (this.controlTypePref == 0) {
			if (event == ButtonEvent.BUTTON_DOWN) {
				// isPlaying is shared with button 2, so a press is dropped while the other
				// button's signal is still active.
				if (trackS != null && !isPlaying) {
					isPlaying = true;
					trackToPlay = trackS;
					handler.post(play);
				}
			}
		} else {
			if (event == ButtonEvent.BUTTON_DOWN) {
				if (trackS != null && !isPlaying) {
					isPlaying = true;
					trackToPlay = trackS;
					((CableWavSignalTrack) trackToPlay).startLongPlay();
				}
			} else if (event == ButtonEvent.BUTTON_UP) {
				// On release the held signal is stopped; trackToPlay is cleared so a second
				// release does nothing, and a signal held by the other button plays on.
				if (trackToPlay != null && trackToPlay == trackS) {
					((CableWavSignalTrack) trackToPlay).stopLongplay();
					trackToPlay = null;
					isPlaying = false;
				}
			}
		}
	}
	
	@Override
	protected void executeActionButton2(ButtonEvent event) {
		// Without track2SF both of this button's views were hidden in onCreate, so events are
		// ignored here.
		if (track2SF != null) {
			if (this.controlTypePref == 0) {
				if (event == ButtonEvent.BUTTON_DOWN) {
					if (!isPlaying) {
						isPlaying = true;
						trackToPlay = track2SF;
						handler.post(play);
					}
				}
			} else {
				if (event == ButtonEvent.BUTTON_DOWN) {
					if (!isPlaying) {
						isPlaying = true;
						trackToPlay = track2SF;
						((CableWavSignalTrack) trackToPlay).startLongPlay();
					}
				} else if (event == ButtonEvent.BUTTON_UP) {
					// Only the signal this button started is released, so a long play begun by
					// button 1 keeps running.
					if (trackToPlay != null && trackToPlay == track2SF) {
						((CableWavSignalTrack) trackToPlay).stopLongplay();
						trackToPlay = null;
						isPlaying = false;
					}
				}
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void cancelRepetitionIfRequired(final MotionEvent event) {
		// Only UP and CANCEL end repetition; DOWN and MOVE leave trackToRepeat as it is.
		if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
			trackToRepeat = null;
		}
	}
}
