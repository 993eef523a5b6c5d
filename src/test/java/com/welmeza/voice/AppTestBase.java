/*
 * Runs each test against the real app in Robolectric. start launches the splash screen, moves its
 * clock forward and follows it into MainActivity, while DeviceStub instances and plain socket
 * servers answer on loopback addresses. Helpers write rows straight into the app's database and
 * drive the tabs, list rows, talk button and a synthetic microphone. Because the app works on its
 * own threads, waitFor alternates running the main looper with real sleeps until a condition
 * holds. tearDown destroys the screens, then closes every stub and server.
 */
package com.welmeza.voice;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.welmeza.voice.activity.MainActivity;
import com.welmeza.voice.activity.SplashActivity;
import com.welmeza.voice.bean.Group;
import com.welmeza.voice.bean.ServerHorn;
import com.welmeza.voice.fragment.FragmentFactory;
import com.welmeza.voice.net.bean.GroupInfo;
import com.welmeza.voice.util.FileUtils;
import com.welmeza.voice.util.PreferenceHelper;

import devicestub.DeviceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does (SplashActivity, then MainActivity) with device stand-ins on
 * loopback, and gives the tests ways to wait for the app's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Every stub started through these helpers, closed in tearDown.
     */
    protected final List<DeviceStub> stubs = new ArrayList<>();
    /**
     * Servers made by splitReplyDevice; closing them in tearDown also ends their accept threads.
     */
    private final List<ServerSocket> splitDevices = new ArrayList<>();
    /** The microphone's next byte: it gives 0, 1, 2, ... */
    private int nextSample;
    /**
     * Kept in launch order, so destroyActivities can walk the list backwards.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Set by start. tab, list and the touch helpers all read it, so start must run before them.
     */
    protected MainActivity main;

    @Before
    public void resetSingletons() {
        // These keep their state for the life of the process, which here is every test.
        ReflectionHelpers.setStaticField(FragmentFactory.class, "fragments", new SparseArray<>());
        // Cleared so that the next getInstance builds a new helper for this test's application.
        ReflectionHelpers.setStaticField(PreferenceHelper.class, "instance", null);
    }

    @After
    public void tearDown() {
        // Removes the microphone source, so a later test has none unless it calls microphone
        // again.
        ShadowAudioRecord.clearSource();
        destroyActivities();
        stubs.forEach(DeviceStub::close);
        splitDevices.forEach(FileUtils::closeQuietly);
    }

    protected void destroyActivities() {
        // Goes from the newest screen to the oldest, the reverse of launch order, and skips
        // screens that are already destroyed.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = controllers.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Runs whatever the destroy callbacks posted to the main looper.
        idle();
    }

    protected DeviceStub horn(String ip, String sn) throws Exception {
        // A horn stub whose alias is the SN with a fixed prefix.
        return stub("--ip", ip, "--type", "IPTRUMPET", "--sn", sn, "--alias", "喇叭" + sn);
    }

    protected DeviceStub amplifier(String ip, String sn) throws Exception {
        // An amplifier stub with two channels and a login user name and password.
        return stub("--ip", ip, "--type", "IPCHPOWER", "--sn", sn, "--alias", "功放" + sn,
                "--channels", "2", "--user", "admin", "--password", "secret");
    }

    private DeviceStub stub(String... args) throws Exception {
        // Registered here so that tearDown closes it.
        DeviceStub stub = DeviceStub.start(args);
        stubs.add(stub);
        return stub;
    }

    /**
     * A device on ip:65005 that answers each connection's first line with the given pieces, 100 ms
     * apart, as a reply split across reads arrives. Returns how many connections it has answered.
     */
    protected AtomicInteger splitReplyDevice(String ip, String... pieces) throws IOException {
        // Backlog 50 and bound only to the given address, so several such devices can share port
        // 65005 on different loopback addresses.
        ServerSocket server = new ServerSocket(65005, 50, InetAddress.getByName(ip));
        splitDevices.add(server);
        AtomicInteger answered = new AtomicInteger();
        new Thread(() -> {
            // Closing the server makes accept throw; the catch swallows the exception and this
            // check ends the loop.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    // Waits for the request line before answering; its content is not checked.
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    for (String piece : pieces) {
                        socket.getOutputStream().write(piece.getBytes(StandardCharsets.UTF_8));
                        socket.getOutputStream().flush();
                        // Because of the pause after each piece, with three pieces the count rises
                        // about 300 ms after the request arrives.
                        Thread.sleep(100);
                    }
                    // Counted only after every piece has been sent; the socket then closes, which
                    // ends the reply.
                    answered.incrementAndGet();
                } catch (IOException | InterruptedException ignored) {
                    // closed by the test's end
                }
            }
        }).start();
        return answered;
    }

    /** A device row as the Device tab stores it. */
    protected ServerHorn store(String ip, String sn, String type, boolean checked) {
        ServerHorn horn = new ServerHorn();
        horn.IPV4 = ip;
        horn.SN = sn;
        horn.Type = type;
        horn.AliasName = sn;
        horn.isChecked = checked;
        // Uses insertOrReplace, so storing the same SN twice keeps only the latest row.
        App.repository.getServerHornDao().insertOrReplace(horn);
        return horn;
    }

    /** An area as the Device tab stores it, holding the given stored devices. */
    protected Group area(String name, ServerHorn... devices) {
        Group group = new Group();
        group.name = name;
        // greenDAO fills in group.id on insert, and the loop then writes that id into each
        // device's groupId.
        App.repository.getGroupDao().insert(group);
        for (ServerHorn device : devices) {
            device.groupId = group.id;
            App.repository.getServerHornDao().update(device);
        }
        return group;
    }

    protected GroupInfo storeChannel(String sn, int groupId) {
        GroupInfo info = new GroupInfo();
        info.SN = sn;
        info.groupId = groupId;
        // For example, groupId 3 gets the name "通道3".
        info.groupName = "通道" + groupId;
        App.repository.getGroupInfoDao().insert(info);
        return info;
    }

    protected <T extends android.app.Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the screen through create, start and resume, with its view attached.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** App -> SplashActivity -> MainActivity, as the launcher starts it. */
    protected MainActivity start() {
        SplashActivity splash = launch(SplashActivity.class, null);
        // Moves the main looper's clock one second ahead, so the splash screen's delayed start
        // runs.
        idleFor(1000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Fails the test if the splash screen started anything other than MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Launched with the splash screen's own intent, so any extras it set arrive as they would
        // in the app.
        main = launch(MainActivity.class, next);
        idle();
        return main;
    }

    protected void tab(int id) {
        // The click goes through the real listener, and idle then runs whatever the click posted.
        main.findViewById(id).performClick();
        idle();
    }

    protected ExpandableListView list() {
        return visibleFragmentView().findViewById(R.id.lv_content);
    }

    protected View visibleFragmentView() {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The first visible fragment is used, and hidden tabs are skipped.
            if (f.isVisible()) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab shown");
    }

    /** Clicks a view of the given row of the shown list, as built by its adapter. */
    protected void clickInRow(int group, int child, int viewId) {
        ExpandableListView list = list();
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // A negative child index picks the group row. The row is built fresh by the adapter with
        // no recycled view, so the click reaches the listeners the adapter attaches, not those of
        // the row on screen.
        View row = child < 0 ? adapter.getGroupView(group, false, null, list)
                : adapter.getChildView(group, child, false, null, list);
        row.findViewById(viewId).performClick();
    }

    /**
     * A microphone giving bytes 0, 1, 2, ... at the pace of 11025 Hz 16-bit mono, half of what
     * each read asks for, as a real one may.
     */
    protected void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Only half the requested size is returned, so the app has to keep reading to fill
                // a buffer.
                int given = size / 2;
                for (int i = 0; i < given; i++) {
                    // The byte cast wraps, so 127 is followed by -128 and the pattern repeats
                    // every 256 bytes.
                    data[offset + i] = (byte) nextSample++;
                }
                try {
                    // 11025 two-byte samples a second make 22050 bytes a second. For example, a
                    // 4096-byte request returns 2048 bytes after a 92 ms sleep.
                    Thread.sleep(given * 1000L / 22050);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return given;
            }
        });
    }

    protected void touch(int action) {
        View button = visibleFragmentView().findViewById(R.id.rv_content);
        // Both the down time and the event time are 0, and the point is (10, 10) in the button's
        // own coordinates.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Presses the talk button and keeps it down for a second of both the app's clock and real time. */
    protected void hold() throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN);
        // The real sleep lets the recording threads read audio, and idleFor then moves the main
        // looper's clock by the same second.
        Thread.sleep(1000);
        idleFor(1000);
    }

    protected void holdToTalk() throws InterruptedException {
        hold();
        touch(MotionEvent.ACTION_UP);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long ms) {
        // Moves the looper's clock forward and runs the tasks that fall due, without any real time
        // passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The deadline is eight seconds of real time.
        long deadline = System.nanoTime() + 8_000_000_000L;
        while (System.nanoTime() < deadline) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A real sleep, so background threads can make progress between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected void waitForToast(String text) {
        // Only the latest toast counts, so a matching toast followed by a different one does not
        // end the wait.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected Dialog dialog() {
        // Idles first so that a dialog posted to the main looper is shown, and returns null if no
        // dialog was shown.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Fills the shown EditDialogBuilder dialog and taps its button. */
    protected void confirmEdit(String content, String password) {
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText(content);
        // A null password leaves that field untouched, which suits dialogs that have no password
        // field.
        if (password != null) {
            ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        }
        // The idle call that follows runs whatever the button click posted.
        dialog.findViewById(R.id.btn_pos).performClick();
        idle();
    }

    protected List<ServerHorn> horns() {
        App.repository.clear();
        return App.repository.getServerHornDao().loadAll();
    }

    protected ServerHorn horn(String sn) {
        App.repository.clear();
        return App.repository.getServerHornDao().load(sn);
    }
}
