package de.obdador;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lge.hardware.IRBlaster.IRBlaster;
import com.lge.hardware.IRBlaster.IRBlasterCallback;

/**
 * SignalTrack implementation for the LG hardware IR blaster.
 */

@SuppressLint("NewApi")
public class LgIrSignalTrack implements SignalTrack {

    /**
     * Silence appended after every pattern; it counts towards duration, so the track reports 10 ms
     * more than the sum of its entries.
     */
    protected static final double PADDING_MILLIS = 10;

    /**
     * Shared by all tracks; set only by initialize() and read by sendSignal() once irReady is
     * true.
     */
    protected static IRBlaster irBlaster = null;
    protected static boolean irReady = false;
    protected static IRBlasterCallback irBlasterReadyCallback = new IRBlasterCallback() {
        @Override
        public void learnIRCompleted(int success) {
        }

        @Override
        public void newDeviceId(int id) {
        }

        @Override
        public void IRBlasterReady() {
            // Until this callback fires, sendSignal() drops patterns without sending anything.
            irReady = true;
        }
    };

    protected volatile SendThread sendThread = null;
    protected volatile PlayThread playThread = null;

    protected int type = TYPE_IR;

    protected String title;
    protected int frequency;
    protected double duration;

    private int [] codeData;
    private int [] singleData;


    /**
     * millis alternates mark and space lengths in milliseconds; duration is their sum plus
     * PADDING_MILLIS, e.g. {2, 28, 0.5} gives 40.5 ms.
     */
    public LgIrSignalTrack(String title, int frequency, double [] millis) {
        this.title = title;
        this.frequency = frequency;
        this.duration = 0;
        for(int i = 0; i < millis.length; i++) {
            this.duration += millis[i];
        }
        this.duration += PADDING_MILLIS;
        // codeData ends with the padding entry and is used for single sends; singleData has no
        // padding so two copies can be joined with a custom gap.
        this.codeData = convert(millis, true);
        this.singleData = convert(millis, false);
    }


    /**
     * Any Throwable, including a missing vendor class on other devices, makes this return false
     * instead of crashing.
     */
    static boolean initialize(Context context) {
        boolean success = false;
        try {
            if(IRBlaster.isSdkSupported(context)) {
                irBlaster = IRBlaster.getIRBlaster(context, irBlasterReadyCallback);
                success = irBlaster!=null;
            }
        }
        catch(Throwable e) {
        }
        return success;
    }


    static void deinitialize() {
        try {
            if (irBlaster != null) {
                irBlaster.stopIR();
            }
        }
        catch(Exception e) {
            // ignore
        }
    }


    public int getType() {
        return type;
    }


    public double getMinDuration() {
        // Minimum interval for the combined pattern: signal duration plus 40 ms, e.g. 40.5 ms
        // gives 80.5 ms.
        return this.duration + MIN_PAUSE_IR;
    }


    public void play() {
        // A send already in progress makes this call do nothing.
        if(sendThread==null) {
            this.sendThread = new SendThread(this.codeData, 0);
            this.sendThread.start();
        }
    }


