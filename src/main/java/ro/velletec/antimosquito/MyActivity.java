/*
 * Plays a looping tone built from one or more chosen high frequencies, with a volume slider and an
 * optional sleep timer. Checking the start/stop button runs startsound, which reads the frequency
 * toggles on a background thread and builds 16-bit mono PCM with genTone. It then posts to the
 * main thread, where playSound creates a static looping AudioTrack kept in audioTrack. stopsound
 * increments the shared stops counter and releases the track, and a posted tone is only played if
 * no stop happened since its start. The spinner's countdown and every frequency toggle end
 * playback by unchecking the start/stop button.
 */
package ro.velletec.antimosquito;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.Random;

public class MyActivity extends ActionBarActivity {


    /**
     * tb8 and tb10 through tb22 stand for 8000 Hz and 10000 to 22000 Hz in startsound;
     * buttonAlternate decides whether several of them may be checked and played in turn.
     */
    private ToggleButton mStartStop,tb8,tb10,tb11,tb12,tb13,tb14,tb15,tb16,tb17,tb18,tb19,tb20,tb21,tb22, buttonAlternate;
    SeekBar Seekbar;
    Spinner spnsleep;
    AudioTrack audioTrack;
    /**
     * Each frequency gets duration × sampleRate = 1 × 44100 = 44100 samples, which is 88200 bytes
     * of PCM.
     */
    private final int duration = 1; // seconds
    private final int sampleRate = 44100;
    /**
     * Holds the running sleep countdown, or null when none is running; stop_timer cancels and
     * clears it.
     */
    private MyCount mc;

    @Override
    protected void onDestroy() {
        // The audio track is released and the sleep timer cancelled before the activity goes away.
        stopsound();
        stop_timer();
        super.onDestroy();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_my);
        tb8 = ((ToggleButton) findViewById(R.id.tb8));
        tb10 = ((ToggleButton) findViewById(R.id.tb10));
        tb11 = ((ToggleButton) findViewById(R.id.tb11));
        tb12 = ((ToggleButton) findViewById(R.id.tb12));
        tb13 = ((ToggleButton) findViewById(R.id.tb13));
        tb14 = ((ToggleButton) findViewById(R.id.tb14));
        tb15 = ((ToggleButton) findViewById(R.id.tb15));
        tb16 = ((ToggleButton) findViewById(R.id.tb16));
        tb17 = ((ToggleButton) findViewById(R.id.tb17));
        tb18 = ((ToggleButton) findViewById(R.id.tb18));
        tb19 = ((ToggleButton) findViewById(R.id.tb19));
        tb20 = ((ToggleButton) findViewById(R.id.tb20));
        tb21 = ((ToggleButton) findViewById(R.id.tb21));
        tb22 = ((ToggleButton) findViewById(R.id.tb22));
        Seekbar = (SeekBar) findViewById(R.id.seekBar);
        spnsleep = (Spinner) findViewById(R.id.spnsleep);
        // Shared by the listeners below so they can uncheck every frequency toggle except the one
        // just clicked.
        final ToggleButton[] toggle = {tb8, tb10, tb11, tb12, tb13, tb14, tb15, tb16, tb17, tb18, tb19, tb20, tb21, tb22};


        buttonAlternate = (ToggleButton) findViewById(R.id.buttonAlternate);
        mStartStop = ((ToggleButton) findViewById(R.id.buttonStartStop));

