/*
 * Drives the Home tab, where ticking a device sends it a RecordSpeak request and holding the talk
 * button records audio and delivers it to ticked devices as a WAV. DeviceStub stands in for the
 * devices; the tests read back what they were sent (commands, selected channels, volume, received
 * files) and compare it with the app's stored state. The microphone feed is a counting byte
 * sequence, so assertSamplesFrom can check that PCM reaches the stub unchanged and in order across
 * files. Some tests replace the RxJava computation scheduler or let idle time pass to trigger
 * timed behaviour.
 */
package com.welmeza.voice;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.welmeza.voice.fragment.SystemFragment;
import com.welmeza.voice.net.bean.GroupInfo;
import com.welmeza.voice.util.HornConnection;
import com.welmeza.voice.util.PreferenceHelper;

import devicestub.DeviceStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Home tab: ticking devices and holding to talk. */
public class HomeTabTest extends AppTestBase {

    /**
     * The stub has to exist before the tick, or the RecordSpeak request gets no reply and the horn
     * never shows as ticked.
     */
    private DeviceStub tickedHorn() throws Exception {
        DeviceStub stub = horn("127.0.0.2", "H1");
        store("127.0.0.2", "H1", "IPTRUMPET", false);
        start();
        clickInRow(0, -1, R.id.iv_select);
        waitFor("horn ticked", () -> horn("H1").isChecked);
        return stub;
    }

    private DeviceStub hornStub;
    private DeviceStub ampStub;
    private GroupInfo channel1;

    /** Rows: the horn H1, then the amplifier A1 with channels 1 and 2; nothing ticked. */
    private void startWithHornAndAmplifier() throws Exception {
        // These fields keep the stubs and the first channel so that tests can check what the
        // devices got and the channel's stored isSelect.
        hornStub = horn("127.0.0.2", "H1");
        ampStub = amplifier("127.0.0.3", "A1");
        store("127.0.0.2", "H1", "IPTRUMPET", false);
        store("127.0.0.3", "A1", "IPCHPOWER", false);
        channel1 = storeChannel("A1", 1);
        storeChannel("A1", 2);
        start();
    }

    @Test
    public void tickingAHornAndAnAmplifierChannelFollowsTheDevicesReply() throws Exception {
        startWithHornAndAmplifier();

        clickInRow(0, -1, R.id.iv_select);
        waitFor("horn ticked", () -> horn("H1").isChecked);
        // The horn stub records channel 0 as selected for a device without channels.
        assertEquals(Collections.singleton(0), hornStub.selected());

        clickInRow(1, 0, R.id.iv_select);
        waitFor("channel ticked", () -> App.repository.getGroupInfoDao().load(channel1.id).isSelect);
        // Ticking one amplifier channel sends only that channel's number, and the amplifier row
        // itself shows as ticked.
        assertTrue(ampStub.awaitCommand("RecordSpeak", 1000).contains("\"Groups\":[1]"));
        assertTrue(horn("A1").isChecked);

        clickInRow(0, -1, R.id.iv_select);
        waitFor("horn unticked", () -> !horn("H1").isChecked);
        // Unticking sends RecordSpeakEnd, and the stub clears its selection.
        assertNotNull(hornStub.awaitCommand("RecordSpeakEnd", 1000));
        assertTrue(hornStub.selected().isEmpty());
    }

    @Test
    public void aReplysLineBreakReadApartLeavesTheHornTicked() throws Exception {
        // The JSON reply and its "\r\n" come in separate reads; 300 ms later the horn must still
        // be ticked.
        splitReplyDevice("127.0.0.6", "{\"CMD\":\"RecordSpeak\",\"Serial\":1,\"Accept\":true}", "\r\n");
        store("127.0.0.6", "H7", "IPTRUMPET", false);
        start();
        clickInRow(0, -1, R.id.iv_select);
        waitFor("horn ticked", () -> horn("H7").isChecked);
        Thread.sleep(300);
        idle();
        assertTrue(horn("H7").isChecked);
    }

    @Test
    public void holdToTalkSendsTheRecordingAsWav() throws Exception {
        microphone();
        DeviceStub stub = horn("127.0.0.2", "H1");
        store("127.0.0.2", "H1", "IPTRUMPET", false);
        start();
        touch(MotionEvent.ACTION_DOWN);
        // Touching down with nothing ticked shows a toast and does not record.
        assertEquals("请选择接收设备", ShadowToast.getTextOfLatestToast());
        touch(MotionEvent.ACTION_UP);

        clickInRow(0, -1, R.id.iv_select);
        waitFor("horn ticked", () -> horn("H1").isChecked);
        // The System tab's sampling rate is what the recorder uses.
        PreferenceHelper.getInstance().putInt("sampling_rate", 8000);
        holdToTalk();
        File wav = stub.awaitFile(8000);
        byte[] bytes = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        // The sample rate is a little-endian int at byte 24; 8000 is 0x1F40, so bytes 24 and 25
        // are 0x40 and 0x1F.
        assertEquals(8000, (bytes[24] & 0xFF) | (bytes[25] & 0xFF) << 8);
        assertSamplesFrom(0, wav);
    }

