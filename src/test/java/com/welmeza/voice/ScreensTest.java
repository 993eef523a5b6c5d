/*
 * Covers the screens reached from the Manage and System tabs: the device web page, the System
 * settings dialogs and the About and Agreement activities. An activity started from the main
 * screen is taken from its shadow with nextStarted and launched by hand, so that its views can be
 * checked. Settings are chosen through the real AlertDialog list and read back from
 * PreferenceHelper.
 */
package com.welmeza.voice;

import android.content.Intent;
import android.media.AudioFormat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welmeza.voice.activity.AboutActivity;
import com.welmeza.voice.activity.AgreementActivity;
import com.welmeza.voice.activity.WebActivity;
import com.welmeza.voice.util.PreferenceHelper;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Manage tab's web page, the System tab's settings, About and Agreement. */
public class ScreensTest extends AppTestBase {

    private Intent nextStarted() {
        // Returns the intents started from the main activity in order, one per call.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void tappingADeviceOnTheManageTabOpensItsWebPage() {
        store("127.0.0.2", "H1", "IPTRUMPET", false);
        start();
        tab(R.id.rb_manage);
        list().performItemClick(null, 0, 0);
        Intent intent = nextStarted();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity web = launch(WebActivity.class, intent);
        // The web page for a device is plain http at its stored IPv4 address.
        assertEquals("http://127.0.0.2", shadowOf((WebView) web.findViewById(R.id.wv_content)).getLastLoadedUrl());
    }

    /**
     * Picks an option by list position, confirms with the positive button, and idles so the choice
     * is stored before the asserts.
     */
    private void choose(int rowId, int option) {
        visibleFragmentView().findViewById(rowId).performClick();
        AlertDialog dialog = (AlertDialog) dialog();
        dialog.getListView().performItemClick(null, option, option);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void systemTabStoresItsSettingsAndRefusesRealTimeMode() {
        start();
        tab(R.id.rb_system);
        PreferenceHelper preferences = PreferenceHelper.getInstance();
        choose(R.id.rl_sampling_rate, 0);
        assertEquals(8000, preferences.getInt("sampling_rate"));
        choose(R.id.rl_code, 1);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, preferences.getInt("coding_rate"));
        // Presetting 5 makes the refusal visible: after choosing option 1 the stored mode must
        // still be 5.
        preferences.putInt("speak_mode", 5);
        choose(R.id.rl_mode_choose, 1);
        waitForToast("实时语音系统未开放");
        assertEquals(5, preferences.getInt("speak_mode"));
        choose(R.id.rl_mode_choose, 0);
        // Option 0 is accepted and stored as 0.
        assertEquals(0, preferences.getInt("speak_mode"));
        visibleFragmentView().findViewById(R.id.cb_noise_reduction).performClick();
        assertTrue(preferences.getBoolean("noise_reduction"));
        visibleFragmentView().findViewById(R.id.rl_code_style).performClick();
        waitForToast("暂未开放录音编码制式");
    }

    @Test
    public void aboutAndAgreementOpenAndTheTitleBarGoesBack() {
        start();
        tab(R.id.rb_system);
        visibleFragmentView().findViewById(R.id.rl_info).performClick();
        Intent intent = nextStarted();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = launch(AboutActivity.class, intent);
        // The About text must contain the version "1.0", and the title bar's left button finishes
        // the activity.
        assertTrue(((TextView) about.findViewById(R.id.tv_about)).getText().toString().contains("1.0"));
        about.findViewById(R.id.title_left_btn).performClick();
        assertTrue(about.isFinishing());

        visibleFragmentView().findViewById(R.id.agreement).performClick();
        AgreementActivity agreement = launch(AgreementActivity.class, nextStarted());
        ArrayList<View> shown = new ArrayList<>();
        agreement.getWindow().getDecorView().findViewsWithText(shown, main.getString(R.string.agreement_text),
                View.FIND_VIEWS_WITH_TEXT);
        // The agreement text string appears in exactly one view.
        assertEquals(1, shown.size());
        agreement.findViewById(R.id.title_left_btn).performClick();
        assertTrue(agreement.isFinishing());
    }
}
