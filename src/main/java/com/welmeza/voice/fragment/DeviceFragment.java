/*
 * Shows stored Group rows and ServerHorn devices as an expandable list and keeps device state
 * current from the network. Devices are found three ways: a UDP multicast query when
 * RefreshNotifier fires, a TCP query to a typed address, and a TCP poll every second of each
 * device stored as offline. Replies reach messageHandler or the database and end in loadData,
 * which rebuilds the list from the DAOs. Logging in to an IPCHPOWER device over HTTP saves its
 * token in CHPowerInfo, which fetchGroupInfo uses to replace that device's stored GroupInfo rows.
 * Long-pressing a row opens a menu to move, delete or ungroup devices, or to delete a Group.
 */
package com.welmeza.voice.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import butterknife.BindView;
import butterknife.OnClick;

import rx.Observable;
import rx.Subscription;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.upd.voice.gen.CHPowerInfoDao;
import com.upd.voice.gen.GroupDao;
import com.upd.voice.gen.GroupInfoDao;
import com.upd.voice.gen.ServerHornDao;
import com.welmeza.voice.App;
import com.welmeza.voice.R;
import com.welmeza.voice.adapter.DeviceListAdapter;
import com.welmeza.voice.bean.CHPowerInfo;
import com.welmeza.voice.bean.ChildEntity;
import com.welmeza.voice.bean.Group;
import com.welmeza.voice.bean.ParentEntity;
import com.welmeza.voice.bean.ServerHorn;
import com.welmeza.voice.callback.ResultCallback;
import com.welmeza.voice.util.RefreshNotifier;
import com.welmeza.voice.util.ToastUtil;
import com.welmeza.voice.fragment.base.BaseFragment;
import com.welmeza.voice.net.BaseBeanMapper;
import com.welmeza.voice.net.HttpCallback;
import com.welmeza.voice.net.HttpManager;
import com.welmeza.voice.net.ResponseSubscriber;
import com.welmeza.voice.net.RxSchedulers;
import com.welmeza.voice.net.bean.GroupInfo;
import com.welmeza.voice.net.bean.LoginResult;
import com.welmeza.voice.widget.EditDialogBuilder;
import com.welmeza.voice.widget.ListDialogBuilder;
import com.welmeza.voice.widget.ListDialogBuilder.ListItem;
import com.welmeza.voice.widget.NormalDialog;
import com.welmeza.voice.widget.TitleBarView;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The fragment is its own listener for the title bar button, long presses, group expansion and the
 * adapter's login clicks. The positions these callbacks receive index into entities, so entities
 * must be the list given to the current adapter.
 */
