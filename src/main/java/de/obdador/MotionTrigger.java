/*
 * Watches the camera preview for motion and reports it to the activity that created it. init
 * builds an overlay with zoom, threshold and area sliders and opens the camera, and the surface
 * callback then sets up and starts the preview. After the first ten frames, each preview frame
 * starts a DetectionThread that compares it with the previously processed frame and posts the
 * result back through the shared Handler. In the prepare state a result only shows or hides a
 * message; after Start the state turns to waiting, and a triggering frame calls the listener, at
 * once or after the delay. deactivate removes the overlay, drops pending posts and releases the
 * camera. Most state is static, so every instance shares it.
 */
package de.obdador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.obdador.plus.R;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NewApi")
public class MotionTrigger implements Trigger {

	/**
	 * Keys in the default shared preferences; zoom, threshold and area store the raw slider
	 * positions from 0 to 100, not the derived values.
	 */
	public static final String PREF_KEY_MOTION_TRIGGER_AREA = "PREF_KEY_MOTION_TRIGGER_AREA";
	public static final String PREF_KEY_MOTION_TRIGGER_ZOOM = "PREF_KEY_MOTION_TRIGGER_ZOOM";
	public static final String PREF_KEY_MOTION_TRIGGER_THRESHOLD = "PREF_KEY_MOTION_TRIGGER_THRESHOLD";
	public static final String PREF_KEY_MOTION_TRIGGER_ONCE = "PREF_KEY_MOTION_TRIGGER_ONCE";
	public static final String PREF_KEY_MOTION_TRIGGER_DELAY = "PREF_KEY_MOTION_TRIGGER_DELAY";

	/**
	 * Created at the end of init on the calling thread; detection results and delayed triggers are
	 * posted through it back to that thread.
	 */
	private static Handler handler;

	private TriggerListener listener;
	private static SurfaceView preview = null;
	private static SurfaceHolder previewHolder = null;
	private static Camera camera = null;
	/**
	 * In the prepare state a detection only toggles the message; in the wait state it fires the
	 * trigger. Both are false once the camera is released.
	 */
	private static boolean inPrepareState = false;
	private static boolean inWaitState = false;
	/**
	 * Last processed frame, cleared in init so a new session never compares against a frame from
	 * an earlier one.
	 */
	private static byte[] previousData = null;
	private static int initCounter = 0;
	/**
	 * Lets only one DetectionThread compare at a time; a thread that finds it taken exits at once,
	 * so that frame is dropped.
	 */
	private static volatile AtomicBoolean processing = new AtomicBoolean(false);
	private static boolean zoomSupported = false;

	private Activity parent;
	private ViewGroup mainView;

	private TextView triggeredMsg;

	private View prepareView;
	private View waitView;
	private LinearLayout triggerView;
	private LinearLayout zoomSliderView;

	/**
	 * The slider positions are kept next to the derived values, because the positions are what
	 * gets saved.
	 */
	private static int threshold, thresholdPref;

	private static int area, areaPref;

	private static int zoom;

	private SharedPreferences prefs;

	/**
	 * Milliseconds, read from the text field when Start is tapped; init does not reset it, so
	 * restart keeps the last parsed value.
	 */
	private int delayValue;
	private boolean triggerOnce;
	private boolean hasDelay = false;

	/**
	 * The listener must also be the Activity, as it is cast to one; any other listener throws
	 * ClassCastException here.
	 */
	public MotionTrigger(TriggerListener listener, boolean withDelay) {
		this.listener = listener;
		parent = (Activity) listener;
		this.hasDelay = withDelay;
		prefs = PreferenceManager.getDefaultSharedPreferences(parent);
	}

	/**
	 * The parameter shadows the activity field; the given group must contain R.id.main_panel,
	 * which stays hidden while the overlay is shown.
	 */
	public void start(ViewGroup parent) {

		mainView = parent;
		init(false);
	}

	@Override
	public void restart() {

		init(true);
	}

