/*
 * Drives push-to-talk voice broadcast to network horns from an expandable list of groups, horns
 * and horn channels. Row clicks send a JSON control command to the horn over TCP port 65005. The
 * horn's replies come back through the handler, which updates the checked and selected flags,
 * saves them through the repository DAOs and starts or stops that horn's HornConnection. Holding
 * the record view records audio, and each finished recording is streamed in chunks over UDP: by
 * multicast when several multicast-capable horns are checked, by unicast otherwise. The port for
 * that multicast is picked by a query that runs again only after the selection changes, and
 * playState makes each stream finish playing before the next one starts.
 */
package com.welmeza.voice.fragment;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;

import butterknife.BindView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.upd.voice.gen.GroupInfoDao;
import com.welmeza.voice.App;
import com.welmeza.voice.R;
import com.welmeza.voice.adapter.DeviceListAdapter;
import com.welmeza.voice.record.AudioRecorder;
import com.welmeza.voice.record.FileChunkReader;
import com.welmeza.voice.record.RecordListener;
import com.welmeza.voice.bean.ChildEntity;
import com.welmeza.voice.bean.Group;
import com.welmeza.voice.bean.ParentEntity;
import com.welmeza.voice.bean.RecordSpeakResp;
import com.welmeza.voice.bean.ServerHorn;
import com.welmeza.voice.event.ProgressChangedEvent;
import com.welmeza.voice.util.HornConnection;
import com.welmeza.voice.util.LogUtil;
import com.welmeza.voice.util.PreferenceHelper;
import com.welmeza.voice.util.RxBus;
import com.welmeza.voice.util.ToastUtil;
import com.welmeza.voice.fragment.base.BaseFragment;
import com.welmeza.voice.net.bean.GroupInfo;
import com.welmeza.voice.widget.RecordView;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for the list's row clicks and the record view's finger gestures, so every
 * user action enters through the callbacks lower in the class and network replies return through
 * handler.
 */
