/*
 * Shows the device audio effects from the shared MediaEngine as an equalizer, with one slider row
 * per band, and an amplifier with a single slider, each with an on/off switch. onCreateView builds
 * the rows from the engine's band count and hides any pane the engine cannot offer. The
 * unavailable view is shown only when both panes are hidden. User input flows one way: each switch
 * tap or user slider move calls updateEffects, which writes all values to the engine and then
 * calls updateViews to redraw from what the engine reports. onResume redraws from the engine, and
 * onPause asks it to save the effects.
 */
package com.selvito.scanner.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvito.scanner.R;
import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.Logger;
import com.selvito.scanner.core.MediaEngine;

import java.util.Locale;

public class EffectsFragment extends BaseFragment
{
    public EffectsFragment()
    {
        super();
    }

    /**
     * Builds the fragment with an empty arguments Bundle; nothing in this class reads arguments
     * back.
     */
    public static Fragment newInstance()
    {
        Bundle args = new Bundle();
        EffectsFragment fragment = new EffectsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared engine, fetched in onCreateView; the update methods and every listener read or write
     * it, so none of them may run before the view is created.
     */
    private MediaEngine engine;
    private View closeButton;
    private View equalizerPane;
    private View equalizerButton;
    private CompoundButton equalizerSwitch;
    private LinearLayout equalizerRows;
    /**
     * These three arrays are parallel, indexed by equalizer band and sized to
     * getEqualizerBandCount() in onCreateView; the loops below assume that count stays the same
     * while the view exists.
     */
    private TextView[] labelTexts;
    private TextView[] levelTexts;
    private SeekBar[] levelSliders;
    private View amplifierPane;
    private View amplifierButton;
    private CompoundButton amplifierSwitch;
    private SeekBar amplifierSlider;
    private TextView amplifierText;
    private View unavailableView;

    /**
     * Pushes the whole UI state to the engine, not just the control that changed, so one method
     * serves every switch and slider.
     */
    private void updateEffects()
    {
        Logger.logFormat("EffectsFragment %08X - updateEffects", System.identityHashCode(this));

        for (int i = 0; i < engine.getEqualizerBandCount(); i++)
        {
            // Slider progress counts steps of 100 engine units above the band's preset level; e.g.
            // preset -300 and progress 5 give level -300 + 500 = 200.
            int percent = levelSliders[i].getProgress();
            int presetLevel = engine.getEqualizerPresetLevel(i);
            int level = presetLevel + (percent * 100);
            engine.setEqualizerBandLevel(i, level);
        }

        engine.setEqualizerEnabled(equalizerSwitch.isChecked());

        engine.setAmplifierGain(amplifierSlider.getProgress() * 100);

        engine.setAmplifierEnabled(amplifierSwitch.isChecked());

        // Redrawing from the engine, rather than leaving the controls as moved, makes the views
        // show the values the engine now reports.
        updateViews();
    }

    /**
     * Reads every value back from the engine. setProgress called from code reports fromUser false,
     * so the slider listeners do not call updateEffects again and no update loop forms.
     */
    private void updateViews()
    {
        Logger.logFormat("EffectsFragment %08X - updateViews", System.identityHashCode(this));

        boolean equalizerEnabled = engine.isEqualizerEnabled();

        equalizerSwitch.setChecked(equalizerEnabled);

        for (int i = 0; i < engine.getEqualizerBandCount(); i++)
        {
            int level = engine.getEqualizerBandLevel(i);
            // Levels are shown divided by 100 as whole dB, truncated toward zero; e.g. 250 shows
            // "2 dB".
            levelTexts[i].setText(String.format(Locale.US, "%d dB", level / 100));
            // Disabled effects keep their values visible but are dimmed to half alpha, and their
            // sliders are disabled.
            levelTexts[i].setAlpha(equalizerEnabled ? 1.0f : 0.5f);
            labelTexts[i].setAlpha(equalizerEnabled ? 1.0f : 0.5f);

            // Inverse of the mapping in updateEffects: level 200 with preset -300 gives (200 +
            // 300) / 100 = 5, so a round trip returns the same progress.
            int percent = (level - engine.getEqualizerPresetLevel(i)) / 100;
            levelSliders[i].setProgress(percent);
            levelSliders[i].setEnabled(equalizerEnabled);
        }

        boolean amplifierEnabled = engine.isAmplifierEnabled();

        int amplifierGain = engine.getAmplifierGain();
        // Gain uses the same scale, so one number is both the dB text and the slider progress;
        // e.g. gain 600 gives 6.
        int amplifierPercent = amplifierGain / 100;
        amplifierText.setText(String.format(Locale.US, "%d dB", amplifierPercent));
        amplifierText.setAlpha(amplifierEnabled ? 1.0f : 0.5f);

        amplifierSwitch.setChecked(amplifierEnabled);

        amplifierSlider.setProgress(amplifierPercent);
        amplifierSlider.setEnabled(amplifierEnabled);
    }

    @Override
    public void onResume()
    {
        Logger.logFormat("EffectsFragment %08X - onResume", System.identityHashCode(this));

        super.onResume();

        // Redraws after super.onResume so the controls match the engine each time the fragment
        // comes back.
        updateViews();
    }

    @Override
    public void onStart()
    {
        Logger.logFormat("EffectsFragment %08X - onStart", System.identityHashCode(this));

        super.onStart();
    }

    @Override
    public void onStop()
    {
        Logger.logFormat("EffectsFragment %08X - onStop", System.identityHashCode(this));

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.logFormat("EffectsFragment %08X - onCreateView", System.identityHashCode(this));

        // Set when the equalizer or amplifier pane is available; while it stays false the
        // unavailable view remains shown.
        boolean someGoodStuff = false;

        View fragmentView = inflater.inflate(R.layout.effects_fragment, container, false);

        engine = MediaEngine.getInstance(fragmentView.getContext());

        closeButton = fragmentView.findViewById(R.id.effects_fragment_close_button);

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // getActivity() is null once the fragment is detached, and the click is then
                // ignored.
                if (getActivity() != null)
                {
                    getActivity().onBackPressed();
                }
            }
        });

        equalizerPane = fragmentView.findViewById(R.id.effects_fragment_equalizer_pane);

        // A band count of zero hides the equalizer pane; the arrays below then have length zero
        // and the row loop does nothing.
        if (engine.getEqualizerBandCount() > 0)
        {
            someGoodStuff = true;
        }
        else
        {
            equalizerPane.setVisibility(View.GONE);
        }

        equalizerButton = fragmentView.findViewById(R.id.effects_fragment_equalizer_button);

        // Tapping the whole row toggles the switch and applies the change. The listener reads
        // equalizerSwitch, which is assigned a few lines below; that works because the listener
        // runs only on a click after onCreateView returns.
        equalizerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                equalizerSwitch.toggle();
                updateEffects();
            }
        });

        equalizerSwitch = fragmentView.findViewById(R.id.effects_fragment_equalizer_switch);

        equalizerRows = fragmentView.findViewById(R.id.effects_fragment_equalizer_rows);

        // Clears any rows already in the container so it holds exactly one row per band, matching
        // the arrays.
        equalizerRows.removeAllViews();

        levelTexts = new TextView[engine.getEqualizerBandCount()];

        labelTexts = new TextView[engine.getEqualizerBandCount()];

        levelSliders = new SeekBar[engine.getEqualizerBandCount()];

        for (int i = 0; i < engine.getEqualizerBandCount(); i++)
        {
            View rowView = inflater.inflate(R.layout.equalizer_item, equalizerRows, false);

            TextView levelText = rowView.findViewById(R.id.equalizer_item_level_text);

            TextView labelText = rowView.findViewById(R.id.equalizer_item_label_text);

            // Band frequency divided by 1000 is shown as whole Hz; e.g. 60000 shows "60 Hz".
            labelText.setText(String.format(Locale.US, "%d Hz", engine.getEqualizerBandFrequency(i) / 1000));

            SeekBar levelSlider = rowView.findViewById(R.id.equalizer_item_level_slider);

            // The slider spans the preset level up to the band's maximum in steps of 100; e.g. max
            // 1500 and preset -300 give a max of 18. Progress starts at 0, so the slider's range
            // begins at the preset level.
            int sliderMax = (engine.getEqualizerBandMaxLevel(i) - engine.getEqualizerPresetLevel(i)) / 100;

            levelSlider.setMax(sliderMax);

            levelSlider.setThumbOffset(AppUtils.dpToPixelsInt(fragmentView.getContext(), 3));

            // One key press moves one step, which updateEffects turns into 100 engine units.
            levelSlider.setKeyProgressIncrement(1);

            levelSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only moves made by the user are applied to the engine.
                    if (fromUser)
                    {
                        updateEffects();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            levelTexts[i] = levelText;

            labelTexts[i] = labelText;

            levelSliders[i] = levelSlider;

            // Rows are added in band order, so row i and array slot i both refer to band i.
            equalizerRows.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        amplifierPane = fragmentView.findViewById(R.id.effects_fragment_amplifier_pane);

        // The amplifier pane shows only when getAmplifierMaxLevel() is positive, and the slider
        // below takes its max from the same value / 100.
        if (engine.getAmplifierMaxLevel() > 0)
        {
            someGoodStuff = true;
        }
        else
        {
            amplifierPane.setVisibility(View.GONE);
        }

        amplifierButton = fragmentView.findViewById(R.id.effects_fragment_amplifier_button);

        // Same pattern as the equalizer row: amplifierSwitch is assigned below and is read only on
        // a click.
        amplifierButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                amplifierSwitch.toggle();
                updateEffects();
            }
        });

        amplifierSwitch = fragmentView.findViewById(R.id.effects_fragment_amplifier_switch);

        amplifierSlider = fragmentView.findViewById(R.id.effects_fragment_amplifier_slider);

        amplifierSlider.setMax(engine.getAmplifierMaxLevel() / 100);

        amplifierSlider.setThumbOffset(AppUtils.dpToPixelsInt(fragmentView.getContext(), 3));

        amplifierSlider.setKeyProgressIncrement(1);

        amplifierSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    updateEffects();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        amplifierText = fragmentView.findViewById(R.id.effects_fragment_amplifier_text);

        unavailableView = fragmentView.findViewById(R.id.effects_fragment_unavailable_view);

        // The unavailable view is hidden when either pane is shown; when neither is shown, it
        // stays visible while both panes are gone.
        if (someGoodStuff)
        {
            unavailableView.setVisibility(View.GONE);
        }

        return fragmentView;
    }

    @Override
    public void onDestroyView()
    {
        Logger.logFormat("EffectsFragment %08X - onDestroyView", System.identityHashCode(this));

        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        Logger.logFormat("EffectsFragment %08X - onPause", System.identityHashCode(this));

        super.onPause();

        // Runs after super.onPause, once the user leaves the screen, so the engine is asked to
        // save the last values set through updateEffects.
        engine.saveAudioEffects();
    }
}
