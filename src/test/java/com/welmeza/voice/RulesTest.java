/*
 * Checks the low-level rules the screens depend on: FileChunkReader packet framing, the WAV header
 * written by WavFileConverter, RecordSpeak channel sets, login failure when the device is
 * unreachable, and the choice of multicast port and recipients. The file tests build their input
 * under StorageUtils.getRecordDir() and read it back byte by byte. The network tests use
 * DeviceStub devices and, in one case, a raw UDP datagram to a multicast group so that a port
 * already looks taken.
 */
package com.welmeza.voice;


import com.welmeza.voice.bean.ServerHorn;
import com.welmeza.voice.net.bean.GroupInfo;
import com.welmeza.voice.record.AudioRecorder;
import com.welmeza.voice.record.FileChunkReader;
import com.welmeza.voice.record.convert.WavFileConverter;
import com.welmeza.voice.util.StorageUtils;

import devicestub.DeviceStub;

import org.junit.Test;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the screens rest on: packets, the WAV header, the cast split and port, channel sets. */
public class RulesTest extends AppTestBase {

    @Test
    public void chunkReaderSplitsIntoPacketsBehindTheirHeader() throws Exception {
        File file = new File(StorageUtils.getRecordDir(), "chunks");
        // Each byte is (byte)(i * 7), so a misplaced or dropped byte shows up when the payloads
        // are joined.
        byte[] content = new byte[2500];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), content);
        FileChunkReader reader = new FileChunkReader(file, sendFile -> sendFile);
        ByteBuffer joined = ByteBuffer.allocate(2500);
        // Each packet carries up to 1024 data bytes behind an 8-byte header: 1024 + 1024 + 452 =
        // 2500, so the lengths are 1032, 1032 and 460.
        int[] sizes = {1032, 1032, 460};
        for (int index = 1; index <= 3; index++) {
            assertTrue(reader.hasNext());
            byte[] packet = reader.readChunk();
            int size = sizes[index - 1];
            assertEquals(size, packet.length);
            // The header holds a 1-based packet index and the full packet length as big-endian
            // bytes; e.g. 1032 gives 4 and 8, and 460 gives 1 and (byte)204.
            assertArrayEquals(new byte[]{1, 0, 3, 0, (byte) index, (byte) (size >> 8), (byte) size, 0},
                    Arrays.copyOf(packet, 8));
            joined.put(packet, 8, packet.length - 8);
        }
        assertFalse(reader.hasNext());
        reader.close();
        assertArrayEquals(content, joined.array());

        Files.write(file.toPath(), new byte[0]);
        // An empty file yields no packets at all.
        assertFalse(new FileChunkReader(file, sendFile -> sendFile).hasNext());
    }

    @Test
    public void wavConverterWritesTheRecordersFormat() throws Exception {
        microphone();
        // Starting and stopping the recorder at 8000 Hz gives the converter a format to write into
        // the header.
        AudioRecorder recorder = new AudioRecorder.AudioRecorderBuilder().withSampleRate(8000).build();
        recorder.start();
        recorder.stop();
        File pcm = new File(StorageUtils.getRecordDir(), "pcm");
        byte[] samples = {1, 2, 3, 4, 5, 6};
        Files.write(pcm.toPath(), samples);
        byte[] wav = Files.readAllBytes(new WavFileConverter(recorder).convert(pcm).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size is 36 header bytes after the size field plus the 6 data bytes, which is
        // 42.
        assertEquals(36 + 6, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        // Byte rate = 8000 Hz × 1 channel × 2 bytes = 16000; block align is 2, and there are 16
        // bits per sample.
        assertEquals(16000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(6, header.getInt(40));
        assertArrayEquals(samples, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void channelSetSentIsTheWholeWantedSet() throws Exception {
        DeviceStub amp = amplifier("127.0.0.3", "A1");
        store("127.0.0.3", "A1", "IPCHPOWER", false);
        GroupInfo first = storeChannel("A1", 1);
        GroupInfo second = storeChannel("A1", 2);
        start();
        clickInRow(0, 0, R.id.iv_select);
        waitFor("channel 1", () -> App.repository.getGroupInfoDao().load(first.id).isSelect);
        clickInRow(0, 1, R.id.iv_select);
        // The first request carries only channel 1. After channel 2 is ticked, the request carries
        // the whole wanted set [1,2] rather than the change.
        assertTrue(amp.awaitCommand("RecordSpeak", 1000).contains("\"Groups\":[1]"));
        assertTrue(amp.awaitCommand("RecordSpeak", 2000).contains("\"Groups\":[1,2]"));
        waitFor("channel 2", () -> App.repository.getGroupInfoDao().load(second.id).isSelect);
        clickInRow(0, 0, R.id.iv_select);
        // Unticking channel 1 sends the remaining set [2].
        assertTrue(amp.awaitCommand("RecordSpeak", 2000).contains("\"Groups\":[2]"));
        waitFor("channel 1 off", () -> !App.repository.getGroupInfoDao().load(first.id).isSelect);
    }

    @Test
    public void loginWithTheDeviceUnreachableShowsANetworkFailure() {
        store("127.0.0.5", "A9", "IPCHPOWER", false);
        start();
        tab(R.id.rb_device);
        clickInRow(0, -1, R.id.iv_login);
        confirmEdit("admin", "secret");
        waitForToast("网络连接失败");
        // With no device at that address, login fails with a network error and isLogin stays
        // false.
        assertFalse(horn("A9").isLogin);
    }

    @Test
    public void twoMulticastHornsShareTheGroupOnAFreePortAndSingleCastOnesGetUnicastToo() throws Exception {
        microphone();
        DeviceStub h1 = horn("127.0.0.2", "H1");
        DeviceStub h2 = horn("127.0.0.3", "H2");
        start();
        tab(R.id.rb_device);
        waitFor("found", () -> horns().size() == 2);
        Thread.sleep(1200);
        // Found again by the refresh, the horns are known to take multicast.
        visibleFragmentView().findViewById(R.id.title_right_btn).performClick();
        waitFor("multicast", () -> !horn("H1").isSingleCast && !horn("H2").isSingleCast);
        Thread.sleep(1200);
        DeviceStub h3 = horn("127.0.0.4", "H3");
        store("127.0.0.4", "H3", "IPTRUMPET", false);
        // Both horns already take audio on port 65100, so the app must pick a higher one.
        String busy = "{\"CMD\":\"SetCommPort\",\"Port\":65100,\"Devices\":[{\"SN\":\"H1\"},{\"SN\":\"H2\"}]}";
        // The datagram to the multicast group on port 65000 tells the stubs that H1 and H2 already
        // use 65100.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(busy.getBytes(), busy.length(), InetAddress.getByName("224.1.1.1"), 65000));
        }
        waitFor("port taken", () -> h1.audioPort() == 65100 && h2.audioPort() == 65100);

        tab(R.id.rb_home);
        for (int row = 0; row < 3; row++) {
            clickInRow(row, -1, R.id.iv_select);
        }
        waitFor("all ticked", () -> horns().stream().allMatch(h -> h.isChecked));
        holdToTalk();

        for (DeviceStub stub : new DeviceStub[]{h1, h2, h3}) {
            assertNotNull(stub.awaitFile(8000));
        }
        // After talking, both multicast horns have been moved off 65100; the test expects 65102.
        assertEquals(65102, h1.audioPort());
        assertEquals(65102, h2.audioPort());
        // SetCommPort names every ticked horn, so H3 takes the group's copy besides its own unicast one.
        assertNotNull(h3.awaitFile(8000));
        Thread.sleep(500);
        for (DeviceStub stub : new DeviceStub[]{h1, h2, h3}) {
            // A zero wait after 500 ms shows that no device got an extra file.
            assertNull(stub.awaitFile(0));
        }
    }
}