        buttonAlternate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // buttonAlternate is not in the array, so switching alternate mode off unchecks
                // every frequency toggle; each of them that was checked fires occl and stops
                // playback.
                if (!isChecked) {
                    for (ToggleButton tb : toggle) {
                        if (tb != buttonView) {
                            tb.setChecked(false);
                        }
                    }
                }
            }
        });


        CompoundButton.OnCheckedChangeListener occl = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any change to the frequency set ends the current tone, and unchecking mStartStop
                // below makes the user press start again.
                stopsound();
                // In single mode, checking one toggle unchecks the rest like radio buttons. The
                // nested setChecked(false) calls re-enter this listener with isChecked false, so
                // they only stop sound and do not cascade further.
                if (isChecked && !buttonAlternate.isChecked()) {
                    for (ToggleButton tb : toggle) {
                        if (tb != buttonView) {
                            tb.setChecked(false);
                        }
                    }
                }

                if (mStartStop.isChecked()) {
                    mStartStop.setChecked(false);
                }
            }
        };

        for (ToggleButton tb : toggle) {
            tb.setOnCheckedChangeListener(occl);
        }


        // Hardware volume keys then adjust the music stream, the same stream that the AudioTrack
        // and the seek bar use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        iniVolumeControls();

        // The timer and the frequency toggles stop playback by unchecking this button, so both
        // their paths end in stopsound here.
        mStartStop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startsound();
                } else {
                    stopsound();
                }
            }
        });


        spnsleep.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // A new choice always replaces a running timer. Position 0 means no timer, and
                // positions 1 to 4 are hours; for example, position 2 starts 60 × 60 × 2 = 7200
                // seconds.
                stop_timer();
                switch (position) {
                    case 0:
                        break;
                    case 1:
                        start_timer(60 * 60);
                        break;
                    case 2:

                        start_timer(60 * 60 * 2);
                        break;
                    case 3:
                        start_timer(60 * 60 * 3);
                        break;
                    case 4:
                        start_timer(60 * 60 * 4);
                        break;
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


    }


    public void stop_timer() {

        if (mc != null) {
            mc.cancel();
            mc = null;
        }


    }

    public void start_timer(int secconds) {
        // Seconds become milliseconds with a tick each second: 4 hours is 1000 × 14400 =
        // 14,400,000 ms, which still fits in an int.
        mc = new MyCount(1000 * secconds, 1000);
        mc.c = this;
        mc.start();

    }

    /**
     * Created with the activity on the main thread, so runnables posted from the tone thread run
     * on that thread.
     */
    Handler handler = new Handler();
    // Counts stops, so a tone that was still being built when the sound stopped is not played.
    private int stops;


    private void stopsound() {
        // The counter is raised even when no track exists yet, so a tone still being built is
        // dropped when it arrives.
        stops++;

        if (audioTrack != null) {

            Log.v("audiotrack", "IS NOT NULL");
            audioTrack.flush();
            audioTrack.release();


            if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                Log.v("audiotrack", "IS NOT STATE_UNINITIALIZED");
                audioTrack.stop();

            } else {
                Log.v("audiotrack", "IS STATE_UNINITIALIZED");

            }


            // Cleared so a later stop takes the null branch.
            audioTrack = null;
        } else {
            Log.v("audiotrack", "E NULL");
        }
    }


    /**
     * Concatenates one second of sine for each frequency in order. Each segment has a period of
     * sampleRate / freq samples; for 11000 Hz that is 44100 / 11000 ≈ 4.009 samples per cycle.
     */
    byte[] genTone(double[] freqOfTone) {
        // fill out the array
        int how_many_frequencyes = freqOfTone.length;
        // Two bytes per sample, so three frequencies need 2 × 1 × 44100 × 3 = 264600 bytes.
        byte[] generatedSnd = new byte[2 * duration * sampleRate * how_many_frequencyes];
        double sample[] = new double[duration * sampleRate * how_many_frequencyes];
        for (int x = 0; x < how_many_frequencyes; x++) {
            for (int i = 0; i < duration * sampleRate; ++i) {
                sample[x * duration * sampleRate + i] = Math.sin(2 * Math.PI * i / (sampleRate / freqOfTone[x]));
            }
        }
        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalized.
        int idx = 0;
        // Sine values in [-1, 1] map to ±32767. For example, val = 300 (0x012C) is stored as the
        // bytes 0x2C, 0x01.
        for (final double dVal : sample) {
            // scale to maximum amplitude
            final short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
        return generatedSnd;
    }

    AudioTrack playSound(byte[] generatedSnd) {

        // MODE_STATIC with a buffer the size of the whole sound means the data is written once and
        // replayed from memory.
        final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length,
                AudioTrack.MODE_STATIC);
        audioTrack.write(generatedSnd, 0, generatedSnd.length);
        // Loop points count frames, and a 16-bit mono frame is two bytes, so length / 2 is the
        // sample count; a loop count of -1 repeats without end.
        audioTrack.setLoopPoints(0, generatedSnd.length / 2, -1);

        audioTrack.play();
        return audioTrack;
    }

    /**
     * A Fisher–Yates shuffle: each pass swaps ar[i] with a random index in 0..i, so the order of
     * the frequency segments changes on every start.
     */
    static void shuffleArray(double[] ar) {
        Random rnd = new Random();
        for (int i = ar.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            double temp = ar[index];
            ar[index] = ar[i];
            ar[i] = temp;
        }
    }

    public void startsound() {
        stopsound();
        // A snapshot taken after this call's own stop; the posted callback compares against it.
        final int stopsAtStart = stops;
        // The tone is built off the main thread; the toggles' checked state is read from this
        // thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                double[] freqOfTone = new double[14];
                int checked_frequencies = 0;


                freqOfTone[0] = tb8.isChecked() ? 8000 : 0;
                checked_frequencies += freqOfTone[0] > 0 ? 1 : 0;

                freqOfTone[1] = tb10.isChecked() ? 10000 : 0;
                checked_frequencies += freqOfTone[1] > 0 ? 1 : 0;

                freqOfTone[2] = tb11.isChecked() ? 11000 : 0;
                checked_frequencies += freqOfTone[2] > 0 ? 1 : 0;

                freqOfTone[3] = tb12.isChecked() ? 12000 : 0;
                checked_frequencies += freqOfTone[3] > 0 ? 1 : 0;

                freqOfTone[4] = tb13.isChecked() ? 13000 : 0;
                checked_frequencies += freqOfTone[4] > 0 ? 1 : 0;

                freqOfTone[5] = tb14.isChecked() ? 14000 : 0;
                checked_frequencies += freqOfTone[5] > 0 ? 1 : 0;

                freqOfTone[6] = tb15.isChecked() ? 15000 : 0;
                checked_frequencies += freqOfTone[6] > 0 ? 1 : 0;

                freqOfTone[7] = tb16.isChecked() ? 16000 : 0;
                checked_frequencies += freqOfTone[7] > 0 ? 1 : 0;

                freqOfTone[8] = tb17.isChecked() ? 17000 : 0;
                checked_frequencies += freqOfTone[8] > 0 ? 1 : 0;

                freqOfTone[9] = tb18.isChecked() ? 18000 : 0;
                checked_frequencies += freqOfTone[9] > 0 ? 1 : 0;

                freqOfTone[10] = tb19.isChecked() ? 19000 : 0;
                checked_frequencies += freqOfTone[10] > 0 ? 1 : 0;

                freqOfTone[11] = tb20.isChecked() ? 20000 : 0;
                checked_frequencies += freqOfTone[11] > 0 ? 1 : 0;

                freqOfTone[12] = tb21.isChecked() ? 21000 : 0;
                checked_frequencies += freqOfTone[12] > 0 ? 1 : 0;

                freqOfTone[13] = tb22.isChecked() ? 22000 : 0;
                checked_frequencies += freqOfTone[13] > 0 ? 1 : 0;


                // Copies only the nonzero entries into an array sized to the checked count,
                // keeping ascending frequency order.
                double[] frequencies = new double[checked_frequencies];
                int nr = 0;

                for (double dVal : freqOfTone) {
                    if (dVal > 0) {
                        Log.v("BUILDING ARRAY", String.valueOf(dVal));
                        frequencies[nr] = dVal;
                        nr++;
                    }
                }

                // In single mode only the first, and so lowest, checked frequency is kept; if
                // 12000 and 18000 were checked, only 12000 plays.
                if (!buttonAlternate.isChecked() && nr > 0) {
                    frequencies = new double[]{
                            frequencies[0]};
                    Log.v("SOLO", String.valueOf(frequencies[0]));
                }


                // With nothing checked, no track is created and the start button stays checked
                // with no sound.
                if (nr > 0) {
                    shuffleArray(frequencies);
                    final byte[] generatedSnd = genTone(frequencies);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // An unchanged counter means no stop came after this start; otherwise
                            // the generated tone is discarded.
                            if (stops == stopsAtStart) {
                                audioTrack = playSound(generatedSnd);
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private AudioManager audioManager = null;

    private void iniVolumeControls() {

        // If anything here throws, the stack trace is printed and the seek bar may be left without
        // a range or listener.
        try {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // The slider's range matches the stream's maximum volume, and its starting position
            // mirrors the current volume before the listener is attached.
            Seekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

            Seekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            Seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Flags 0 sets the volume without showing any system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The sleep countdown: it finishes by turning playback off and resetting the spinner.
     */
    public class MyCount extends CountDownTimer {

        Context c;
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            Log.v("ERROR THICKER", "STOPPING PLAYER");

            // Unchecking start/stop runs its listener, which calls stopsound. Selecting spinner
            // position 0 then runs stop_timer through onItemSelected when the selection actually
            // changes.
            mStartStop.setChecked(false);
            spnsleep.setSelection(0);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // millisUntilFinished    The amount of time until finished.

            Log.v("ERROR THICKER", String.valueOf(millisUntilFinished));


        }

    }



}