public class DeviceFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemLongClickListener, ExpandableListView.OnGroupExpandListener,
        DeviceListAdapter.ChildClickListener, DeviceListAdapter.GroupClickListener {
    @BindView(R.id.lv_content)
    ExpandableListView lvContent;
    @BindView(R.id.title_bar)
    TitleBarView titleBar;
    /**
     * Replaced by a fresh instance on every loadData call; a successful login calls
     * notifyDataSetChanged on whichever instance is current.
     */
    private DeviceListAdapter adapter;
    /**
     * Parent rows in display order: every Group first, then devices whose groupId is null or 0.
     * Click and long-press handlers look rows up here by position.
     */
    private ArrayList<ParentEntity> entities;
    /**
     * Each flag keeps one kind of reader loop going, and onDestroyView clears all three.
     * addSearching serves the manual add, searching is one flag shared by every polling thread,
     * and discovering serves the multicast loop. A blocked read only notices the cleared flag
     * after it returns or times out.
     */
    private boolean addSearching = false;
    private boolean searching = false;
    private boolean discovering = false;
    /**
     * Kept so startPolling can cancel the previous interval before starting another, and so
     * onDestroyView can stop it.
     */
    private Subscription pollSubscription;
    /**
     * Built without a Looper argument, so it runs on the thread that creates the fragment. Worker
     * threads post here so database writes, toasts and list rebuilds happen on that thread. Codes:
     * 1 carries reply text, 0 asks for a reload, 2 reports no route, 3 carries a device whose
     * GroupInfo rows should be fetched.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String result = (String) msg.obj;
                    // A reply split across reads comes in pieces: one without its closing brace,
                    // or one that is not JSON on its own, is skipped.
                    int end = result.indexOf("}");
                    // Example: a read returning {"SN":"A1","Type":"IPTRUMPET"}{"SN" is cut at the
                    // first closing brace, giving {"SN":"A1","Type":"IPTRUMPET"}. The "sn" test
                    // ignores case, and a reply holding a nested object would be cut inside it.
                    if (result.toLowerCase().contains("sn") && end >= 0) {
                        result = result.substring(0, end) + "}";
                        Gson gson = new Gson();
                        ServerHorn serverHorn;
                        try {
                            serverHorn = gson.fromJson(result, ServerHorn.class);
                        } catch (JsonSyntaxException e) {
                            break;
                        }
                        // Marking the device online drops it from the next polling query, which
                        // only selects devices with IsOnline false.
                        serverHorn.isSingleCast = true;
                        serverHorn.isOnline = true;

                        List<ServerHorn> serverHorns = App.repository.getServerHornDao().queryBuilder().where(
                                ServerHornDao.Properties.SN.eq(serverHorn.SN)).list();
                        // The stored group is copied over so that insertOrReplace below keeps a
                        // grouped device in its Group instead of making it ungrouped.
                        if (serverHorns != null && serverHorns.size() > 0) {
                            serverHorn.groupId = serverHorns.get(0).groupId;

                        }
                        // A saved CHPowerInfo token lets this device's GroupInfo rows be refreshed
                        // without asking for credentials again; with none saved, nothing is
                        // fetched.
                        if ("IPCHPOWER".equals(serverHorn.Type)) {
                            List<CHPowerInfo> chPowerInfos = App.repository.getCHPowerInfoDao().queryBuilder().where(
                                    CHPowerInfoDao.Properties.SN.eq(serverHorn.SN)).list();
                            if (chPowerInfos.size() > 0) {
                                fetchGroupInfo(chPowerInfos.get(0).token, serverHorn);
                            }
                        }
                        App.repository.getServerHornDao().insertOrReplace(serverHorn);
                        ToastUtil.show("添加成功！");
                        loadData(false);
                    }
                    break;
                // Sent by discoverDevices after storing each device, so the rebuild runs on the
                // handler thread.
                case 0:
                    loadData(false);
                    break;
                case 2:
                    ToastUtil.show("寻址失败");
                    break;
                // Sent by discoverDevices for a known IPCHPOWER device, so the HTTP fetch is
                // started from the handler rather than from the discovery loop.
                case 3:
                    ServerHorn serverHorn = (ServerHorn) msg.obj;
                    List<CHPowerInfo> chPowerInfos = App.repository.getCHPowerInfoDao().queryBuilder().where(
                            CHPowerInfoDao.Properties.SN.eq(serverHorn.SN)).list();
                    if (chPowerInfos.size() > 0) {
                        fetchGroupInfo(chPowerInfos.get(0).token, serverHorn);
                    }
                    break;
            }
            return true;
        }
    });

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device;
    }

    @Override
    protected void initView(View view) {
        // loadData(true) runs before polling starts so stored login and online flags are reset
        // first; a device still stored as online would otherwise never be polled, because the poll
        // only selects devices with IsOnline false.
        titleBar.setOnRightBtnClickListener(this);
        loadData(true);
        registerRefreshListener();
        lvContent.setOnGroupExpandListener(this);
        lvContent.setOnItemLongClickListener(this);
        startPolling();
    }

    // Every second, query the devices flagged offline over TCP
    private void startPolling() {
        // Cancelling the old subscription stops repeated calls (the refresh button also calls
        // this) from running two intervals at once.
        if (pollSubscription != null) {
            pollSubscription.unsubscribe();
        }
        // Observable.interval emits on RxJava's computation scheduler by default, so this query
        // runs off the handler thread. A new thread is started for each offline device on every
        // tick, so a device that never answers is contacted again each second.
        pollSubscription = Observable.interval(1000L, TimeUnit.MILLISECONDS).subscribe(aLong -> {
            List<ServerHorn> serverHorns = App.repository.getServerHornDao().queryBuilder().where(
                    ServerHornDao.Properties.IsOnline.eq(false)).list();
            if (serverHorns.size() > 0) {
                for (int i = 0; i < serverHorns.size(); i++) {
                    final ServerHorn serverHorn = serverHorns.get(i);
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Socket socket = null;
                            PrintWriter pw = null;
                            InputStream is = null;
                            DataInputStream dis = null;
                            try {
                                // The connection is made inside the thread because the Socket
                                // constructor blocks until it connects or fails.
                                socket = new Socket(serverHorn.IPV4, 65005);
                                // With a 500 ms read timeout, dis.read throws
                                // SocketTimeoutException once the device goes quiet. The generic
                                // catch logs it and the finally block closes everything, which is
                                // how a poll thread normally ends.
                                socket.setSoTimeout(500);
                                pw = new PrintWriter(socket.getOutputStream(), true);
                                is = socket.getInputStream();
                                dis = new DataInputStream(is);
                                JSONObject obj = new JSONObject();
                                obj.put("CMD", "SearchDev");
                                // The request carries the value of getIpAddress() as
                                // InquirersIPV4, the same body the manual add and the multicast
                                // discovery send.
                                obj.put("InquirersIPV4", getIpAddress());
                                String msg = obj.toString();
                                pw.println(msg);
                                pw.flush();
                                searching = true;
                                // Each read is posted as-is. A reply longer than the 4 KiB buffer,
                                // or split by the network, arrives as several messages, which case
                                // 1 of the handler trims or skips.
                                while (searching) {
                                    byte[] buffer = new byte[1024 * 4];

                                    //接收服务器端响应的数据
                                    final int read = dis.read(buffer);
                                    //读取数据
                                    String readMsg = new String(buffer, 0, read);
                                    // If read returned -1 at end of stream, the String constructor
                                    // above throws, and that also ends the loop through the
                                    // generic catch.
                                    Message message = new Message();
                                    message.what = 1;
                                    message.obj = readMsg;
                                    messageHandler.sendMessage(message);
                                }
                            } catch (NoRouteToHostException e) {
                                e.printStackTrace();
                                // NoRouteToHostException means the address cannot be reached at
                                // all, so the failure toast is requested through the handler as
                                // code 2.
                                messageHandler.sendEmptyMessage(2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Closing a socket's stream also closes the socket, so the later
                                // close calls act on an already closed socket. Any exception here
                                // is only logged.
                                try {
                                    if (pw != null) {
                                        pw.close();
                                    }
                                    if (is != null) {
                                        is.close();
                                    }
                                    if (dis != null) {
                                        dis.close();
                                    }
                                    if (socket != null) {
                                        socket.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                }
            }
        });
    }

    private void registerRefreshListener() {
        RefreshNotifier.register(new ResultCallback() {
            @Override
            public void onNext(Object result) {
                discoverDevices();
            }
        });
    }


    public static DeviceFragment newInstance() {
        return new DeviceFragment();
    }

    /**
     * Both buttons open a text-entry dialog; the password argument of the positive callback is not
     * used here.
     */
    @OnClick({R.id.tv_add_area, R.id.tv_add_device})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_add_area:
                new EditDialogBuilder(context)
                        .build()
                        .setContentHint("请输入要添加的区域名称")
                        .setPositiveButton("确定", (name, password) -> {
                            // An existing Group with the same name blocks the insert.
                            List<Group> groups = App.repository.getGroupDao().queryBuilder().where(GroupDao.Properties.Name.eq(name)).list();
                            if (groups.size() > 0) {
                                ToastUtil.show("该区域已存在!");
                            } else {
                                Group group = new Group();
                                group.name = name;
                                // save inserts the new Group, and loadData(false) then shows it as
                                // an empty parent row ahead of the ungrouped devices.
                                App.repository.getGroupDao().save(group);
                                ToastUtil.show("添加成功！");
                                loadData(false);
                            }
                        })
                        .setTitle("添加区域")
                        .show();
                break;
            case R.id.tv_add_device:
                new EditDialogBuilder(context)
                        .build()
                        .setContentHint("请输入要添加的设备IP地址")
                        .setPositiveButton("确定", (ip, password) -> {
                            // The duplicate lookup compares the typed text with stored IPV4 values
                            // exactly. It runs before validation but is only consulted once the
                            // address passes isValidIp.
                            List<ServerHorn> serverHorns = App.repository.getServerHornDao().queryBuilder().where(
                                    ServerHornDao.Properties.IPV4.eq(ip)).list();
                            try {
                                // isValidIp throws NumberFormatException for a non-numeric part
                                // such as "10.0.0.x", and the catch below turns that into the same
                                // invalid-address toast as a range failure.
                                if (isValidIp(ip)) {
                                    if (serverHorns != null && serverHorns.size() > 0) {
                                        ToastUtil.show("该IP地址已存在！");
                                    } else {
                                        JSONObject obj = new JSONObject();
                                        obj.put("CMD", "SearchDev");
                                        obj.put("InquirersIPV4", getIpAddress());
                                        String msg = obj.toString();

                                        // The flag is set before the thread starts so the read
                                        // loop begins running; onDestroyView clearing it stops the
                                        // loop between reads.
                                        addSearching = true;
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                super.run();
                                                Socket socket = null;
                                                PrintWriter pw = null;
                                                InputStream is = null;
                                                DataInputStream dis = null;
                                                try {
                                                    // Same exchange as the polling thread, but with the
                                                    // typed address. A reply goes through handler code
                                                    // 1, which stores the device with isSingleCast true
                                                    // and reloads the list.
                                                    socket = new Socket(ip, 65005);
                                                    socket.setSoTimeout(500);
                                                    pw = new PrintWriter(socket.getOutputStream(), true);
                                                    is = socket.getInputStream();
                                                    dis = new DataInputStream(is);
                                                    pw.println(msg);
                                                    pw.flush();

                                                    while (addSearching) {

                                                        byte[] buffer = new byte[1024 * 4];

                                                        //接收服务器端响应的数据
                                                        final int read = dis.read(buffer);
                                                        //读取数据
                                                        String readMsg = new String(buffer, 0, read, "utf-8");
                                                        // Unlike the polling reader, this reader decodes the
                                                        // bytes explicitly as UTF-8.
                                                        Message message = new Message();
                                                        message.what = 1;
                                                        message.obj = readMsg;
                                                        messageHandler.sendMessage(message);
                                                    }
                                                } catch (NoRouteToHostException e) {
                                                    e.printStackTrace();
                                                    ToastUtil.show("寻址失败");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    try {
                                                        if (pw != null) {
                                                            pw.close();
                                                        }
                                                        if (is != null) {
                                                            is.close();
                                                        }
                                                        if (dis != null) {
                                                            dis.close();
                                                        }
                                                        if (socket != null) {
                                                            socket.close();
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }.start();


                                    }
                                } else {
                                    ToastUtil.show("输入的地址不合法，请重新输入！");
                                }
                            } catch (Exception e) {
                                ToastUtil.show("输入的地址不合法，请重新输入！");
                                e.printStackTrace();
                            }
                        })
                        .setTitle("添加设备")
                        .show();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_right_btn:
                // The refresh button registers the refresh listener again and restarts polling,
                // which replaces the current interval. The success toast shows at once, before any
                // device answers.
                registerRefreshListener();
                startPolling();
                ToastUtil.show("刷新成功！");
                break;
        }
    }

    /**
     * Rebuilds entities and a new adapter from the database on every call; initial is true only
     * when called from initView.
     */
    private void loadData(boolean initial) {
        entities = new ArrayList<>();
        List<Group> groups = App.repository.getGroupDao().queryBuilder().list();
        List<ServerHorn> serverHorns = App.repository.getServerHornDao().queryBuilder().list();
        List<GroupInfo> groupInfos = App.repository.getGroupInfoDao().queryBuilder().list();
        // On first load every stored device is reset to logged out, offline, unchecked and
        // single-cast with no token, and every GroupInfo to unselected and logged out. These
        // values are written back so polling and login start from a known state.
        if (initial) {
            for (ServerHorn serverHorn : serverHorns) {
                serverHorn.isLogin = false;
                serverHorn.isOnline = false;
                serverHorn.isChecked = false;
                serverHorn.token = null;
                serverHorn.isSingleCast = true;
            }
            for (GroupInfo groupInfo : groupInfos) {
                groupInfo.isSelect = false;
                groupInfo.isLogin = false;
            }
            App.repository.getGroupInfoDao().updateInTx(groupInfos);
            App.repository.getServerHornDao().updateInTx(serverHorns);
        }
        for (Group group : groups) {
            ParentEntity entity = new ParentEntity();
            entity.isServerHorn = false;
            entity.group = group;
            for (ServerHorn serverHorn : serverHorns) {
                // groupId is a boxed Long and is compared with equals, so a device with a null
                // groupId never matches a group. Example: the Group with id 3 collects every
                // device whose groupId is 3.
                if (group.id.equals(serverHorn.groupId)) {
                    // An IPCHPOWER device inside a Group gets no row of its own. Each of its
                    // GroupInfo rows becomes a child holding the device, so a device with 4 rows
                    // adds 4 children and one with none adds nothing.
                    if ("IPCHPOWER".equals(serverHorn.Type)) {
                        List<GroupInfo> infos = App.repository.getGroupInfoDao().queryBuilder().where(
                                GroupInfoDao.Properties.SN.eq(serverHorn.SN)).list();
                        for (GroupInfo groupInfo : infos) {
                            ChildEntity childEntity = new ChildEntity();
                            childEntity.isServerHorn = false;
                            childEntity.serverHorn = serverHorn;
                            childEntity.groupInfo = groupInfo;
                            entity.childEntities.add(childEntity);
                        }
                    } else {
                        ChildEntity childEntity = new ChildEntity();
                        childEntity.isServerHorn = true;
                        childEntity.serverHorn = serverHorn;
                        entity.childEntities.add(childEntity);
                    }
                }
            }
            entities.add(entity);
        }

        for (ServerHorn serverHorn : serverHorns) {
            // Devices with groupId null or 0 are the ungrouped ones; 0 is the value that
            // ungrouping and Group deletion write.
            if (serverHorn.groupId == null || serverHorn.groupId == 0) {
                ParentEntity entity = new ParentEntity();
                entity.isServerHorn = true;
                entity.serverHorn = serverHorn;
                if ("IPCHPOWER".equals(serverHorn.Type)) {
                    List<GroupInfo> infos = App.repository.getGroupInfoDao().queryBuilder().where(
                            GroupInfoDao.Properties.SN.eq(serverHorn.SN)).list();
                    // Here the GroupInfo list is also attached to the device itself, which the
                    // grouped branch above does not do.
                    serverHorn.groupInfo = infos;
                    for (GroupInfo groupInfo : infos) {
                        ChildEntity childEntity = new ChildEntity();
                        childEntity.isServerHorn = false;
                        childEntity.groupInfo = groupInfo;
                        childEntity.serverHorn = serverHorn;
                        entity.childEntities.add(childEntity);
                    }
                }
                entities.add(entity);
            }
        }


        // A new adapter is set on each rebuild, so the previous adapter's expanded groups are not
        // carried over.
        adapter = new DeviceListAdapter(context, entities);
        adapter.setOnChildLoginClickListener(this);
        adapter.setOnGroupLoginClickListener(this);
        adapter.setMode(2);
        lvContent.setAdapter(adapter);

    }

    /**
     * Runs one multicast query and stores every answering device until replies stop for 500 ms.
     * The socket is closed in finally on every exit path.
     */
    private void discoverDevices() {
        DatagramSocket socket = null;
        try {

            // Creating the socket unbound lets setReuseAddress take effect before bind, so port
            // 65000 can be bound even while another socket uses it.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            SocketAddress socketAddress = new InetSocketAddress(65000);
            socket.bind(socketAddress);

            JSONObject obj = new JSONObject();
            obj.put("CMD", "SearchDev");
            obj.put("InquirersIPV4", getIpAddress());

            String msg = obj.toString();

            DatagramPacket datagramPacket = new DatagramPacket(msg.getBytes(), msg.length(),
                    InetAddress.getByName("224.1.1.1"), 65000);
            socket.send(datagramPacket);

            // These options are set after the send. With setSoTimeout(500), receive throws
            // SocketTimeoutException after 500 ms without a datagram, ending the loop through the
            // catch.
            socket.setBroadcast(true);
            socket.setReuseAddress(true);
            socket.setSoTimeout(500);

            byte[] bytes = new byte[1024];
            // One 1024-byte buffer serves every receive, and longer datagrams are truncated.
            // getOffset and getLength below select only the bytes of the latest datagram.
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
            discovering = true;
            while (discovering) {
                socket.receive(packet);
                String result = new String(packet.getData(), packet.getOffset(), packet.getLength());
                // Unlike the TCP path, the datagram is parsed whole with no trimming at the first
                // brace. A parse failure throws out of the loop into the catch and ends discovery.
                if (result.toLowerCase().contains("sn")) {

                    Gson gson = new Gson();
                    ServerHorn serverHorn = gson.fromJson(result, ServerHorn.class);
                    serverHorn.isOnline = true;

                    List<ServerHorn> serverHorns = App.repository.getServerHornDao().queryBuilder().where(
                            ServerHornDao.Properties.SN.eq(serverHorn.SN)).list();
                    // A device already stored keeps its group, login and checked state.
                    // isSingleCast is set false here, whereas TCP replies and the initial reset
                    // set it true. A device not yet stored is inserted with only the parsed fields
                    // and isOnline.
                    if (serverHorns != null && serverHorns.size() > 0) {
                        ServerHorn stored = serverHorns.get(0);
                        serverHorn.groupId = stored.groupId;
                        serverHorn.isLogin = stored.isLogin;
                        serverHorn.isSingleCast = false;
                        serverHorn.isChecked = stored.isChecked;
                        if ("IPCHPOWER".equals(serverHorn.Type)) {
                            List<GroupInfo> groupInfos = App.repository.getGroupInfoDao().queryBuilder().
                                    where(GroupInfoDao.Properties.SN.eq(serverHorn.SN)).list();
                            serverHorn.groupInfo = groupInfos;

                            // The GroupInfo fetch is handed to the handler as code 3 instead of
                            // being started from this loop.
                            Message message = new Message();
                            message.what = 3;
                            message.obj = serverHorn;
                            messageHandler.sendMessage(message);
                        }

                    }
                    // Each stored device is followed by code 0, so every reply triggers a full
                    // list rebuild on the handler thread.
                    App.repository.getServerHornDao().insertOrReplace(serverHorn);
                    messageHandler.sendEmptyMessage(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }

        }

    }

    private boolean isValidIp(String addressIp) throws Exception {
        boolean isValid = false;

        // 如果IP格式正确，代表是合法的IP地址。
        String[] ipList = addressIp.split("\\.");
        if (ipList.length == 4) {
            int ip1 = Integer.parseInt(addressIp.split("\\.")[0]);
            int ip2 = Integer.parseInt(addressIp.split("\\.")[1]);
            int ip3 = Integer.parseInt(addressIp.split("\\.")[2]);
            int ip4 = Integer.parseInt(addressIp.split("\\.")[3]);
            if (ip1 >= 0 && ip1 <= 255
                    && ip2 >= 0 && ip2 <= 255
                    && ip3 >= 0 && ip3 <= 255
                    && ip4 >= 0 && ip4 <= 255) {
                isValid = true;
            }
        }
        return isValid;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads when the fragment becomes visible again, so changes made while it was hidden
        // show up; hiding it does nothing.
        if (!hidden) {
            loadData(false);
        }
    }

    @Override
    public void onGroupExpand(int position) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // The flat list position is converted to group and child indices, and a child index of -1
        // means a parent row was pressed. A Group row gets the delete item, a device parent gets
        // the device items without ungrouping, and a device child gets them with ungrouping. A
        // GroupInfo child row adds nothing, so its dialog opens with an empty list.
        long packedPos = lvContent.getExpandableListPosition(position);
        int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
        int childPos = ExpandableListView.getPackedPositionChild(packedPos);

        ParentEntity parentEntity = entities.get(groupPos);
        final List<ListItem> listItems = new ArrayList<>();

        if (childPos == -1) {
            if (parentEntity.isServerHorn) {
                addDeviceMenuItems(parentEntity.serverHorn, listItems, false);
            } else {
                addGroupMenuItems(parentEntity, listItems);
            }
        } else {
            ChildEntity childEntity = parentEntity.childEntities.get(childPos);
            if (childEntity.isServerHorn) {
                addDeviceMenuItems(parentEntity.childEntities.get(childPos).serverHorn,
                        listItems, true);
            }
        }


        // The index i from this dialog is reused inside the confirmation dialog to find the chosen
        // item, so listItems must stay unchanged between the two dialogs.
        new ListDialogBuilder(context)
                .build()
                .setCancelable(false)
                .setTitle("选择要进行的操作")
                .setItems(listItems)
                .setOnItemClickListener((adapterView, itemView, i, l) -> {
                    new NormalDialog(context)
                            .build()
                            .setTitle("提示")
                            .setMessage(listItems.get(i).title)
                            .setPositiveButton("确定", normalDialog -> {
                                ListItem item = listItems.get(i);
                                // Device actions: 0 sets groupId to the chosen Group, 1 deletes
                                // the stored device, and 2 sets groupId to 0 so the device shows
                                // as ungrouped.
                                if (item.isServerHorn) {
                                    switch (item.action) {
                                        case 0:
                                            Group group = item.parentGroup;
                                            ServerHorn serverHorn = item.server;
                                            serverHorn.groupId = group.id;
                                            App.repository.getServerHornDao().update(serverHorn);
                                            ToastUtil.show("操作成功");
                                            break;
                                        case 1:
                                            ServerHorn server = item.server;
                                            App.repository.getServerHornDao().delete(server);
                                            ToastUtil.show("操作成功");
                                            break;
                                        case 2:
                                            ServerHorn horn = item.server;
                                            horn.groupId = 0L;
                                            App.repository.getServerHornDao().update(horn);
                                            ToastUtil.show("操作成功");
                                            break;
                                    }
                                } else {
                                    // Before the Group is deleted, its devices are moved to
                                    // groupId 0 in one transaction, so they come back as top-level
                                    // rows instead of vanishing from the list.
                                    Group group = item.group;
                                    List<ServerHorn> serverHorns = App.repository.getServerHornDao().queryBuilder().where(ServerHornDao.Properties.GroupId.eq(group.id)).list();
                                    for (ServerHorn serverHorn : serverHorns) {
                                        serverHorn.groupId = 0L;
                                    }
                                    App.repository.getServerHornDao().updateInTx(serverHorns);
                                    App.repository.getGroupDao().delete(group);
                                    ToastUtil.show("操作成功");
                                }
                                // Every confirmed action ends with a full rebuild from the
                                // database.
                                loadData(false);
                            })
                            .setNegativeButton("取消", null)
                            .setCancelable(false)
                            .show();
                }).show();
        return true;
    }

    /**
     * A Group row offers only deletion. Its action value is not read; the confirm callback sends
     * any item that is not a device to the Group branch.
     */
    private void addGroupMenuItems(ParentEntity parentEntity, List<ListItem> listItems) {
        ListItem item = new ListItem();
        item.isServerHorn = false;
        item.group = parentEntity.group;
        item.title = "删除该分组";
        item.action = 1;
        listItems.add(item);
    }

    private void addDeviceMenuItems(ServerHorn horn, List<ListItem> listItems, boolean inGroup) {
        // Only IPTRUMPET devices can be moved. One item is added per stored Group, including the
        // Group the device is already in.
        if ("IPTRUMPET".equals(horn.Type)) {
            List<Group> groups = App.repository.getGroupDao().queryBuilder().list();
            for (Group group : groups) {
                ListItem item = new ListItem();
                item.isServerHorn = true;
                item.parentGroup = group;
                item.server = horn;
                item.title = "移动到" + group.name;
                item.action = 0;
                listItems.add(item);
            }
        }

        ListItem deleteItem = new ListItem();
        deleteItem.isServerHorn = true;
        deleteItem.server = horn;
        deleteItem.title = "删除该设备";
        deleteItem.action = 1;
        listItems.add(deleteItem);

        // inGroup is true only for child rows, so the ungroup item appears only for devices shown
        // under a Group.
        if (inGroup) {
            ListItem item = new ListItem();
            item.isServerHorn = true;
            item.server = horn;
            item.title = "移出该分组";
            item.action = 2;
            listItems.add(item);
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the flags lets running reader threads leave their loops at the next check, and
        // unsubscribing stops new poll threads from starting.
        super.onDestroyView();
        discovering = false;
        addSearching = false;
        searching = false;
        pollSubscription.unsubscribe();
    }

    @Override
    public void onChildClick(int groupPosition, int childPosition) {
        // A child row under a Group carries its device, so pressing an IPCHPOWER device's
        // GroupInfo row logs in to that device; any other type only gets a not-supported toast.
        ParentEntity entity = entities.get(groupPosition);
        ChildEntity childEntity = entity.childEntities.get(childPosition);
        ServerHorn serverHorn = childEntity.serverHorn;
        if ("IPCHPOWER".equals(serverHorn.Type)) {
            loginDevice(serverHorn);
        } else {
            ToastUtil.show("暂不支持喇叭登录");
        }
    }

    @Override
    public void onGroupClick(int groupPosition) {
        // entity.serverHorn is set by loadData only for parent rows of ungrouped devices.
        ParentEntity entity = entities.get(groupPosition);
        ServerHorn serverHorn = entity.serverHorn;
        if ("IPCHPOWER".equals(serverHorn.Type)) {
            loginDevice(serverHorn);
        } else {
            ToastUtil.show("暂不支持喇叭登录");
        }
    }

    private void loginDevice(final ServerHorn horn) {
        // A device that is already logged in only gets a toast. Otherwise the dialog is prefilled
        // with the user name and password saved for this SN in CHPowerInfo, or left empty when
        // none are saved.
        if (horn.isLogin) {
            ToastUtil.show("该设备已登录");
        } else {
            String storedUserName = null, storedPassword = null;
            List<CHPowerInfo> chPowerInfos = App.repository.getCHPowerInfoDao().queryBuilder().where(
                    CHPowerInfoDao.Properties.SN.eq(horn.SN)).list();
            if (chPowerInfos.size() > 0) {
                storedUserName = chPowerInfos.get(0).userName;
                storedPassword = chPowerInfos.get(0).password;
            }

            new EditDialogBuilder(context)
                    .build()
                    .setTitle("登录到设备")
                    .setPositiveButton("登录", (userName, password) -> {
                        String address = "http://" + horn.IPV4 + "/API/";
                        HttpManager.getInstance(address)
                                .getApi().logOn("LogOn", userName, password).map(new BaseBeanMapper<>())
                                .compose(RxSchedulers.applySchedulers()).subscribe(new ResponseSubscriber(new HttpCallback<LoginResult>() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(LoginResult data) {
                                // The token and login flag are saved on the device. The
                                // credentials and token are stored under the SN with
                                // insertOrReplace, so a later TCP reply from this device can reuse
                                // the token. The GroupInfo rows are fetched last.
                                horn.token = data.token;
                                horn.isLogin = true;
                                App.repository.getServerHornDao().update(horn);
                                CHPowerInfo info = new CHPowerInfo();
                                info.SN = horn.SN;
                                info.token = data.token;
                                info.password = password;
                                info.userName = userName;
                                App.repository.getCHPowerInfoDao().insertOrReplace(info);
                                adapter.notifyDataSetChanged();
                                fetchGroupInfo(data.token, horn);
                            }

                            @Override
                            public void onFailure(String msg) {
                                ToastUtil.show(msg);
                            }
                        }));
                    })
                    .setContent(storedUserName)
                    .setPassword(storedPassword)
                    .setContentHint("请输入用户名")
                    .setPasswordHint("请输入密码")
                    .setPasswordVisible(true)
                    .setCancelable(false)
                    .show();
        }
    }

    private void fetchGroupInfo(final String token, final ServerHorn horn) {
        // Two requests run in sequence: first the group count, then flatMap requests the range
        // "0-count"; a count of 8 requests "0-8". The result replaces every GroupInfo row stored
        // for this SN, and the list is then rebuilt.
        String address = "http://" + horn.IPV4 + "/API/";
        HttpManager.getInstance(address)
                .getApi().getCHGroupsCount("GetCHGroupsCount", token).map(new BaseBeanMapper<>())
                .flatMap(count -> {

                    return HttpManager.getInstance(address)
                            .getApi().getCHGroups("GetCHGroups", String.format("0-%s", count.groupCount), token)
                            .map(new BaseBeanMapper<>());
                })
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new ResultCallback<List<GroupInfo>>() {

                    @Override
                    public void onNext(List<GroupInfo> groupInfos) {
                        List<GroupInfo> infos = App.repository.getGroupInfoDao().queryBuilder().where(
                                GroupInfoDao.Properties.SN.eq(horn.SN)).list();
                        // Deleting before inserting keeps groups removed on the device from
                        // lingering. Each new row must get the SN, because loadData finds
                        // GroupInfo rows by SN.
                        App.repository.getGroupInfoDao().deleteInTx(infos);
                        for (GroupInfo groupInfo : groupInfos) {
                            groupInfo.SN = horn.SN;
                        }
                        App.repository.getGroupInfoDao().insertInTx(groupInfos);
                        loadData(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure in either request shows the failure toast, then hands the
                        // error on to ResultCallback's own onError.
                        ToastUtil.show("获取失败");
                        super.onError(e);
                    }
                });
    }
}