   /**
    * Returns false when a timed play is still running or when a short interval is not above
    * getMinDuration(), because no sender is created then.
    */
   public boolean playTimed(double millis, double corrMillis, double headMillis) {
        if(this.playThread==null) {

            this.playThread = new PlayThread();

            // gap between the end of one signal and the start of the next one
            final double gapMillis = millis - this.duration;

            // Above 1.5 s two separate sends are made with the gap waited out in SendThread, whose
            // timing is only as fine as its 50 ms sleep.
            if(millis > 1500.0) {
                // long interval: send, wait for the gap, send again
                this.sendThread = new SendThread(this.codeData, Math.round(gapMillis));
            }

            // short interval: both signals and the gap go into a single pattern
            else if(millis > 0) {
                // At or below the minimum the gap would be too short, so nothing is sent and the
                // call returns false.
                if(millis > this.getMinDuration()) {
                    int interFrame = convert(gapMillis);
                    int delta = 0;
                    // One entry holds at most 32767 µs; a longer gap becomes equal parts joined by
                    // 1 µs marks, e.g. 50000 µs becomes 25000, 1, 25000.
                    if(interFrame>32767) {
                        // split a gap too long for a single entry into as many parts as it needs
                        delta = 2 * ((interFrame + 32766) / 32767 - 1);
                        interFrame /= delta / 2 + 1;
                    }
                    int imageDataLength = this.singleData.length;
                    // Layout: signal, gap, optional marks and further gap parts, signal, final
                    // padding.
                    int bulbDataLength = imageDataLength + 1 + delta + imageDataLength + 1;
                    int[] bulbData = new int[bulbDataLength];
                    for (int i = 0; i < imageDataLength; i++) {
                        bulbData[i] = this.singleData[i];
                        bulbData[1 + delta + imageDataLength + i] = this.singleData[i];
                    }
                    bulbData[imageDataLength] = interFrame;
                    for (int k = 0; k < delta; k += 2) {
                        // Separates the parts of the gap.
                        bulbData[1 + imageDataLength + k] = 1; // minimal mark between two parts
                        bulbData[1 + imageDataLength + k + 1] = interFrame;
                    }
                    bulbData[bulbDataLength - 1] = convert(PADDING_MILLIS); // padding at the end of the sequence
                    this.sendThread = new SendThread(bulbData, 0);
                }
            }

            // no interval: send the signal once
            else {
                this.sendThread = new SendThread(this.codeData, 0);
            }

            if(this.sendThread!=null) {
                this.sendThread.start();
                // Keeps isPlaying() true for the first signal plus the full interval.
                this.playThread.simulatePlaying(Math.round(this.duration + millis));
                return true;
            }
            this.playThread = null;
        }
        return false;
    }


    private void sendSignal(int freq, int[] data) {
        if(irReady) {
            irBlaster.sendIRPattern(freq, data);
        }
    }


    /**
     * The quickly flag has no effect; a pattern already handed to the blaster is not aborted.
     */
    public void stopPlay(boolean quickly) {
        // only drop the references; the running threads stop waiting once they see them cleared
        this.sendThread = null;
        this.playThread = null;
    }


    public boolean isPlaying() {
        return this.playThread!=null;
    }


    private int [] convert(double [] millis, boolean addPadding) {
        // convert milliseconds to microseconds for the IRBlaster
        final int inputLength = millis.length;
        final int outputLength = addPadding? inputLength+1 : inputLength;
        int [] microseconds = new int[outputLength];
        for(int i=0; i<inputLength; i++) {
            microseconds[i] = (int)Math.round(millis[i] * 1000.0);
        }
        if(addPadding) {
            // append the padding
            microseconds[inputLength] = convert(PADDING_MILLIS);
        }
        return microseconds;
    }


    private int convert(double millis) {
        return (int)Math.round(millis * 1000.0);
    }


    private class PlayThread extends Thread {
        private long pauseMillis;
        public void simulatePlaying(long pauseMillis) {
            this.pauseMillis = pauseMillis;
            start();
        }
        public void run() {

            // wait until the play time has elapsed or playing was stopped
            final long t_start = System.currentTimeMillis();
            long t_stop = t_start + this.pauseMillis;
            // Busy-waits without sleeping; clearing playThread from stopPlay() ends the wait
            // early.
            while(playThread==this && System.currentTimeMillis()<t_stop) {
            }

            // done
            if(playThread==this) {
                playThread = null;
            }
        }
    }


    private class SendThread extends Thread {

        private int [] pattern;
        private long pauseMillis;

        public SendThread(int [] pattern, long pauseMillis) {
            this.pattern = pattern;
            this.pauseMillis = pauseMillis;
        }

        public void run() {
            sendSignal(frequency, pattern);
            if(pauseMillis>0) {

                // wait for the pause unless sending was stopped
                final long t_start = System.currentTimeMillis();
                long t_stop = t_start + this.pauseMillis;
                // Checked every 50 ms; after the wait the second send still happens even if
                // stopPlay() cleared sendThread.
                while(sendThread==this) {
                    try {Thread.sleep(50);} catch(InterruptedException e) {}
                    if(System.currentTimeMillis()>=t_stop) {
                        break;
                    }
                }

                // send the signal again
                sendSignal(frequency, pattern);
            }
            // done
            if(sendThread==this) {
                sendThread = null;
            }
        }
    }
}