    /** The PCM of a received WAV: the microphone's bytes, which count on from the given one. */
    private int assertSamplesFrom(int first, File wav) throws Exception {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        assertTrue(bytes.length > 44 + 1024);
        for (int i = 44; i < bytes.length; i++) {
            assertEquals((byte) (first + i - 44), bytes[i]);
        }
        return first + bytes.length - 44;
    }

    @Test
    public void recordingIsSentAt15SecondsAndRestarted() throws Exception {
        microphone();
        TestScheduler clock = new TestScheduler();
        // With the test clock as the computation scheduler, advancing it by 15 s fires the
        // 15-second send at once; the finally block restores the real schedulers for later tests.
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        try {
            DeviceStub stub = tickedHorn();
            hold();
            clock.advanceTimeBy(15, TimeUnit.SECONDS);
            // The second file must pick up the counter where the first ended, so no samples are
            // lost or repeated when recording restarts.
            int next = assertSamplesFrom(0, stub.awaitFile(8000));
            Thread.sleep(1000);
            idleFor(1000);
            touch(MotionEvent.ACTION_UP);
            assertSamplesFrom(next, stub.awaitFile(8000));
        } finally {
            RxJavaHooks.reset();
        }
    }

    @Test
    public void cancellingTheTouchDropsTheRecording() throws Exception {
        microphone();
        DeviceStub stub = tickedHorn();
        hold();
        touch(MotionEvent.ACTION_CANCEL);
        assertEquals("取消录音", ShadowToast.getTextOfLatestToast());
        // A cancelled touch shows a toast and sends no file, even after 1.5 s.
        assertNull(stub.awaitFile(1500));
    }

    @Test
    public void volumeChangeIsSentToTickedDevicesWithTheirTickedChannels() throws Exception {
        startWithHornAndAmplifier();
        clickInRow(0, -1, R.id.iv_select);
        clickInRow(1, 0, R.id.iv_select);
        waitFor("both ticked", () -> horn("H1").isChecked && App.repository.getGroupInfoDao().load(channel1.id).isSelect);
        tab(R.id.rb_system);
        SeekBar seekBar = visibleFragmentView().findViewById(R.id.sb_volume);
        // Fragment index 1 is the System tab. The test calls the listener methods directly because
        // setProgress alone does not act as a user drag.
        SystemFragment system = (SystemFragment) main.getSupportFragmentManager().getFragments().get(1);
        seekBar.setProgress(35);
        system.onProgressChanged(seekBar, 35, true);
        system.onStopTrackingTouch(seekBar);
        waitFor("volume sent", () -> hornStub.volume() == 35 && ampStub.volume() == 35);
        assertEquals(35, PreferenceHelper.getInstance().getInt("volume"));
        // The amplifier gets the volume with only its ticked channel 1; the stored volume is 35 as
        // well.
        assertEquals(Collections.singleton(1), ampStub.selected());
    }

    @Test
    public void theSendingTipIsDismissedWhenTheScreenCloses() {
        start();
        main.showLoading("发送中...", false);
        Dialog tip = dialog();
        // Finishing first and hiding the loading tip afterwards checks that the tip is gone once
        // the activity is destroyed.
        main.finish();
        main.hideLoading();
        destroyActivities();
        assertFalse(tip.isShowing());
    }

    @Test
    public void idleTickedDeviceIsUntickedWithoutACommand() throws Exception {
        DeviceStub stub = tickedHorn();
        // One second before HornConnection.IDLE_TIMEOUT_MS the horn is still ticked; at the
        // timeout it is unticked, with no RecordSpeakEnd sent.
        idleFor(HornConnection.IDLE_TIMEOUT_MS - 1000);
        assertTrue(horn("H1").isChecked);
        idleFor(1000);
        assertFalse(horn("H1").isChecked);
        assertNull(stub.awaitCommand("RecordSpeakEnd", 500));
    }

    @Test
    public void leavingTheHomeViewEndsTickedDevices() throws Exception {
        DeviceStub stub = tickedHorn();
        // Destroying the Home screen ends the ticked horn by command, and the stub clears its
        // selection.
        destroyActivities();
        assertNotNull(stub.awaitCommand("RecordSpeakEnd", 3000));
        assertTrue(stub.selected().isEmpty());
    }

    @Test
    public void leavingTheHomeViewEndsEachChannelOfAnAreasAmplifierOnce() throws Exception {
        DeviceStub stub = amplifier("127.0.0.3", "A1");
        area("一楼", store("127.0.0.3", "A1", "IPCHPOWER", false));
        GroupInfo first = storeChannel("A1", 1);
        GroupInfo second = storeChannel("A1", 2);
        start();
        clickInRow(0, 0, R.id.iv_select);
        waitFor("channel 1", () -> App.repository.getGroupInfoDao().load(first.id).isSelect);
        clickInRow(0, 1, R.id.iv_select);
        waitFor("channel 2", () -> App.repository.getGroupInfoDao().load(second.id).isSelect);
        destroyActivities();
        // Each of the two ticked channels gets exactly one RecordSpeakEnd; a third wait of 1 s
        // finds none.
        assertNotNull(stub.awaitCommand("RecordSpeakEnd", 3000));
        assertNotNull(stub.awaitCommand("RecordSpeakEnd", 3000));
        assertNull(stub.awaitCommand("RecordSpeakEnd", 1000));
    }
}
