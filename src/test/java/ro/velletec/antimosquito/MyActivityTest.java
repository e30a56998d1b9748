/*
 * Tests MyActivity under Robolectric. Each test builds a fresh, fully set-up activity, clicks its
 * toggle buttons, and checks the window setup, the AudioTrack settings, the volume, the sleep
 * timer and the menu. Every byte written to any AudioTrack is captured into one buffer. The result
 * of the tone thread is awaited by polling the activity's audioTrack field while draining the main
 * looper. The captured PCM is cut into one-second blocks whose pitch is measured from zero
 * crossings, so tests compare played frequencies in Hz.
 */
package ro.velletec.antimosquito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    /**
     * The order matches the kHz labels checked in the launch test, from 8 up to 22.
     */
    private static final int[] FREQUENCY_IDS = {R.id.tb8, R.id.tb10, R.id.tb11, R.id.tb12, R.id.tb13,
            R.id.tb14, R.id.tb15, R.id.tb16, R.id.tb17, R.id.tb18, R.id.tb19, R.id.tb20, R.id.tb21, R.id.tb22};

    private ActivityController<MyActivity> controller;
    private MyActivity activity;
    /**
     * This is shared by every track the activity creates, so tests that restart playback reset it
     * before capturing again.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        // The listener is registered before the activity is built, so writes made as soon as Start
        // is clicked are not missed.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.write(data, 0, data.length));
        controller = Robolectric.buildActivity(MyActivity.class).setup();
        activity = controller.get();
    }

    private ToggleButton toggle(int id) {
        return (ToggleButton) activity.findViewById(id);
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Waits for the tone thread to hand its track to the main thread. */
    private AudioTrack awaitTrack() throws InterruptedException {
        // The loop waits at most 300 × 10 ms, about 3 s. Idling runs whatever the tone thread
        // posted to the main looper, which is where audioTrack gets set. It returns null if no
        // track arrives in that time.
        for (int i = 0; i < 300 && activity.audioTrack == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.audioTrack;
    }

    /** Checks one frequency, then Start, and waits for its track. */
    private AudioTrack play(int frequencyId) throws InterruptedException {
        toggle(frequencyId).performClick();
        toggle(R.id.buttonStartStop).performClick();
        return awaitTrack();
    }

    /** The frequency of each one-second block written to the track, from its upward zero crossings. */
    private int[] playedFrequencies() {
        byte[] bytes = written.toByteArray();
        // 88200 bytes is one second: 44100 samples × 2 bytes of 16-bit mono. A trailing partial
        // block is dropped.
        int[] frequencies = new int[bytes.length / 88200];
        for (int block = 0; block < frequencies.length; block++) {
            int crossings = 0;
            short previous = 0;
            for (int i = block * 88200; i < (block + 1) * 88200; i += 2) {
                // Samples are little-endian. The low byte is masked to stay unsigned, and the high
                // byte keeps its sign when shifted.
                short sample = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
                if (previous < 0 && sample >= 0) {
                    crossings++;
                }
                previous = sample;
            }
            // Upward crossings in one second equal the frequency in Hz. Rounding to the nearest
            // thousand absorbs edge effects, so 11998 crossings gives 12.0, which becomes 12000.
            frequencies[block] = Math.round(crossings / 1000f) * 1000;
        }
        return frequencies;
    }

    @Test
    public void launchOpensFullScreenWithEveryControlLabelled() {
        assertEquals(MyActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // Both the no-title feature and the fullscreen flag must be set for the activity to cover
        // the whole screen.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        int[] kHz = {8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22};
        for (int i = 0; i < FREQUENCY_IDS.length; i++) {
            ToggleButton button = toggle(FREQUENCY_IDS[i]);
            assertTrue(button.isShown());
            // Both the on label and the text currently shown must read, for example, "8 kHz".
            assertEquals(kHz[i] + " kHz", button.getTextOn().toString());
            assertEquals(kHz[i] + " kHz", button.getText().toString());
        }
        for (int id : new int[]{R.id.buttonAlternate, R.id.buttonStartStop}) {
            assertTrue(toggle(id).isShown());
            assertFalse(toggle(id).getTextOn().toString().isEmpty());
            assertFalse(toggle(id).getTextOff().toString().isEmpty());
        }
        assertTrue(activity.findViewById(R.id.seekBar).isShown());
        assertTrue(activity.findViewById(R.id.spnsleep).isShown());
    }

    @Test
    public void startPlaysTheCheckedFrequencyLooping() throws Exception {
        toggle(R.id.tb10).performClick();
        // With alternate off, checking a second frequency unchecks the first.
        toggle(R.id.tb12).performClick();
        assertFalse(toggle(R.id.tb10).isChecked());
        toggle(R.id.buttonStartStop).performClick();

        AudioTrack track = awaitTrack();
        assertNotNull(track);
        // A single checked frequency is written once, as one second of audio, and the track loops
        // it.
        assertEquals(88200, written.size());
        assertArrayEquals(new int[]{12000}, playedFrequencies());
        assertEquals(44100, track.getSampleRate());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
        assertEquals(1, track.getChannelCount());
        assertEquals(AudioManager.STREAM_MUSIC, track.getAudioAttributes().getVolumeControlStream());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
    }

    @Test
    public void singleModePlaysOnlyTheLowestCheckedFrequency() throws Exception {
        toggle(R.id.buttonAlternate).performClick();
        toggle(R.id.tb20).performClick();
        toggle(R.id.tb11).performClick();
        // Removing the listener first lets alternate be switched off without unchecking every
        // frequency, which the alternate test shows happens on a click.
        toggle(R.id.buttonAlternate).setOnCheckedChangeListener(null);
        toggle(R.id.buttonAlternate).setChecked(false);
        toggle(R.id.buttonStartStop).performClick();

        assertNotNull(awaitTrack());
        // In single mode, tb11 is played and tb20 is not, although tb20 was checked first.
        assertArrayEquals(new int[]{11000}, playedFrequencies());
    }

    @Test
    public void alternatePlaysEachCheckedFrequencyAndOffUnchecksThemAll() throws Exception {
        toggle(R.id.buttonAlternate).performClick();
        toggle(R.id.tb8).performClick();
        toggle(R.id.tb15).performClick();
        toggle(R.id.tb22).performClick();
        toggle(R.id.buttonStartStop).performClick();

        assertNotNull(awaitTrack());
        int[] first = playedFrequencies();
        // Three checked frequencies give three one-second blocks.
        assertEquals(3 * 88200, written.size());
        // A fresh shuffle can repeat the first order (1 chance in 6 for three tones), so playback
        // is restarted up to 10 times until the order differs.
        for (int i = 0; i < 10 && Arrays.equals(first, playedFrequencies()); i++) {
            toggle(R.id.buttonStartStop).performClick();
            // The buffer is reset between stop and start, so it holds only the next start's audio.
            written.reset();
            toggle(R.id.buttonStartStop).performClick();
            assertNotNull(awaitTrack());
        }
        int[] played = playedFrequencies();
        assertFalse("the order is shuffled on each start", Arrays.equals(first, played));
        Arrays.sort(played);
        assertArrayEquals(new int[]{8000, 15000, 22000}, played);

        // Turning alternate off clears every frequency button.
        toggle(R.id.buttonAlternate).performClick();
        for (int id : FREQUENCY_IDS) {
            assertFalse(toggle(id).isChecked());
        }
    }

    @Test
    public void uncheckingStartStopStopsAndReleasesTheTrack() throws Exception {
        toggle(R.id.tb16).performClick();
        toggle(R.id.buttonStartStop).performClick();
        toggle(R.id.buttonStartStop).performClick();
        // Start and stop come straight after each other, so no track is ever handed over, even
        // after waiting about 3 s.
        assertNull("stopped while the tone was being built", awaitTrack());

        toggle(R.id.buttonStartStop).performClick();
        AudioTrack track = awaitTrack();

        toggle(R.id.buttonStartStop).performClick();
        assertNull(activity.audioTrack);
        // The state becomes STATE_UNINITIALIZED once the track has been released, and the play
        // state shows it was stopped first.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
    }

    @Test
    public void frequencyChangeStopsAndStartWithNothingCheckedPlaysNothing() throws Exception {
        AudioTrack track = play(R.id.tb16);

        toggle(R.id.tb16).performClick();
        // Unchecking the frequency that is playing also unchecks Start and releases the track.
        assertFalse(toggle(R.id.buttonStartStop).isChecked());
        assertNull(activity.audioTrack);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());

        toggle(R.id.buttonStartStop).performClick();
        // No frequency is left checked, so Start creates no track.
        assertNull(awaitTrack());
    }

    @Test
    public void seekBarControlsTheMusicStreamVolume() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        // The seek bar's range and position mirror the music stream's maximum and current volume.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seekBar.getMax());
        assertEquals(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), seekBar.getProgress());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());

        // The value is chosen to differ from the current one, so the assertion proves that the
        // seek bar changed the volume.
        int volume = seekBar.getProgress() == 1 ? 2 : 1;
        seekBar.setProgress(volume);
        assertEquals(volume, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void sleepTimerEndStopsAndResetsTheSpinner() {
        Spinner sleep = (Spinner) activity.findViewById(R.id.spnsleep);
        assertEquals(5, sleep.getCount());
        toggle(R.id.buttonStartStop).performClick();
        sleep.setSelection(1);
        // idleFor advances the main looper's clock. With position 1, playback is still on after 59
        // minutes and off after 61.
        idle(Duration.ofMinutes(59));
        assertTrue(toggle(R.id.buttonStartStop).isChecked());

        idle(Duration.ofMinutes(2));
        assertFalse(toggle(R.id.buttonStartStop).isChecked());
        // When the timer ends, the spinner goes back to position 0.
        assertEquals(0, sleep.getSelectedItemPosition());
    }

    @Test
    public void newSleepPickCancelsTheOldCountdown() {
        Spinner sleep = (Spinner) activity.findViewById(R.id.spnsleep);
        toggle(R.id.buttonStartStop).performClick();
        sleep.setSelection(1);
        idle(Duration.ofSeconds(1));
        // This new pick must cancel the first countdown, which would otherwise end playback within
        // the next 90 minutes.
        sleep.setSelection(2);
        idle(Duration.ofMinutes(90));
        assertTrue(toggle(R.id.buttonStartStop).isChecked());

        // Position 0 cancels the countdown without starting a new one, so three more hours pass
        // with playback still on.
        sleep.setSelection(0);
        idle(Duration.ofHours(3));
        assertTrue(toggle(R.id.buttonStartStop).isChecked());
    }

    @Test
    public void optionsMenuHasSettingsAndConsumesIt() {
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        assertTrue(activity.onOptionsItemSelected(settings));
    }

    @Test
    public void destroyReleasesTheTrack() throws Exception {
        AudioTrack track = play(R.id.tb8);

        // Destroying the activity must release a track that is still playing.
        controller.pause().stop().destroy();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void genToneWritesLittleEndianFullScaleSamples() {
        byte[] sound = activity.genTone(new double[]{11025, 11025});
        // Each array entry yields one second: 2 entries × 2 bytes × 44100 samples.
        assertEquals(2 * 2 * 44100, sound.length);
        // At a quarter of the sample rate, samples 1 and 3 are the crests: +32767 and -32767.
        assertArrayEquals(new byte[]{0, 0, (byte) 0xff, 0x7f, 0, 0, 0x01, (byte) 0x80},
                Arrays.copyOf(sound, 8));
    }
}
