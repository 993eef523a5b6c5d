/*
 * Drives the app's Device tab through its real views and dialogs, and checks the results in
 * App.repository and in DeviceStub replies. Each test sets up stubs or stored rows, opens the tab
 * with openDeviceTab, acts through clicks or the long-press listener, then waits for a toast or a
 * stored value. Discovery starts when the tab opens, so tests that need a quiet network call
 * waitForDiscoveryToEnd before adding stubs. The long-press tests address rows by flat position,
 * which shifts as the list is rebuilt and as areas are expanded.
 */
package com.welmeza.voice;

import android.app.Dialog;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.welmeza.voice.bean.CHPowerInfo;
import com.welmeza.voice.bean.Group;
import com.welmeza.voice.bean.ParentEntity;
import com.welmeza.voice.bean.ServerHorn;
import com.welmeza.voice.net.bean.GroupInfo;
import com.welmeza.voice.widget.ListDialogBuilder.ListItem;

import devicestub.DeviceStub;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Device tab: adding areas and devices, discovery, polling, the long-press menu and login. */
public class DeviceTabTest extends AppTestBase {

    /**
     * start() has to run first so that tab() has a screen to switch.
     */
    private void openDeviceTab() {
        start();
        tab(R.id.rb_device);
    }

    /** Discovery runs when the tab opens and ends 500 ms after the last reply. */
    private void waitForDiscoveryToEnd() throws InterruptedException {
        // A 1200 ms sleep is more than twice the 500 ms quiet window, so discovery has surely
        // ended before idle() is called.
        Thread.sleep(1200);
        idle();
    }

    @Test
    public void addAreaSavesGroupAndRefusesExistingOrEmptyName() {
        openDeviceTab();
        visibleFragmentView().findViewById(R.id.tv_add_area).performClick();
        // With the name still empty, the confirm button stays disabled.
        assertFalse(dialog().findViewById(R.id.btn_pos).isEnabled());
        confirmEdit("一楼", null);
        waitForToast("添加成功！");
        assertEquals("一楼", App.repository.getGroupDao().loadAll().get(0).name);
        assertEquals(1, list().getExpandableListAdapter().getGroupCount());

        visibleFragmentView().findViewById(R.id.tv_add_area).performClick();
        // A second area with the same name is refused, and the count of stored groups stays at 1.
        confirmEdit("一楼", null);
        waitForToast("该区域已存在!");
        assertEquals(1, App.repository.getGroupDao().count());
    }

    @Test
    public void addDeviceByIpSavesTheReplyAndRefusesBadOrKnownIp() throws Exception {
        openDeviceTab();
        waitForDiscoveryToEnd();
        // The stub starts only after discovery has ended, so only the add-by-IP request can reach
        // it.
        horn("127.0.0.2", "H1");
        visibleFragmentView().findViewById(R.id.tv_add_device).performClick();
        confirmEdit("127.0.0.2", null);
        waitFor("horn stored", () -> horn("H1") != null);
        waitForToast("添加成功！");
        assertTrue(horn("H1").isOnline);
        assertEquals("127.0.0.2", horn("H1").IPV4);

        visibleFragmentView().findViewById(R.id.tv_add_device).performClick();
        confirmEdit("127.0.0.2", null);
        waitForToast("该IP地址已存在！");
        visibleFragmentView().findViewById(R.id.tv_add_device).performClick();
        // 256 is out of range for an IPv4 octet (0–255), so this address is refused before
        // anything is sent.
        confirmEdit("127.0.0.256", null);
        waitForToast("输入的地址不合法，请重新输入！");
        assertEquals(1, horns().size());
    }

    @Test
    public void discoveryStoresEveryDeviceThatAnswersOnline() throws Exception {
        horn("127.0.0.2", "H1");
        amplifier("127.0.0.3", "A1");
        openDeviceTab();
        waitFor("both found", () -> horns().size() == 2);
        assertTrue(horn("H1").isOnline && horn("A1").isOnline);
        // Both devices are ungrouped, so each one is a top-level row.
        assertEquals(2, list().getExpandableListAdapter().getGroupCount());

        // Started after the first discovery, H2 can only be found by the title-bar refresh, which
        // must send SearchDev to it.
        DeviceStub late = horn("127.0.0.4", "H2");
        visibleFragmentView().findViewById(R.id.title_right_btn).performClick();
        waitFor("found on refresh", () -> horn("H2") != null);
        assertNotNull(late.awaitCommand("SearchDev", 1000));
    }

    @Test
    public void pollingMarksAnOfflineDeviceOnline() throws Exception {
        // Stored offline and with no stub during discovery, the horn can only come online through
        // polling once the stub starts.
        store("127.0.0.2", "H1", "IPTRUMPET", false);
        openDeviceTab();
        waitForDiscoveryToEnd();
        assertFalse(horn("H1").isOnline);
        DeviceStub stub = horn("127.0.0.2", "H1");
        waitFor("online", () -> horn("H1").isOnline);
        // The first command the stub gets is the poll, which carries " tcp SearchDev".
        assertTrue(stub.commands().get(0).contains(" tcp SearchDev"));
    }

