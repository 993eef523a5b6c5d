/*
 * Settings screen for voice recording. A volume seek bar and a noise-reduction checkbox write
 * straight to preferences, and dialogs choose the sampling rate, sample encoding and speak mode.
 * Each dialog builds a fixed option list and preselects the entry matching the stored preference,
 * or a default index. It tracks the user's pick in an index field and saves the choice only when
 * the positive button is pressed and the value passes its check. Volume is stored on every user
 * drag step, and the final value is also posted as an RxBus ProgressChangedEvent when the drag
 * ends.
 */
package com.welmeza.voice.fragment;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.welmeza.voice.R;
import com.welmeza.voice.activity.AboutActivity;
import com.welmeza.voice.activity.AgreementActivity;
import com.welmeza.voice.event.ProgressChangedEvent;
import com.welmeza.voice.util.RxBus;
import com.welmeza.voice.util.PreferenceHelper;
import com.welmeza.voice.util.ToastUtil;
import com.welmeza.voice.util.ActivityUtil;
import com.welmeza.voice.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SystemFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    @BindView(R.id.sb_volume)
    SeekBar sbVolume;
    @BindView(R.id.cb_noise_reduction)
    CheckBox cbNoiseReduction;

    /**
     * Selection of the currently open dialog; reset when that dialog is built, updated by its
     * single-choice callback and read by its positive-button handler.
     */
    private int samplingRateIndex;
    private int codingRateIndex;
    private int speakModeIndex;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_system;
    }

    @Override
    protected void initView(View rootView) {
        sbVolume.setOnSeekBarChangeListener(this);
        // Volume defaults to 60 when none is stored; the listener is already set, but setProgress
        // reports fromUser as false, so restoring the value does not write it back.
        int curVolume = PreferenceHelper.getInstance().getInt("volume", 60);
        sbVolume.setProgress(curVolume);
        boolean isNoiseRemoved = PreferenceHelper.getInstance().getBoolean("noise_reduction");
        cbNoiseReduction.setChecked(isNoiseRemoved);
    }

    public static SystemFragment newInstance() {
        return new SystemFragment();
    }

    /**
     * The ids listed here tell the binding which rows get a click listener; every listed row must
     * appear in the layout, or binding throws.
     */
    @OnClick({R.id.rl_sampling_rate, R.id.rl_code, R.id.rl_code_style, R.id.rl_mode_choose, R.id.rl_info, R.id.agreement})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.rl_sampling_rate:
                showSamplingRateDialog();
                break;
            case R.id.rl_code:
                showCodingRateDialog();
                break;
            case R.id.rl_code_style:
                // Encoding style has no dialog; this row only shows a notice.
                ToastUtil.show("暂未开放录音编码制式");
                break;
            case R.id.rl_mode_choose:
                showSpeakModeDialog();
                break;
            case R.id.rl_info:
                ActivityUtil.start(context, AboutActivity.class);
                break;
            case R.id.agreement:
                ActivityUtil.start(context, AgreementActivity.class);
                break;
        }
    }

    @OnCheckedChanged(R.id.cb_noise_reduction)
    void onChecked(boolean checked) {
        PreferenceHelper.getInstance().putBoolean("noise_reduction", checked);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are saved, so programmatic setProgress calls never overwrite the stored
        // volume.
        if (fromUser) {
            PreferenceHelper.getInstance().putInt("volume", progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Posted once per drag, on release, so subscribers get the settled value rather than every
        // intermediate step.
        RxBus.getInstance().post(new ProgressChangedEvent(seekBar.getProgress()));
    }

    /**
     * Pairs a dialog label with the value saved to preferences; it is used as a raw type, so each
     * read casts value back to int.
     */
    private static class OptionItem<T> {
        public String label;
        public T value;

        public OptionItem(String label, T value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * 采样率选择
     */
    private void showSamplingRateDialog() {
        final List<OptionItem> list = new ArrayList<>();
        list.add(new OptionItem("8000Hz", 8000));
        list.add(new OptionItem("11025Hz   推荐", 11025));
        list.add(new OptionItem("44100Hz", 44100));
        // Index 1 (11025 Hz) stays selected when the stored rate matches none of the three
        // options.
        samplingRateIndex = 1;
        int curSamplingRate = PreferenceHelper.getInstance().getInt("sampling_rate");
        String[] options = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            OptionItem item = list.get(i);
            options[i] = item.label;
            if (curSamplingRate == (int)item.value) samplingRateIndex = i;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("录音采样率");
        // The callback only records the highlighted index; nothing is saved until the positive
        // button is pressed.
        builder.setSingleChoiceItems(options, samplingRateIndex, (dialog, which) -> samplingRateIndex = which);
        builder.setPositiveButton("确定", (dialog, which) -> {
            OptionItem item = list.get(samplingRateIndex);
            // The rate is checked together with 16-bit encoding, the default that
            // isRecordParamsSupported fills in for null; an unsupported rate keeps the old
            // preference and shows a toast.
            if (isRecordParamsSupported((int)item.value, null)) {
                PreferenceHelper.getInstance().putInt("sampling_rate", (int)item.value);
            } else {
                ToastUtil.show("您的手机不支持" + item.label + "采样率");
            }
        });
        builder.show();
    }

    /**
     * 录音编码位选择
     */
    private void showCodingRateDialog() {
        final List<OptionItem> list = new ArrayList<>();
        list.add(new OptionItem("8bit", AudioFormat.ENCODING_PCM_8BIT));
        list.add(new OptionItem("16bit", AudioFormat.ENCODING_PCM_16BIT));
        // 16-bit (index 1) stays selected when the stored value matches neither encoding constant.
        codingRateIndex = 1;
        int curCodingRate = PreferenceHelper.getInstance().getInt("coding_rate");
        String[] options = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            OptionItem item = list.get(i);
            options[i] = item.label;
            if (curCodingRate == (int)item.value) codingRateIndex = i;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("录音编码位");
        builder.setSingleChoiceItems(options, codingRateIndex, (dialog, which) -> codingRateIndex = which);
        builder.setPositiveButton("确定", (dialog, which) -> {
            OptionItem item = list.get(codingRateIndex);
            // The encoding is checked with the fixed 11025 Hz rate, not with the sampling rate
            // stored in preferences.
            if (isRecordParamsSupported(null, (int)item.value)) {
                PreferenceHelper.getInstance().putInt("coding_rate", (int)item.value);
            } else {
                ToastUtil.show("您的手机不支持" + item.label + "编码位");
            }
        });
        builder.show();
    }

    /**
     * 语音讲话模式
     */
    private void showSpeakModeDialog() {
        final List<OptionItem> list = new ArrayList<>();
        list.add(new OptionItem("录音模式", 0));
        list.add(new OptionItem("实时语音", 1));
        // Recording mode (index 0) is selected when the stored mode is neither 0 nor 1.
        speakModeIndex = 0;
        int curSpeakMode = PreferenceHelper.getInstance().getInt("speak_mode");
        String[] options = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            OptionItem item = list.get(i);
            options[i] = item.label;
            if (curSpeakMode == (int)item.value) speakModeIndex = i;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("语音讲话模式");
        builder.setSingleChoiceItems(options, speakModeIndex, (dialog, which) -> speakModeIndex = which);
        builder.setPositiveButton("确定", (dialog, which) -> {
            OptionItem item = list.get(speakModeIndex);
            // Value 1 is never saved; picking it only shows a notice, so the stored speak mode is
            // left unchanged.
            if ((int)item.value == 1) {
                // 实时语音
                ToastUtil.show("实时语音系统未开放");
            } else {
                PreferenceHelper.getInstance().putInt("speak_mode", (int)item.value);
            }
        });
        builder.show();
    }

    /**
     * 判断手机是否支持该录音参数
     * @param sampleRate 采样率
     * @param encoding 录音格式
     * @return 是否支持
     */
    @SuppressWarnings("ResourceType")
    private boolean isRecordParamsSupported(Integer sampleRate, Integer encoding) {
        // A null argument is replaced by 11025 Hz or 16-bit PCM, so each dialog can test one
        // parameter against a fixed value for the other.
        if (sampleRate == null) sampleRate = 11025;
        if (encoding == null) encoding = AudioFormat.ENCODING_PCM_16BIT;
        int channelConfig = AudioFormat.CHANNEL_IN_DEFAULT;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
        // AudioRecord.getMinBufferSize returns a negative error code for parameter combinations
        // the device cannot record, and a positive buffer size in bytes otherwise.
        return minBufferSize >= 0;
    }
}
