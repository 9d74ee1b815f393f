package de.obdador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import com.htc.circontrol.CIRControl;
import com.htc.htcircontrol.HtcIrData;
import com.lge.hardware.IRBlaster.IRBlaster;

import de.obdador.plus.R;

/** The rules under the signal paths: timed play, the factory's choice of track, built-in IR. */
@RunWith(RobolectricTestRunner.class)
public class SignalTrackTest {

	/**
	 * PENTAX intervals in milliseconds, on and off in turn, starting with on.
	 */
	static final double[] PENTAX = { 13, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	static final int MUSIC = AudioManager.STREAM_MUSIC;

	private final List<byte[]> pcm = new ArrayList<>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> pcm.add(data.clone());

	/** A phone's IR blaster: reports an emitter and records what it is asked to send. */
	@Implements(ConsumerIrManager.class)
	public static class IrBlaster {
		/**
		 * Written by whichever thread transmits and polled by nextSent, so it must allow
		 * concurrent use.
		 */
		static final List<int[]> sent = new CopyOnWriteArrayList<>();

		@Implementation
		protected void __constructor__(Context context) {
		}

		@Implementation
		protected boolean hasIrEmitter() {
			return true;
		}

		@Implementation
		protected void transmit(int carrierFrequency, int[] pattern) {
			// Only sends at the 38 kHz carrier are recorded.
			if (carrierFrequency == 38000)
				sent.add(pattern);
		}
	}

	@Before
	public void setUp() {
		SignalTrackFactory.CONTROL_TYPE = -1;
		// 200 ms one-shots give 8820 frames at 44.1 kHz, 17640 bytes in stereo.
		SignalTrackFactory.ONE_SHOT_MILLIS = 200;
		ShadowAudioTrack.addAudioDataListener(listener);
		IrBlaster.sent.clear();
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		// Static hardware state set by the tests is cleared so it cannot leak into the next test.
		ReflectionHelpers.setStaticField(VolumeManager.class, "currentApi", 0);
		HtcIrSignalTrack.CIR_CONTROL = null;
		LgIrSignalTrack.irBlaster = null;
		LgIrSignalTrack.irReady = false;
	}

	private static byte[] wav(int type, int frequency, double... intervals) {
		return new WavSignalTrack("", MUSIC, type, 44100, frequency, intervals).data;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static int[] concat(int[]... parts) {
		List<Integer> all = new ArrayList<>();
		for (int[] part : parts)
			for (int v : part)
				all.add(v);
		return all.stream().mapToInt(Integer::intValue).toArray();
	}

	private static int[] scaled(double factor, double[] millis) {
		int[] result = new int[millis.length];
		for (int i = 0; i < millis.length; i++)
			result[i] = (int) Math.round(millis[i] * factor);
		return result;
	}

	/**
	 * Waits up to 5 s for the count-th send; if it never arrives, get throws
	 * IndexOutOfBoundsException.
	 */
	private static int[] nextSent(int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (IrBlaster.sent.size() < count && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		return IrBlaster.sent.get(count - 1);
	}

	@Test
	public void playTimedBuildsOneShotHeadBulbAndRefusesTooShort() {
		// Cable one-shot: ONE_SHOT_MILLIS of the bulb signal, the focus head ahead of it when asked.
		CableWavSignalTrack bulb = new CableWavSignalTrack("", MUSIC, SignalTrack.TYPE_CABLE_A_LR, 44100, 1000, new double[] { 1000 });
		byte[] shot = wav(SignalTrack.TYPE_CABLE_A_LR, 1000, 200);
		assertEquals(2 * 8820, shot.length);
		// A third argument of 100 puts 100 ms of the right-channel focus signal ahead of the
		// one-shot.
		assertTrue(bulb.playTimed(0, 0, 0));
		assertTrue(bulb.playTimed(0, 0, 100));
		assertArrayEquals(shot, pcm.get(0));
		assertArrayEquals(concat(wav(SignalTrack.TYPE_CABLE_A_R, 1000, 100), shot), pcm.get(1));

		// IR bulb: signal, pause of millis plus correction, signal; nothing below the minimum.
		WavSignalTrack ir = new WavSignalTrack("", MUSIC, SignalTrack.TYPE_IR, 44100, 38000, PENTAX);
		pcm.clear();
		// A duration equal to the minimum is refused and writes nothing.
		assertFalse(ir.playTimed(ir.getMinDuration(), 0, 0));
		assertTrue(ir.playTimed(500, 20, 0));
		double[] bulbIntervals = new double[2 * PENTAX.length + 1];
		System.arraycopy(PENTAX, 0, bulbIntervals, 0, PENTAX.length);
		System.arraycopy(PENTAX, 0, bulbIntervals, PENTAX.length + 1, PENTAX.length);
		// Pause of 500 + 20 = 520 ms between the two copies of the code.
		bulbIntervals[PENTAX.length] = 520;
		assertEquals(1, pcm.size());
		assertArrayEquals(wav(SignalTrack.TYPE_IR, 38000, bulbIntervals), pcm.get(0));

		// Longer than MAX_MILLIS_TIMED: the signal now and again once the time has passed.
		pcm.clear();
		assertTrue(ir.playTimed(3000, 0, 0));
		assertTrue(ir.isPlaying());
		// Past 3000 ms the second copy has been written and the track has stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertFalse(ir.isPlaying());
		assertEquals(2, pcm.size());
		assertArrayEquals(ir.data, pcm.get(1));
	}

	@Test
	public void factoryChoosesByControlTypeCameraTriggerAndCable() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(SignalTrackFactory.createSignalTracks(app, MUSIC, 1, 0, 0, 250, 0));
		WavSignalTrack built = (WavSignalTrack) SignalTrackFactory.getTimerSignalTrack(app, 1, 3, 0, 1, 0, 1, false, true);
		assertEquals(500, built.frequency);
		assertTrue(SignalTrackFactory.createSignalTracks(app, MUSIC, 1, 0, 0, 250, 0));
		// Creating again with the same arguments keeps the same cached track.
		assertSame(built, SignalTrackFactory.getTimerSignalTrack(app, 1, 3, 0, 1, 0, 1, false, true));

		// {cable, trigger, twoWave, bulb} -> type: trigger 0 in bulb mode is the S pulse, swapped
		// by twoWave; everything else is the bulb signal.
		int[][] cases = { { 0, 0, 0, 1, 2 }, { 0, 0, 1, 1, 3 }, { 0, 1, 0, 1, 4 }, { 0, 2, 0, 1, 4 }, { 0, 0, 0, 0, 4 },
				{ 1, 0, 0, 1, 5 }, { 1, 0, 1, 1, 6 }, { 1, 2, 0, 1, 7 }, { 1, 0, 0, 0, 7 } };
		for (int[] c : cases)
			assertEquals(java.util.Arrays.toString(c), c[4], SignalTrackFactory.getTimerSignalTrack(app, 1, 3, 0, 1, c[0], c[1], c[2] == 1, c[3] == 1).getType());
		assertEquals(4, SignalTrackFactory.getMirrorLockupTrack(app, 1, 3, 0, 0, 0, false).getType());

		// IR: the camera and button pick the code; trigger 0 (mirror lock-up) has none.
		assertTrue(SignalTrackFactory.createSignalTracks(app, MUSIC, 0, 0, 0, 500, 0));
		assertArrayEquals(wav(SignalTrack.TYPE_IR, 38000, PENTAX), ((WavSignalTrack) SignalTrackFactory.getTimerSignalTrack(app, 0, 3, 0, 1, 0, 0, false, true)).data);
		assertArrayEquals(RemoteTest.CANON_2S, ((WavSignalTrack) SignalTrackFactory.getHDRSignalTrack(app, 0, 0, 0, 2, 0, 0, false)).data);
		assertNull(SignalTrackFactory.getTimerSignalTrack(app, 0, 3, 0, 2, 0, 0, false, true));
		assertNull(SignalTrackFactory.getMirrorLockupTrack(app, 0, 3, 0, 0, 0, false));
	}

	@Test
	@Config(shadows = IrBlaster.class)
	public void builtInIrSendsMicrosecondsOrCarrierCyclesByApiLevel() throws Exception {
		// From the start: the first run finds the blaster and the remote's shutter sends through it.
		Remote remote = Screens.open(Screens.start().get(), R.id.btn_remote, Remote.class);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			remote.findViewById(R.id.btn_shutter).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
			Screens.idle();
		}
		// Each send ends with a 10 ms entry: 10000 in microseconds.
		int[] code = concat(scaled(1000, PENTAX), new int[] { 10000 });
		assertArrayEquals(code, nextSent(1));
		// With a blaster present nothing goes to audio.
		assertTrue(pcm.isEmpty());

		// A bulb of 100 ms leaves a gap of 61 ms: above 32767 units it is split around a 1-unit pulse.
		int[] single = scaled(1000, PENTAX);
		assertTrue(new KitkatIrSignalTrack("", 38000, PENTAX).playTimed(100, 0, 0));
		// 61000 µs is above 32767, so it is sent as 30500 + 1 + 30500.
		assertArrayEquals(concat(single, new int[] { 30500, 1, 30500 }, single, new int[] { 10000 }), nextSent(2));

		// KitKat before MR3 counts carrier cycles (38 per ms at 38 kHz): the same gap stays whole.
		ReflectionHelpers.setStaticField(VolumeManager.class, "currentApi", 19);
		ShadowBuild.setVersionRelease("4.4.2");
		single = scaled(38, PENTAX);
		assertTrue(new KitkatIrSignalTrack("", 38000, PENTAX).playTimed(100, 0, 0));
		// 61 ms × 38 = 2318 cycles fits in one entry; the 10 ms trailer becomes 380.
		assertArrayEquals(concat(single, new int[] { 2318 }, single, new int[] { 380 }), nextSent(3));
		ShadowBuild.setVersionRelease("4.4.3");
		new KitkatIrSignalTrack("", 38000, PENTAX).play();
		// Release 4.4.3 goes back to microseconds, giving the same pattern as the first send.
		assertArrayEquals(code, nextSent(4));
	}

	@Test
	@Config(shadows = IrBlaster.class)
	public void builtInIrSplitsLongGapsAndStaysFreeAfterTooShortTimedPlay() throws Exception {
		// HTC and LG blasters that take every command; LG's are recorded with the KitKat ones.
		HtcIrSignalTrack.CIR_CONTROL = new CIRControl(null, null) {
			@Override
			public void transmitIRCmd(HtcIrData data, boolean dropPrevious) {
			}
		};
		LgIrSignalTrack.irBlaster = new IRBlaster() {
			@Override
			public void sendIRPattern(int frequency, int[] pattern) {
				IrBlaster.sent.add(pattern);
			}
		};
		LgIrSignalTrack.irReady = true;
		// Succeeds with the stubs above in place.
		assertTrue(KitkatIrSignalTrack.initialize(RuntimeEnvironment.getApplication()));

		// A bulb of 500 ms leaves a gap of 461 ms: 15 parts of 30733 us joined by 1 us pulses.
		int[] gap = new int[29];
		for (int i = 0; i < gap.length; i++)
			gap[i] = i % 2 == 0 ? 30733 : 1;
		int[] single = scaled(1000, PENTAX);
		int[] bulb = concat(single, gap, single, new int[] { 10000 });
		assertTrue(new LgIrSignalTrack("", 38000, PENTAX).playTimed(500, 0, 0));
		assertArrayEquals(bulb, nextSent(1));
		assertTrue(new KitkatIrSignalTrack("", 38000, PENTAX).playTimed(500, 0, 0));
		assertArrayEquals(bulb, nextSent(2));

		// A timed play not above the minimum is refused and leaves the track free for the next one.
		SignalTrack[] tracks = { new HtcIrSignalTrack("", 38000, PENTAX), new KitkatIrSignalTrack("", 38000, PENTAX),
				new SamsungIrSignalTrack("", 38000, PENTAX), new LgIrSignalTrack("", 38000, PENTAX) };
		for (SignalTrack track : tracks) {
			// After a refused timed play the track must not be busy, so the next play is accepted.
			assertFalse(track.playTimed(track.getMinDuration(), 0, 0));
			assertFalse(track.isPlaying());
			assertTrue(track.playTimed(0, 0, 0));
		}
	}
}