    @Test
    public void pollingGoesOnAfterAReplySplitAcrossReads() throws Exception {
        store("127.0.0.6", "H7", "IPTRUMPET", false);
        // The reply JSON comes in two reads, split before ",\"AliasName\"", and the counter rises
        // once per poll answered.
        AtomicInteger answered = splitReplyDevice("127.0.0.6", "{\"SN\":\"H7\",\"IPV4\":\"127.0.0.6\"",
                ",\"AliasName\":\"门口\",\"Type\":\"IPTRUMPET\"}\n");
        openDeviceTab();
        // A second answer shows that polling kept going after the split reply; the test then
        // expects H7 still offline.
        waitFor("two polls answered", () -> answered.get() >= 2);
        assertFalse(horn("H7").isOnline);
    }

    @Test
    public void longPressMovesHornIntoAreaAndDeletingAreaUngroupsIt() {
        Group group = area("一楼");
        store("127.0.0.9", "H1", "IPTRUMPET", false);
        openDeviceTab();
        // Rows: the area, then the ungrouped horn.
        longPress(1);
        ListView menu = dialog().findViewById(R.id.lv_content);
        // The ungrouped horn's menu has two items; the first moves it into the only area.
        assertEquals(2, menu.getAdapter().getCount());
        assertEquals("移动到一楼", ((ListItem) menu.getAdapter().getItem(0)).title);
        menu.performItemClick(null, 0, 0);
        confirmNormalDialog();
        assertEquals(group.id, horn("H1").groupId);

        // Row 0 is the area, and the first item of its menu deletes it; the horn inside goes back
        // to groupId 0.
        longPress(0);
        dialog().<ListView>findViewById(R.id.lv_content).performItemClick(null, 0, 0);
        confirmNormalDialog();
        assertEquals(0, App.repository.getGroupDao().count());
        assertEquals(Long.valueOf(0), horn("H1").groupId);
    }

    @Test
    public void longPressDeletesAHornOrTakesItOutOfItsArea() {
        area("一楼", store("127.0.0.9", "H1", "IPTRUMPET", false));
        store("127.0.0.8", "H2", "IPTRUMPET", false);
        openDeviceTab();
        list().expandGroup(0);
        // Rows: the area, its horn, then the ungrouped horn; the grouped horn's menu ends with 移出该分组.
        longPress(1);
        ListView menu = dialog().findViewById(R.id.lv_content);
        // The third item of a grouped horn's menu (index 2) takes it out of its area.
        assertEquals(3, menu.getAdapter().getCount());
        menu.performItemClick(null, 2, 2);
        confirmNormalDialog();
        assertEquals(Long.valueOf(0), horn("H1").groupId);

        // The list is rebuilt collapsed: the area, H1 (now ungrouped), then H2.
        longPress(2);
        // For the ungrouped H2, item 1 deletes the horn, so it is no longer stored.
        dialog().<ListView>findViewById(R.id.lv_content).performItemClick(null, 1, 1);
        confirmNormalDialog();
        assertNull(horn("H2"));
    }

    /**
     * Calls the list's long-click listener directly with a null view and id 0; only the flat
     * position picks the row.
     */
    private void longPress(int flatPosition) {
        ExpandableListView list = list();
        list.getOnItemLongClickListener().onItemLongClick(list, null, flatPosition, 0);
    }

    private void confirmNormalDialog() {
        Dialog confirm = dialog();
        // idle() after the click lets the work posted by the confirmation finish before the test
        // asserts.
        confirm.findViewById(R.id.btn_pos).performClick();
        idle();
    }

    @Test
    public void loginStoresTokenAndFetchesChannelsAndShowsTheDevicesRefusal() throws Exception {
        amplifier("127.0.0.3", "A1");
        horn("127.0.0.2", "H1");
        openDeviceTab();
        waitFor("both found", () -> horns().size() == 2);
        // Discovery order is not fixed, so the amplifier's row index is read from the adapter; the
        // horn is at the other index, 1 - amp.
        int amp = "A1".equals(((ParentEntity) list().getExpandableListAdapter().getGroup(0)).serverHorn.SN) ? 0 : 1;

        // The horn row's login button is refused outright, and no dialog opens.
        clickInRow(1 - amp, -1, R.id.iv_login);
        waitForToast("暂不支持喇叭登录");

        clickInRow(amp, -1, R.id.iv_login);
        confirmEdit("admin", "wrong");
        waitForToast("用户名或密码错误");
        // A wrong password stores no CHPowerInfo.
        assertEquals(0, App.repository.getCHPowerInfoDao().count());

        clickInRow(amp, -1, R.id.iv_login);
        confirmEdit("admin", "secret");
        // A good login fetches the amplifier's two channels; they become its child rows and
        // GroupInfo records.
        waitFor("channels stored", () -> App.repository.getGroupInfoDao().count() == 2);
        assertEquals(2, list().getExpandableListAdapter().getChildrenCount(amp));
        ServerHorn stored = horn("A1");
        assertTrue(stored.isLogin);
        CHPowerInfo info = App.repository.getCHPowerInfoDao().load("A1");
        // The token saved on the ServerHorn and the one in CHPowerInfo must match, and the
        // password is kept as entered.
        assertEquals(stored.token, info.token);
        assertEquals("secret", info.password);
        List<GroupInfo> channels = App.repository.getGroupInfoDao().loadAll();
        assertEquals("通道1", channels.get(0).groupName);
        assertEquals("A1", channels.get(1).SN);

        // A device that is already logged in is refused, and no dialog opens.
        clickInRow(amp, -1, R.id.iv_login);
        waitForToast("该设备已登录");
    }
}