public class HomeFragment extends BaseFragment implements ExpandableListView.OnGroupExpandListener, DeviceListAdapter.ChildClickListener,
        DeviceListAdapter.GroupClickListener, HornConnection.DisconnectListener, RecordView.FingerListener {
    @BindView(R.id.lv_content)
    ExpandableListView lvContent;
    @BindView(R.id.rv_content)
    RecordView rvContent;
    /**
     * Rebuilt on every finger down from the current preferences; onFingerUp and onFingerCancel act
     * on whichever recorder was built last.
     */
    private AudioRecorder recorder;
    private DeviceListAdapter adapter;
    /**
     * One flag shared by every TCP reader loop and by the port-query receive loop; each sets it
     * true before looping, and onDestroyView sets it false so the loops end after their current
     * read.
     */
    private boolean connected;
    private Subscription subscription;

    /**
     * One HornConnection per horn, created the first time a RecordSpeak reply arrives for it and
     * reused afterwards; lookups go through ServerHorn's equals and hashCode.
     */
    Map<ServerHorn, HornConnection> senderMap = new HashMap<>();
    /**
     * UDP port for the multicast voice stream. It starts at 65100 and only moves up, to two past
     * the highest port a horn reports during discovery.
     */
    private int multicastPort = 65100;
    /**
     * Gates the port query in onRecordStart: sendCommPort clears it and each row click sets it
     * again, so discovery repeats only after the selection may have changed.
     */
    private boolean discoveryEnabled = true;

    /**
     * IDLE means no stream is in progress, SENDING covers chunk transmission, and PLAYING covers
     * the wait while the horns play the sent audio.
     */
    private enum PlayState {
        IDLE, SENDING, PLAYING
    }

    private PlayState playState = PlayState.IDLE;
    /**
     * Rows of the list, rebuilt by loadEntities; the handler and click callbacks index it by
     * adapter positions, so a position stays meaningful only until the next reload.
     */
    private ArrayList<ParentEntity> parentEntities;
    File recordFile;

    /**
     * Applies model and UI updates posted by background threads. what 1 carries a horn reply with
     * the row position in arg1 and arg2, 2 only refreshes the list, 3 shows the addressing-failure
     * toast, 17 shows a sending or playing tip and 34 hides it.
     */
    private Handler handler = new Handler(msg -> {
        switch (msg.what) {
            case 1: {
                String response = (String) msg.obj;
                int groupPosition = msg.arg1;
                int childPosition = msg.arg2;
                // Responses that belong to no list row change nothing
                if (groupPosition < 0) {
                    return true;
                }
                // Drops anything after the last closing brace before Gson parses it, e.g.
                // `{"CMD":"RecordSpeak","Accept":true}\r\n` becomes
                // `{"CMD":"RecordSpeak","Accept":true}`. A piece of a reply split across reads,
                // with no '}' (such as the line break alone) or not JSON on its own, changes
                // nothing.
                int end = response.lastIndexOf("}");
                if (end < 0) {
                    return true;
                }
                String substring = response.substring(0, end) + "}";
                RecordSpeakResp speakResp;
                try {
                    speakResp = new Gson().fromJson(substring, RecordSpeakResp.class);
                } catch (JsonSyntaxException e) {
                    return true;
                }
                // A RecordSpeak reply reports in Accept whether the horn took the request; any
                // other reply command is handled by the SpeakBusy branch below.
                if ("RecordSpeak".equals(speakResp.CMD)) {
                    ParentEntity parentEntity = parentEntities.get(groupPosition);
                    // childPosition -1 marks a top-level horn row, as sent by onGroupClick.
                    if (childPosition < 0) {
                        parentEntity.serverHorn.isChecked = speakResp.Accept;
                        App.repository.getServerHornDao().update(parentEntity.serverHorn);
                        // The connection keeps the row position of the first reply for this horn,
                        // so later replies for the same horn from other rows start that same
                        // connection.
                        HornConnection connection = senderMap.get(parentEntity.serverHorn);
                        if (connection == null) {
                            connection = new HornConnection(groupPosition, childPosition);
                            connection.setDisconnectListener(this);
                            senderMap.put(parentEntity.serverHorn, connection);
                        }
                        connection.start();
                    } else {
                        ChildEntity childEntity = parentEntity.childEntities.get(childPosition);
                        // A channel row changes only on Accept: the horn becomes checked and the
                        // channel's selection flips, which is how an IPCHPOWER uncheck, still sent
                        // as RecordSpeak, clears the channel.
                        if (!childEntity.isServerHorn) {
                            if (speakResp.Accept) {
                                childEntity.serverHorn.isChecked = true;
                                App.repository.getServerHornDao().update(childEntity.serverHorn);
                                childEntity.groupInfo.isSelect = !childEntity.groupInfo.isSelect;
                                App.repository.getGroupInfoDao().update(childEntity.groupInfo);
                            }
                        } else {
                            childEntity.serverHorn.isChecked = speakResp.Accept;
                            App.repository.getServerHornDao().update(childEntity.serverHorn);
                        }

                        HornConnection connection = senderMap.get(childEntity.serverHorn);
                        if (connection == null) {
                            connection = new HornConnection(groupPosition, childPosition);
                            connection.setDisconnectListener(this);
                            senderMap.put(childEntity.serverHorn, connection);
                        }
                        connection.start();
                    }
                } else {
                    // Other replies set the state from SpeakBusy, so a reply saying the horn is no
                    // longer busy clears the row and stops its connection.
                    ParentEntity parentEntity = parentEntities.get(groupPosition);
                    if (childPosition < 0) {
                        parentEntity.serverHorn.isChecked = speakResp.SpeakBusy;
                        App.repository.getServerHornDao().update(parentEntity.serverHorn);
                        HornConnection hornConnection = senderMap.get(parentEntity.serverHorn);
                        if (!speakResp.SpeakBusy && hornConnection != null) {
                            hornConnection.stop();
                        }
                    } else {
                        ChildEntity childEntity = parentEntity.childEntities.get(childPosition);
                        if (!childEntity.isServerHorn) {
                            childEntity.groupInfo.isSelect = speakResp.SpeakBusy;
                            App.repository.getGroupInfoDao().update(childEntity.groupInfo);
                            // Counts the horn's other selected channels, leaving out this row's
                            // own channel. Example: with channels A and B selected, a non-busy
                            // reply for A deselects A, the count is 1 for B and the horn stays
                            // checked; with only A selected the count is 0 and the horn is
                            // unchecked.
                            int count = 0;
                            for (GroupInfo groupInfo : childEntity.serverHorn.groupInfo) {
                                if (groupInfo.isSelect && !groupInfo.id.equals(childEntity.groupInfo.id)) {
                                    count++;
                                }
                            }
                            childEntity.serverHorn.isChecked = count > 0;
                            App.repository.getServerHornDao().update(childEntity.serverHorn);
                        } else {
                            childEntity.serverHorn.isChecked = speakResp.SpeakBusy;
                            App.repository.getServerHornDao().update(childEntity.serverHorn);
                        }
                        HornConnection connection = senderMap.get(childEntity.serverHorn);
                        if (!speakResp.SpeakBusy && connection != null) {
                            connection.stop();
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            }
            case 2: {
                adapter.notifyDataSetChanged();
                break;
            }
            case 3: {
                ToastUtil.show("寻址失败");
                break;
            }
            // Posted every 500 ms while onRecordFinished waits for the previous stream, so the tip
            // follows the state as it moves from SENDING to PLAYING.
            case 17: {
                String tip = null;
                switch (playState) {
                    case SENDING:
                        tip = "发送中...";
                        break;
                    case PLAYING:
                        tip = "播放中...";
                        break;
                }
                showLoading(tip, false);
                break;
            }
            case 34: {
                hideLoading();
                break;
            }
            default:
                break;
        }
        // Every message that reaches the end of the switch refreshes the list; the early returns
        // in case 1 skip this.
        adapter.notifyDataSetChanged();
        return true;
    });

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    protected void initView(View view) {
        rvContent.setFingerListener(this);
        lvContent.setOnGroupExpandListener(this);
        // The list must exist first, since the subscription's commands read the checked state from
        // parentEntities.
        loadEntities();
        // Each ProgressChangedEvent resends RecordSpeak with the new Volume to every checked horn.
        // Replies are posted with row -1, so the handler ignores them and the only visible outcome
        // is the addressing toast when a horn never answers.
        subscription = RxBus.getInstance().toObservable(ProgressChangedEvent.class).observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    List<ServerHorn> hornList = getCheckedHorns();
                    for (ServerHorn serverHorn : hornList) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("CMD", "RecordSpeak");
                            jsonObject.put("Volume", event.getProgress());
                            jsonObject.put("Serial", nextSerialId());
                            jsonObject.put("CodingStandard", "WAV");
                            JSONObject device = new JSONObject();
                            device.put("SN", serverHorn.SN);
                            JSONArray groups = new JSONArray();
                            // IPCHPOWER horns list their selected channel ids. Other types send an
                            // empty Groups array.
                            if ("IPCHPOWER".equals(serverHorn.Type)) {
                                for (GroupInfo groupInfo : serverHorn.groupInfo) {
                                    if (groupInfo.isSelect) {
                                        groups.put(groupInfo.groupId);
                                    }
                                }
                            }
                            device.put("Groups", groups);
                            jsonObject.put("Devices", device);
                            String command = jsonObject.toString();
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    boolean success = false;
                                    // Control commands go to TCP 65005, and each read waits at
                                    // most 1 s. The socket is closed however the loop ends.
                                    try (Socket socket = new Socket(serverHorn.IPV4, 65005)) {
                                        socket.setSoTimeout(1000);
                                        final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                                        InputStream inputStream = socket.getInputStream();
                                        DataInputStream dis = new DataInputStream(inputStream);
                                        out.println(command);
                                        out.flush();
                                        connected = true;
                                        // Each read blocks up to the 1 s timeout, and a timeout
                                        // leaves the loop through the exception; a horn that keeps
                                        // replying keeps the loop going until connected is
                                        // cleared.
                                        while (connected) {
                                            byte[] buffer = new byte[4096];
                                            int len = dis.read(buffer);
                                            String response = new String(buffer, 0, len, "utf-8");
                                            Message msg = new Message();
                                            msg.what = 1;
                                            msg.arg1 = -1;
                                            msg.arg2 = -1;
                                            msg.obj = response;
                                            handler.sendMessage(msg);
                                            success = true;
                                        }

                                        out.close();
                                        inputStream.close();
                                        dis.close();
                                        socket.close();
                                    } catch (SocketTimeoutException | NoRouteToHostException e) {
                                        e.printStackTrace();
                                        // Addressing failed only if the horn never answered
                                        if (!success) {
                                            handler.sendEmptyMessage(3);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onFingerDown() {
        // Checks the selection before building a recorder, so with nothing checked no recording
        // starts.
        List<ServerHorn> hornList = getCheckedHorns();
        if (hornList.size() == 0) {
            ToastUtil.show("请选择接收设备");
            return;
        }
        ToastUtil.show("开始录音");
        int sampleRate = PreferenceHelper.getInstance().getInt("sampling_rate");
        int audioFormat = PreferenceHelper.getInstance().getInt("coding_rate");
        boolean noiseReduction = PreferenceHelper.getInstance().getBoolean("noise_reduction");
        AudioRecorder.AudioRecorderBuilder builder = new AudioRecorder.AudioRecorderBuilder();
        // A stored value of 0 leaves the builder's own sample rate in place, and the same holds
        // for the format below.
        if (sampleRate != 0) {
            builder.withSampleRate(sampleRate);
        }
        if (audioFormat != 0) {
            builder.withAudioFormat(audioFormat);
        }
        // Noise reduction is applied by recording from the VOICE_COMMUNICATION source instead of
        // the builder's default source.
        if (noiseReduction) {
            builder.withAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        }
        recorder = builder.build();
        recorder.setListener(new RecordListener() {
            @Override
            public void onRecordStart() {
                List<ServerHorn> hornList = getCheckedHorns();
                // Discovery runs only when more than one checked horn can take multicast, the same
                // condition under which onRecordFinished streams by multicast, and only while
                // discoveryEnabled is set.
                if (hornList.size() != 0 && filterMultiCast(hornList).size() > 1 && discoveryEnabled) {
                    // Ask the horns for their used ports so a free multicast port can be picked
                    MulticastSocket multicastSocket = null;
                    DatagramSocket serverSocket = null;
                    try {
                        // Created unbound so address reuse can be enabled before binding to 65000,
                        // letting it share that port with other sockets bound the same way.
                        multicastSocket = new MulticastSocket(null);
                        multicastSocket.setReuseAddress(true);
                        multicastSocket.bind(new InetSocketAddress(65000));
                        InetAddress address = InetAddress.getByName("224.1.1.1");
                        multicastSocket.joinGroup(address);
                        multicastSocket.setLoopbackMode(false);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("CMD", "QueryPort");
                        jsonObject.put("Channel", "VoiceSpeak");
                        jsonObject.put("Serial", nextSerialId());
                        String portCommand = jsonObject.toString();
                        DatagramPacket datagramPacket = new DatagramPacket(portCommand.getBytes(),
                                portCommand.getBytes().length, address, 65000);
                        multicastSocket.send(datagramPacket);
                        byte[] data = new byte[1024];
                        // Horn replies arrive by unicast on UDP 65005, and each receive waits at
                        // most 500 ms; the first quiet 500 ms ends the loop through the timeout
                        // exception.
                        serverSocket = new DatagramSocket(65005);
                        serverSocket.setSoTimeout(500);
                        DatagramPacket dp = new DatagramPacket(data, data.length);
                        connected = true;
                        while (connected) {
                            serverSocket.receive(dp);
                            String response = new String(dp.getData(), dp.getOffset(), dp.getLength(), "utf-8");
                            JSONObject recvJson = new JSONObject(response);
                            int port = recvJson.optInt("Port");
                            // Keeps multicastPort above every port a horn reports. Example:
                            // starting at 65100, a reply of 65100 raises it to 65102, then 65104
                            // raises it to 65106, while 65050 leaves it unchanged. A reply without
                            // Port reads as 0 and changes nothing.
                            if (multicastPort <= port) {
                                multicastPort = port + 2;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (multicastSocket != null) {
                            multicastSocket.close();
                        }
                        if (serverSocket != null) {
                            serverSocket.close();
                        }
                        // Runs whether discovery ended by timeout or by error, so the horns are
                        // told the port the stream will use, and discovery stays off until the
                        // next row click.
                        sendCommPort();
                    }
                }
            }

            @Override
            public void onRecordCancelled() {
            }

            @Override
            public void onRecordTimeout() {
                // Stops and immediately starts the recorder again, so a long press continues as a
                // new recording.
                recorder.stop();
                recorder.start();
                LogUtil.log("dev==录音超过15s,已发出");
            }

            @Override
            public void onRecordFinished(File file) {
                List<ServerHorn> hornList = getCheckedHorns();
                // Nothing is sent if the selection became empty while recording.
                if (hornList.size() == 0) {
                    return;
                }
                // The wait after sending covers the recorded length plus 300 ms, so playState
                // stays PLAYING until the horns should have finished.
                long duration = recorder.getRecordDuration() + 300L;
                // Waits for the previous stream to reach IDLE, polling every 500 ms and asking the
                // handler each time to show the current tip.
                while (playState != PlayState.IDLE) {
                    handler.sendEmptyMessage(17);
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                playState = PlayState.SENDING;
                recordFile = file;
                List<ServerHorn> multiCastHorns = filterMultiCast(hornList);
                List<ServerHorn> singleCastHorns = filterSingleCast(hornList);
                MulticastSocket multicastSocket = null;
                DatagramSocket datagramSocket = null;
                FileChunkReader reader = null;
                try {
                    // The multicast socket is created only under the same condition that selects
                    // multicast in the loop below, so sendMulticast always receives an open
                    // socket.
                    if (hornList.size() > 1 && multiCastHorns.size() > 1) {
                        multicastSocket = new MulticastSocket(null);
                        multicastSocket.setReuseAddress(true);
                        multicastSocket.bind(new InetSocketAddress(multicastPort));
                        InetAddress address = InetAddress.getByName("224.1.3.1");
                        multicastSocket.joinGroup(address);
                        multicastSocket.setLoopbackMode(false);
                    }
                    // One unbound unicast socket serves every horn, because each packet carries
                    // its own destination.
                    datagramSocket = new DatagramSocket();
                    reader = new FileChunkReader(file, recorder);
                    while (reader.hasNext()) {
                        byte[] buffer = reader.readChunk();
                        // Multicast only pays off for several multicast-capable horns; the rest get unicast
                        if (hornList.size() > 1) {
                            // Example: three checked horns, two multicast-capable and one
                            // single-cast, send one multicast packet and one unicast packet per
                            // chunk; two horns with only one multicast-capable send two unicast
                            // packets.
                            if (multiCastHorns.size() > 1) {
                                sendMulticast(multicastSocket, buffer);
                                for (ServerHorn serverHorn : singleCastHorns) {
                                    sendUnicast(datagramSocket, serverHorn, buffer);
                                }
                            } else {
                                for (ServerHorn serverHorn : hornList) {
                                    sendUnicast(datagramSocket, serverHorn, buffer);
                                }
                            }
                        } else {
                            sendUnicast(datagramSocket, hornList.get(0), buffer);
                        }
                        // Spaces successive chunks 8 ms apart rather than sending the file in one
                        // burst.
                        Thread.sleep(8L);
                    }
                    // Starts the HornConnection of each horn that already has one; horns with no
                    // entry in senderMap are skipped.
                    for (ServerHorn serverHorn : hornList) {
                        HornConnection connection = senderMap.get(serverHorn);
                        if (connection != null) {
                            connection.start();
                        }
                    }
                    playState = PlayState.PLAYING;
                    Thread.sleep(duration);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (multicastSocket != null) {
                        multicastSocket.close();
                    }
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                    handler.sendEmptyMessage(34);
                    playState = PlayState.IDLE;
                }
            }
        });
        recorder.start();
    }

    @Override
    public void onFingerUp(long duration) {
        // Covers a release with no recorder built yet, such as when the first press found nothing
        // checked.
        if (recorder != null) {
            recorder.stop();
        }
    }

    private void sendMulticast(MulticastSocket multicastSocket, byte[] buffer) {
        InetAddress address;
        try {
            address = InetAddress.getByName("224.1.3.1");
            DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length,
                    address, multicastPort);
            multicastSocket.send(datagramPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one chunk to the horn's IPv4 address on UDP 65009. Errors are caught per packet, so
     * one unreachable horn does not stop the stream to the others.
     */
    private void sendUnicast(DatagramSocket socket, ServerHorn serverHorn, byte[] buffer) {
        try {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length,
                    InetAddress.getByName(serverHorn.IPV4), 65009);
            socket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendCommPort() {
        discoveryEnabled = false;
        new Thread(() -> {
            MulticastSocket multicastSocket = null;
            try {
                multicastSocket = new MulticastSocket(null);
                multicastSocket.setReuseAddress(true);
                try {
                    // A failed bind is only logged, so the command is still sent.
                    multicastSocket.bind(new InetSocketAddress(65000));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                InetAddress address = InetAddress.getByName("224.1.1.1");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("CMD", "SetCommPort");
                jsonObject.put("Channel", "VoiceSpeak");
                jsonObject.put("Serial", nextSerialId());
                jsonObject.put("Port", multicastPort);
                JSONArray devices = new JSONArray();
                // Top-level horns add one entry each, with their selected channel rows as Groups
                // unless the type is IPTRUMPET.
                for (ParentEntity parentEntity : parentEntities) {
                    if (parentEntity.isServerHorn) {
                        if (parentEntity.serverHorn.isChecked) {
                            JSONObject device = new JSONObject();
                            device.put("SN", parentEntity.serverHorn.SN);
                            JSONArray groups = new JSONArray();
                            if (!"IPTRUMPET".equals(parentEntity.serverHorn.Type)) {
                                for (ChildEntity childEntity : parentEntity.childEntities) {
                                    if (!childEntity.isServerHorn && childEntity.groupInfo.isSelect) {
                                        groups.put(childEntity.groupInfo.groupId);
                                    }
                                }
                            }
                            device.put("Groups", groups);
                            devices.put(device);
                        }
                    } else {
                        // Under a group, each row whose horn is checked adds its own entry, so a
                        // channel horn shown as several rows is listed once per row, each carrying
                        // at most that row's channel.
                        for (ChildEntity childEntity : parentEntity.childEntities) {
                            if (childEntity.serverHorn.isChecked) {
                                JSONObject device = new JSONObject();
                                device.put("SN", childEntity.serverHorn.SN);
                                JSONArray groups = new JSONArray();
                                if (!"IPTRUMPET".equals(childEntity.serverHorn.Type) && childEntity.groupInfo.isSelect) {
                                    groups.put(childEntity.groupInfo.groupId);
                                }
                                device.put("Groups", groups);
                                devices.put(device);
                            }
                        }
                    }
                }
                jsonObject.put("Devices", devices);
                String command = jsonObject.toString();
                DatagramPacket datagramPacket = new DatagramPacket(command.getBytes(),
                        command.getBytes().length, address, 65000);
                multicastSocket.send(datagramPacket);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (multicastSocket != null) {
                    try {
                        multicastSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Collects the horns to send to from the in-memory list state rather than the database;
     * top-level horns count by isChecked and grouped horns by any checked row.
     */
    private List<ServerHorn> getCheckedHorns() {
        List<ServerHorn> hornList = new ArrayList<>();
        for (ParentEntity parentEntity : parentEntities) {
            if (parentEntity.isServerHorn) {
                if (parentEntity.serverHorn.isChecked) {
                    hornList.add(parentEntity.serverHorn);
                }
            } else {
                // A horn shown under a group as several channel rows is added once, however many
                // of its rows are checked.
                for (ChildEntity childEntity : parentEntity.childEntities) {
                    if (childEntity.serverHorn.isChecked && !hornList.contains(childEntity.serverHorn)) {
                        hornList.add(childEntity.serverHorn);
                    }
                }
            }
        }
        return hornList;
    }

    /**
     * filterMultiCast and filterSingleCast split the same list by isSingleCast, so each horn lands
     * in exactly one of the two results.
     */
    private List<ServerHorn> filterMultiCast(List<ServerHorn> hornList) {
        List<ServerHorn> multiCastHorns = new ArrayList<>();
        for (ServerHorn serverHorn : hornList) {
            if (!serverHorn.isSingleCast) {
                multiCastHorns.add(serverHorn);
            }
        }
        return multiCastHorns;
    }

    private List<ServerHorn> filterSingleCast(List<ServerHorn> hornList) {
        List<ServerHorn> singleCastHorns = new ArrayList<>();
        for (ServerHorn serverHorn : hornList) {
            if (serverHorn.isSingleCast) {
                singleCastHorns.add(serverHorn);
            }
        }
        return singleCastHorns;
    }

    @Override
    public void onFingerCancel() {
        if (recorder != null) {
            ToastUtil.show("取消录音");
            recorder.cancel();
        }
    }

    /**
     * Rebuilds the list from the repository: one parent per group, then one parent for each horn
     * whose group id is null or 0.
     */
    private void loadEntities() {
        parentEntities = new ArrayList<>();
        App.repository.clear();
        List<Group> groupList = App.repository.getGroupDao().queryBuilder().list();
        List<ServerHorn> serverHornList = App.repository.getServerHornDao().queryBuilder().list();
        for (Group group : groupList) {
            ParentEntity parentEntity = new ParentEntity();
            parentEntity.isServerHorn = false;
            parentEntity.group = group;
            for (ServerHorn serverHorn : serverHornList) {
                if (group.id.equals(serverHorn.groupId)) {
                    // An IPCHPOWER horn appears as one channel row per GroupInfo with its SN, and
                    // any other type as a single horn row. The loaded GroupInfo list is also kept
                    // on the horn for building command Groups.
                    if ("IPCHPOWER".equals(serverHorn.Type)) {
                        serverHorn.groupInfo = App.repository.getGroupInfoDao().queryBuilder()
                                .where(GroupInfoDao.Properties.SN.eq(serverHorn.SN))
                                .list();
                        for (GroupInfo groupInfo : serverHorn.groupInfo) {
                            ChildEntity childEntity = new ChildEntity();
                            childEntity.isServerHorn = false;
                            childEntity.serverHorn = serverHorn;
                            childEntity.groupInfo = groupInfo;
                            parentEntity.childEntities.add(childEntity);
                        }
                    } else {
                        ChildEntity childEntity = new ChildEntity();
                        childEntity.isServerHorn = true;
                        childEntity.serverHorn = serverHorn;
                        parentEntity.childEntities.add(childEntity);
                    }
                }
            }
            parentEntities.add(parentEntity);
        }
        // Ungrouped horns become top-level rows, and only IPCHPOWER ones get child rows, one per
        // channel.
        for (ServerHorn serverHorn : serverHornList) {
            if (serverHorn.groupId == null || serverHorn.groupId == 0) {
                ParentEntity parentEntity = new ParentEntity();
                parentEntity.isServerHorn = true;
                parentEntity.serverHorn = serverHorn;
                if ("IPCHPOWER".equals(serverHorn.Type)) {
                    serverHorn.groupInfo = App.repository.getGroupInfoDao().queryBuilder()
                            .where(GroupInfoDao.Properties.SN.eq(serverHorn.SN))
                            .list();
                    for (GroupInfo groupInfo : serverHorn.groupInfo) {
                        ChildEntity childEntity = new ChildEntity();
                        childEntity.isServerHorn = false;
                        childEntity.groupInfo = groupInfo;
                        childEntity.serverHorn = serverHorn;
                        parentEntity.childEntities.add(childEntity);
                    }
                }
                parentEntities.add(parentEntity);
            }
        }

        // A new adapter is set on each reload, so the list shows the freshly queried rows.
        adapter = new DeviceListAdapter(context, parentEntities);
        adapter.setOnGroupCheckClickListener(this);
        adapter.setOnChildCheckClickListener(this);
        adapter.setMode(0);
        lvContent.setAdapter(adapter);

    }

    @Override
    public void onGroupExpand(int groupPosition) {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads each time the fragment becomes visible, picking up database changes made while
        // it was hidden.
        if (!hidden) {
            loadEntities();
        }
    }

    /**
     * Sends the control command for one row toggle. isChecked is the requested new state; the
     * flags change only when the horn's reply reaches the handler with groupPos and childPos.
     */
    private void sendRecordCommand(boolean isChecked, final ServerHorn serverHorn, GroupInfo groupInfo,
                                   int groupPos, int childPos) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Uses a volume of 60 when none is stored.
            final int volume = PreferenceHelper.getInstance().getInt("volume", 60);
            String command;
            // IPCHPOWER horns always get RecordSpeak with the full channel list that should stay
            // selected, and groupInfo is read only in this branch. Example: with channels 1 and 2
            // selected, checking channel 3 sends Groups [1, 2, 3] and unchecking channel 2 sends
            // [1].
            if ("IPCHPOWER".equals(serverHorn.Type)) {
                jsonObject.put("CMD", "RecordSpeak");
                jsonObject.put("Volume", volume);
                jsonObject.put("Serial", nextSerialId());
                jsonObject.put("CodingStandard", "WAV");
                JSONObject device = new JSONObject();
                device.put("SN", serverHorn.SN);
                JSONArray groups = new JSONArray();
                if (isChecked) {
                    for (GroupInfo channel : serverHorn.groupInfo) {
                        if (channel.isSelect) {
                            groups.put(channel.groupId);
                        }
                    }
                    groups.put(groupInfo.groupId);
                } else {
                    for (GroupInfo channel : serverHorn.groupInfo) {
                        if (channel.isSelect && !channel.id.equals(groupInfo.id)) {
                            groups.put(channel.groupId);
                        }
                    }
                }
                device.put("Groups", groups);
                jsonObject.put("Devices", device);
            } else {
                // Other horns toggle between RecordSpeak and RecordSpeakEnd, with an empty Groups
                // array.
                if (isChecked) {
                    jsonObject.put("CMD", "RecordSpeak");
                    jsonObject.put("Volume", volume);
                } else {
                    jsonObject.put("CMD", "RecordSpeakEnd");
                }
                jsonObject.put("Serial", nextSerialId());
                jsonObject.put("CodingStandard", "WAV");
                JSONObject device = new JSONObject();
                device.put("SN", serverHorn.SN);
                device.put("Groups", new JSONArray());
                jsonObject.put("Devices", device);
            }
            command = jsonObject.toString();
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    boolean success = false;
                    // The socket is closed however the reader loop ends.
                    try (Socket socket = new Socket(serverHorn.IPV4, 65005)) {
                        socket.setSoTimeout(1000);
                        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                        InputStream inputStream = socket.getInputStream();
                        DataInputStream dis = new DataInputStream(inputStream);
                        out.println(command);
                        out.flush();
                        connected = true;
                        while (connected) {
                            byte[] buffer = new byte[4096];
                            int len = dis.read(buffer);
                            String response = new String(buffer, 0, len, "utf-8");
                            Message msg = new Message();
                            msg.what = 1;
                            msg.arg1 = groupPos;
                            msg.arg2 = childPos;
                            msg.obj = response;
                            handler.sendMessage(msg);
                            success = true;
                        }

                        out.close();
                        inputStream.close();
                        dis.close();
                        socket.close();
                    } catch (SocketTimeoutException | NoRouteToHostException e) {
                        e.printStackTrace();
                        // Addressing failed only if the horn never answered
                        if (!success) {
                            handler.sendEmptyMessage(3);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing connected ends every reader loop after its current read, before the end
        // commands go out.
        connected = false;
        subscription.unsubscribe();
        stopAllRecordings();
    }

    /**
     * Sends RecordSpeakEnd to each checked horn: once for an IPTRUMPET horn, and once per selected
     * channel for other types.
     */
    private void stopAllRecordings() {
        List<ServerHorn> hornList = getCheckedHorns();
        for (ServerHorn serverHorn : hornList) {
            if ("IPTRUMPET".equals(serverHorn.Type)) {
                if (serverHorn.isChecked) {
                    sendRecordEnd(serverHorn, null);
                }
            } else {
                for (GroupInfo groupInfo : serverHorn.groupInfo) {
                    if (groupInfo.isSelect) {
                        sendRecordEnd(serverHorn, groupInfo);
                    }
                }
            }
        }
    }

    /**
     * Sends the end command and returns at once: it writes the line and closes the socket without
     * reading a reply, and only an unreachable host raises the addressing toast.
     */
    private void sendRecordEnd(final ServerHorn serverHorn, GroupInfo groupInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CMD", "RecordSpeakEnd");
            jsonObject.put("Serial", nextSerialId());
            jsonObject.put("CodingStandard", "WAV");
            JSONObject device = new JSONObject();
            device.put("SN", serverHorn.SN);
            JSONArray groups = new JSONArray();
            // The channel id is sent only for IPCHPOWER horns; every other type gets an empty
            // Groups array.
            if ("IPCHPOWER".equals(serverHorn.Type) && groupInfo != null) {
                groups.put(groupInfo.groupId);
            }
            device.put("Groups", groups);
            jsonObject.put("Devices", device);
            final String command = jsonObject.toString();
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Socket socket = new Socket(serverHorn.IPV4, 65005);
                        socket.setSoTimeout(500);
                        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                        InputStream inputStream = socket.getInputStream();
                        DataInputStream dis = new DataInputStream(inputStream);
                        out.println(command);
                        out.flush();
                        out.close();
                        inputStream.close();
                        dis.close();
                        socket.close();
                    } catch (NoRouteToHostException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only top-level horn rows react, and a group header click sends nothing. Setting
     * discoveryEnabled makes the next recording query ports again, since the selection may change.
     */
    @Override
    public void onGroupClick(int groupPosition) {
        discoveryEnabled = true;
        ParentEntity parentEntity = parentEntities.get(groupPosition);
        if (parentEntity.isServerHorn) {
            boolean isSelect = !parentEntity.serverHorn.isChecked;
            sendRecordCommand(isSelect, parentEntity.serverHorn, null, groupPosition, -1);
        }
    }

    /**
     * A horn row toggles the horn's checked flag; a channel row toggles that channel's selection
     * and passes its GroupInfo so the command can list channels.
     */
    @Override
    public void onChildClick(int groupPosition, int childPosition) {
        discoveryEnabled = true;
        ParentEntity parentEntity = parentEntities.get(groupPosition);
        ChildEntity childEntity = parentEntity.childEntities.get(childPosition);
        if (childEntity.isServerHorn) {
            boolean isSelect = !childEntity.serverHorn.isChecked;
            sendRecordCommand(isSelect, childEntity.serverHorn, null, groupPosition, childPosition);
        } else {
            boolean isSelect = !childEntity.groupInfo.isSelect;
            sendRecordCommand(isSelect, childEntity.serverHorn, childEntity.groupInfo, groupPosition, childPosition);
        }
    }

    /**
     * Clears selection locally without sending any command, then posts message 2 so the list
     * refreshes through the handler.
     */
    @Override
    public void onChildCheckCleared(int groupPosition, int childPosition) {
        ParentEntity parentEntity = parentEntities.get(groupPosition);
        if (parentEntity.isServerHorn) {
            if ("IPTRUMPET".equals(parentEntity.serverHorn.Type)) {
                parentEntity.serverHorn.isChecked = false;
                App.repository.getServerHornDao().update(parentEntity.serverHorn);
            } else {
                ChildEntity childEntity = parentEntity.childEntities.get(childPosition);
                childEntity.groupInfo.isSelect = false;
                App.repository.getGroupInfoDao().update(childEntity.groupInfo);
                // Queries the database for channels with the same SN that are still selected, and
                // unchecks the horn itself only when none remain.
                List<GroupInfo> groupInfoList = App.repository.getGroupInfoDao().queryBuilder()
                        .where(GroupInfoDao.Properties.SN.eq(childEntity.groupInfo.SN))
                        .where(GroupInfoDao.Properties.IsSelect.eq(true))
                        .list();
                if (groupInfoList.size() == 0) {
                    childEntity.serverHorn.isChecked = false;
                    App.repository.getServerHornDao().update(childEntity.serverHorn);
                }
            }
        } else {
            // Under a group only horn rows are cleared, and channel rows there are left as they
            // are.
            ChildEntity childEntity = parentEntity.childEntities.get(childPosition);
            if (childEntity.isServerHorn) {
                childEntity.serverHorn.isChecked = false;
                App.repository.getServerHornDao().update(childEntity.serverHorn);
            }
        }
        handler.sendEmptyMessage(2);
    }
}