	/**
	 * Without a camera feature only a toast is shown; the trigger is not registered and the
	 * handler is not created.
	 */
	public void init(boolean switchToWaitState) {

		PackageManager pm = parent.getPackageManager();
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Toast.makeText(parent, parent.getString(R.string.motion_trigger_no_camera), Toast.LENGTH_LONG).show();
		} else {

			listener.setTrigger(this);

			parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			previousData = null;
			initCounter = 0;

			// Get metrics
			Rect rectangle = new Rect();
			Window window = parent.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			int statusBarHeight = rectangle.top;
			DisplayMetrics metrics = new DisplayMetrics();
			parent.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenHeight = metrics.heightPixels;
			int screenWidth = metrics.widthPixels;

			// The preview takes 68% of the height below the status bar, rounded down to a multiple
			// of 3 so the width is exactly 4:3. For a 1080-pixel height and a 60-pixel status bar:
			// 0.68 × 1020 = 693, h = 231, giving 924 × 693.
			int availableHeight = (int) (0.68f * (screenHeight - statusBarHeight));
			int h = (availableHeight / 3);
			int previewHeight = h * 3;
			int previewWidth = h * 4;

			// Construct layouts

			triggerView = (LinearLayout) parent.getLayoutInflater().inflate(R.layout.motion_trigger_prepare, null);
			LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			triggerView.setLayoutParams(dlp);
			triggerView.setBackgroundColor(Color.TRANSPARENT);

			prepareView = triggerView.findViewById(R.id.motion_trigger_prepare_view);

			waitView = triggerView.findViewById(R.id.motion_trigger_wait_view);

			preview = (SurfaceView) triggerView.findViewById(R.id.motion_trigger_preview);

			RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
			preview.setLayoutParams(plp);
			previewHolder = preview.getHolder();
			previewHolder.addCallback(surfaceCallback);
			@SuppressWarnings("deprecation")
			int h_type = SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS;
			// Push buffers are needed for camera preview surfaces on old Android versions; newer
			// ones set the type themselves.
			previewHolder.setType(h_type);

			zoom = prefs.getInt(PREF_KEY_MOTION_TRIGGER_ZOOM, 0);

			zoomSliderView = (LinearLayout) triggerView.findViewById(R.id.motion_trigger_zoom);

			SeekBar sbZoom = (SeekBar) zoomSliderView.findViewById(R.id.sb_motionTriggerZoom);
			sbZoom.setMax(100);
			sbZoom.setProgress(zoom);
			sbZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					zoom = progress;
					if (camera != null) {

						Camera.Parameters params = camera.getParameters();
						// The 0–100 slider is scaled to the camera's zoom range, e.g. max zoom 30
						// at progress 50 gives step 15; the empty autoFocus callback only
						// refocuses after the change.
						params.setZoom((params.getMaxZoom() * progress) / 100);
						camera.setParameters(params);
						camera.autoFocus(new AutoFocusCallback() {

							@Override
							public void onAutoFocus(boolean success, Camera camera) {

							}
						});
					}
				}
			});

			thresholdPref = prefs.getInt(PREF_KEY_MOTION_TRIGGER_THRESHOLD, 32);
			// The squared mapping gives fine control at low values: 32 becomes 32 × 255 × 32 /
			// 10000 = 26 on the 0–255 brightness scale, and 100 becomes 255.
			threshold = (thresholdPref * 255 * thresholdPref) / 10000;
			SeekBar sbThreshold = (SeekBar) triggerView.findViewById(R.id.sb_motionTriggerThreshold);
			sbThreshold.setMax(100);
			sbThreshold.setProgress(thresholdPref);
			sbThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					thresholdPref = progress;
					threshold = (thresholdPref * 255 * thresholdPref) / 10000;
				}
			});

			areaPref = prefs.getInt(PREF_KEY_MOTION_TRIGGER_AREA, 32);
			// Same squared mapping onto a percentage of pixels: 32 becomes 10%, 100 becomes 100%.
			area = (areaPref * 100 * areaPref) / 10000;
			SeekBar sbArea = (SeekBar) triggerView.findViewById(R.id.sb_motionTriggerArea);
			sbArea.setMax(100);
			sbArea.setProgress(areaPref);
			sbArea.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					areaPref = progress;
					area = (areaPref * 100 * areaPref) / 10000;
				}
			});

			final EditText delay = (EditText) triggerView.findViewById(R.id.et_motionTriggerDelay);
			if (hasDelay) {
				delay.setText(String.valueOf(prefs.getInt(PREF_KEY_MOTION_TRIGGER_DELAY, 0)));
			} else {
				TableRow delayRow = (TableRow) triggerView.findViewById(R.id.motion_trigger_delay_row);
				delayRow.setVisibility(View.GONE);
				View delaySpacing = triggerView.findViewById(R.id.motion_trigger_delay_spacing);
				delaySpacing.setVisibility(View.GONE);
			}

			final RadioButton btnOnce = (RadioButton) triggerView.findViewById(R.id.rbtn_motionTriggerOnce);
			RadioButton btnRepeat = (RadioButton) triggerView.findViewById(R.id.rbtn_motionTriggerRepeated);

			triggerOnce = prefs.getBoolean(PREF_KEY_MOTION_TRIGGER_ONCE, true);
			if (triggerOnce) {
				btnOnce.setChecked(true);
			} else {
				btnRepeat.setChecked(true);
			}

			Button btnStart = (Button) triggerView.findViewById(R.id.btn_motionTriggerStart);
			btnStart.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Start only acts in the prepare state, so taps after the switch do nothing.
					if (inPrepareState) {

						if (hasDelay) {
							// The value is passed to postDelayed, so it is in milliseconds.
							delayValue = Trigger.parseNonNegative(delay.getText().toString());
						}

						// The once button decides triggerOnce, and the listener later gets its
						// inverse as the repeat flag.
						triggerOnce = btnOnce.isChecked();

						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt(PREF_KEY_MOTION_TRIGGER_ZOOM, zoom);
						editor.putInt(PREF_KEY_MOTION_TRIGGER_THRESHOLD, thresholdPref);
						editor.putInt(PREF_KEY_MOTION_TRIGGER_AREA, areaPref);
						// Without a delay row the stored delay is kept for the screens that have one.
						if (hasDelay)
							editor.putInt(PREF_KEY_MOTION_TRIGGER_DELAY, delayValue);
						editor.putBoolean(PREF_KEY_MOTION_TRIGGER_ONCE, triggerOnce);
						// commit writes synchronously, so the settings are stored before the wait
						// state begins.
						editor.commit();

						zoomSliderView.setVisibility(View.INVISIBLE);

						prepareView.setVisibility(View.GONE);
						waitView.setVisibility(View.VISIBLE);

						inPrepareState = false;
						inWaitState = true;
					}
				}
			});

			Button btnCancel1 = (Button) triggerView.findViewById(R.id.btn_motionTriggerCancel_1);
			btnCancel1.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// The listener's trigger is cleared before teardown.
					listener.setTrigger(null);
					deactivate(true);
				}
			});

			Button btnCancel2 = (Button) triggerView.findViewById(R.id.btn_motionTriggerCancel_2);
			btnCancel2.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					listener.setTrigger(null);
					deactivate(true);
				}
			});

			// Add to main view
			triggeredMsg = (TextView) triggerView.findViewById(R.id.motion_trigger_triggered);
			// restart enters the wait state directly, with the same view changes the Start button
			// makes.
			if (switchToWaitState) {

				inPrepareState = false;
				inWaitState = true;
				zoomSliderView.setVisibility(View.INVISIBLE);
				prepareView.setVisibility(View.GONE);
				waitView.setVisibility(View.VISIBLE);
			} else {

				inPrepareState = true;
				inWaitState = false;
			}

			mainView.findViewById(R.id.main_panel).setVisibility(View.INVISIBLE);
			mainView.addView(triggerView);

			try {
				// Camera.open returns null on a device without a back-facing camera; the surface
				// callbacks then skip setup, as they check for null.
				camera = Camera.open();
			} catch (Exception e) {
				triggeredMsg.setVisibility(View.INVISIBLE);
				showCameraError();
			}

			// Made after the overlay is added; the detection threads use it only once preview
			// frames arrive.
			handler = new Handler();
		}
	}

	private void showCameraError() {
		new AlertDialog.Builder(parent).setTitle(parent.getString(R.string.motion_trigger_camera_error_title)).setMessage(parent.getString(R.string.motion_trigger_camera_error_msg))
		        .setPositiveButton(parent.getString(R.string.dialog_ok), null).create().show();
	}

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		// Preview display and frame callback are attached here, while parameters and the start of
		// the preview wait for surfaceChanged.
		public void surfaceCreated(SurfaceHolder holder) {

			try {
				// A null camera after a failed open was already reported there; any other failure
				// shows the camera error, as the preview then never starts.
				camera.setPreviewDisplay(previewHolder);
				camera.setPreviewCallback(previewCallback);
			} catch (Throwable t) {
				if (camera != null)
					showCameraError();
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			if (camera != null) {

				Camera.Parameters parameters = camera.getParameters();

				// The zoom slider is shown only when the camera supports zoom.
				zoomSupported = parameters.isZoomSupported();
				zoomSliderView.setVisibility(zoomSupported ? View.VISIBLE : View.INVISIBLE);
				// The saved slider value, scaled as the slider does.
				if (zoomSupported) {
					parameters.setZoom((parameters.getMaxZoom() * zoom) / 100);
				}

				// Asks for the largest size within 320 × 240, keeping the per-frame comparison
				// small; if none fits, the camera's current size stays.
				Camera.Size size = getBestPreviewSize(320, 240, parameters);

				if (size != null) {
					parameters.setPreviewSize(size.width, size.height);
				}

				if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}

				camera.setParameters(parameters);
				camera.startPreview();
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {

		}
	};

	private PreviewCallback previewCallback = new PreviewCallback() {

		public void onPreviewFrame(byte[] data, Camera cam) {

			if (data != null) {

				Camera.Parameters parameters = cam.getParameters();
				Camera.Size size = parameters.getPreviewSize();

				if (size != null) {

					// The first ten frames are skipped without storing any data, so the first
					// comparison comes no sooner than the twelfth frame: the eleventh only becomes
					// previousData.
					if (initCounter < 10) {
						triggeredMsg.setVisibility(View.INVISIBLE);
						initCounter++;
						return;
					}

					// A new thread per frame; the processing flag makes all but one of any
					// overlapping threads drop their frame.
					DetectionThread thread = new DetectionThread(data, size.width, size.height, new DetectionCallback() {

						@Override
						public void onTrigger(boolean triggered) {

							// Runs on the handler's thread, posted from DetectionThread.
							if (inPrepareState) {
								triggeredMsg.setVisibility(triggered ? View.VISIBLE : View.INVISIBLE);
							} else if (inWaitState && triggered) {
								if (hasDelay) {
									// The first triggering frame leaves the wait state, so one
									// movement seen in several frames fires once.
									inWaitState = false;
									// A pending delayed call is removed by deactivate through
									// removeCallbacksAndMessages.
									handler.postDelayed(new Runnable() {

										@Override
										public void run() {

											listener.onTrigger(MotionTrigger.this, !triggerOnce);
										}
									}, delayValue);
								} else {
									// Without a delay the wait state stays set, so each further
									// triggering frame calls the listener again until something
									// changes the state.
									listener.onTrigger(MotionTrigger.this, !triggerOnce);
								}
							}
						}
					});
					thread.start();
				}
			}
		}
	};

	@Override
	public void deactivate(boolean interrupted) {

		// Removing the overlay and showing main_panel undo what init did to the main view.
		mainView.removeView(triggerView);
		mainView.findViewById(R.id.main_panel).setVisibility(View.VISIBLE);

		// A shot still waiting out its delay belongs to this session and goes with it.
		handler.removeCallbacksAndMessages(null);
		releaseCamera();

		parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/** Clean up everything */
	private void releaseCamera() {

		if (camera != null) {

			camera.setPreviewCallback(null);
			// stopPreview is called only while a state is active; the states are then cleared so a
			// second call does nothing.
			if (inPrepareState || inWaitState) {
				camera.stopPreview();
			}
			inPrepareState = false;
			inWaitState = false;
			camera.release();
			camera = null;
		}
	}

	/**
	 * Picks the supported size of largest area that fits within both limits; on equal areas the
	 * first stays, and null comes back if none fits. With 640×480, 320×240 and 176×144 supported
	 * and limits 320×240, the result is 320×240.
	 */
	private static Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {

		Camera.Size result = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if ((size.width <= width) && (size.height <= height)) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea) result = size;
				}
			}
		}
		return result;
	}

	private static final class DetectionThread extends Thread {

		private byte[] data;
		private int width;
		private int height;
		private DetectionCallback callback;

		public DetectionThread(byte[] data, int width, int height, DetectionCallback callback) {

			this.data = data;
			this.width = width;
			this.height = height;
			this.callback = callback;
		}

		@Override
		public void run() {

			// Claims the flag or returns at once, dropping this frame.
			if (processing.compareAndSet(false, true)) {

				try {

					if (previousData != null) {
						int nDifferences = 0;
						// Only the first width × height bytes are compared; with the default NV21
						// preview format these are the luminance plane.
						int n = width * height;
						// The count that must be exceeded, e.g. 320 × 240 = 76800 pixels at area
						// 10 gives 7680.
						int max = (area * n) / 100;
						int offset = 0;
						for (int i = 0; i < height; i++) {
							for (int j = 0; j < width; j++) {
								// Convert to unsigned
								int pixel = data[offset] & 0xff;
								int prev = previousData[offset] & 0xff;
								int diff = Math.abs(pixel - prev);
								// Strictly greater, so at threshold 0 any change of brightness
								// counts.
								if (diff > threshold) {
									nDifferences++;
								}
								offset++;
							}
						}
						if (nDifferences > max) {
							if (callback != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {

										callback.onTrigger(true);
									}
								});
							}
						} else {
							if (callback != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {

										callback.onTrigger(false);
									}
								});
							}
						}
					}

					// Stored after comparing, so each frame is checked against the last processed
					// frame, not a fixed background.
					previousData = data;
				} catch (Exception e) {
					// ignore
				} finally {
					// Released in finally so one failing frame does not block all later ones.
					processing.set(false);
				}
			}
		}
	}

	/**
	 * Receives the result of one frame comparison on the handler's thread.
	 */
	private interface DetectionCallback {

		public void onTrigger(boolean triggered);
	}
}
