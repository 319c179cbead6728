/*
 * A sleep-timer keypad screen showing hours and minutes as four digits, HH MM. The digits start
 * from the saved timer setting or from saved instance state. Digit keys shift entries in from the
 * right, delete shifts them back out, and a long press clears them all. updateDisplay redraws the
 * digits and enables or disables delete and confirm depending on whether the duration is non-zero.
 * confirm loads the passed-in scanner into MediaEngine if it is not already loaded, stores and
 * applies the timer, then goes back.
 */
package com.selvito.scanner.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvito.scanner.R;
import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.Logger;
import com.selvito.scanner.core.MediaEngine;
import com.selvito.scanner.core.ScannerItem;
import com.selvito.scanner.core.SettingsStore;

import java.util.Locale;

public class TimerFragment extends BaseFragment
{
    private View closeButton;
    private View deleteButton;
    private View confirmButton;
    private View confirmCircle;
    private View dividerLine;
    /**
     * Ordered so that the index of each button equals the digit it enters.
     */
    private View[] keypadButtons;
    private TextView hoursText;
    private TextView minutesText;

    private SettingsStore preferences;
    private MediaEngine engine;
    private ScannerItem scanner;

    /**
     * digit1 and digit2 are the tens and units of hours, and digit3 and digit4 the tens and units
     * of minutes. Each holds 0 to 9.
     */
    private int digit1;
    private int digit2;
    private int digit3;
    private int digit4;
    /**
     * False until the user first edits; while false, the next digit press replaces the shown time
     * instead of appending to it.
     */
    private boolean edited;

    /**
     * The scanner travels as a JSON string argument, so it survives the fragment being recreated.
     */
    public static Fragment newInstance(ScannerItem scanner)
    {
        Bundle args = new Bundle();
        if (scanner != null)
        {
            args.putString("scanner", scanner.toJsonString());
        }

        TimerFragment fragment = new TimerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Shifts digits left and puts the new one last, like a phone timer. Input is taken only while
     * digit1 is 0, which caps entry at four digits. Example: 0,0,1,2 plus 5 becomes 0,1,2,5, shown
     * as 01 25.
     */
    private void pressDigit(int digit)
    {
        if (!edited)
        {
            clearTime();
        }

        if (digit1 == 0)
        {
            digit1 = digit2;
            digit2 = digit3;
            digit3 = digit4;
            digit4 = digit;

            updateDisplay(true);
        }
    }

    /**
     * Shifts digits right, dropping the last and putting 0 in front. Example: 0,1,2,5 becomes
     * 0,0,1,2. Setting edited here lets typing continue from the remaining value.
     */
    private void deleteDigit()
    {
        edited = true;

        if (getDurationMillis() > 0)
        {
            digit4 = digit3;
            digit3 = digit2;
            digit2 = digit1;
            digit1 = 0;

            updateDisplay(true);
        }
    }

    /**
     * Hours and minutes fields are combined as written, so a minutes field above 59 simply adds
     * more time. Example: digits 0,1,3,0 give (1*60+30)*60 = 5400 s = 5,400,000 ms. The result is
     * 0 only when all four digits are 0.
     */
    private long getDurationMillis()
    {
        int duration = ((digit1 * 10 + digit2) * 60 + (digit3 * 10 + digit4)) * 60;
        return duration * 1000L;
    }

    private void clearTime()
    {
        edited = true;

        // Skipped when already zero, so an idle clear does no redraw.
        if (getDurationMillis() > 0)
        {
            digit1 = 0;
            digit2 = 0;
            digit3 = 0;
            digit4 = 0;

            updateDisplay(true);
        }
    }

    private void confirm()
    {
        if (getDurationMillis() > 0)
        {
            // Loads the scanner's stream only when it has one and the engine's current media tag
            // is a different scanner, so a scanner that is already loaded is left as it is.
            if (!scanner.getStream().isEmpty() && !scanner.equals(engine.getMediaTag()))
            {
                engine.loadMedia(scanner.getStream(), scanner);
            }

            preferences.setSleepTimer(getDurationMillis());
            engine.setSleepTimer(getDurationMillis());

            if (getActivity() != null)
            {
                getActivity().onBackPressed();
            }
        }
    }

    private void updateDisplay(boolean animate)
    {
        // Locale.US keeps the digits ASCII. The minutes text begins with a space to separate it
        // from the hours.
        hoursText.setText(String.format(Locale.US, "%d%d", digit1, digit2));
        minutesText.setText(String.format(Locale.US, " %d%d", digit3, digit4));

        if (getDurationMillis() > 0)
        {
            // The enabled state serves as a guard, so the fade and scale animations run only when
            // the state actually changes. With animate false the duration is 0, which sets the
            // final look at once; onCreateView uses this.
            if (!deleteButton.isEnabled())
            {
                deleteButton.setEnabled(true);
                deleteButton.animate().setDuration(animate ? 100 : 0).alpha(1.0F);
            }

            if (!confirmButton.isEnabled())
            {
                confirmButton.setEnabled(true);
                confirmCircle.animate().setDuration(animate ? 100 : 0).scaleX(1.0F).scaleY(1.0F);
            }

            // The divider takes the theme's accent color while a duration is set, and the divider
            // color otherwise. It is left unchanged if the attribute does not resolve.
            TypedValue tv = new TypedValue();
            if (dividerLine.getContext().getTheme().resolveAttribute(R.attr.colorAccent, tv, true))
            {
                dividerLine.setBackgroundColor(tv.data);
            }
        }
        else
        {
            if (deleteButton.isEnabled())
            {
                deleteButton.setEnabled(false);
                deleteButton.animate().setDuration(animate ? 100 : 0).alpha(0.5F);
            }

            if (confirmButton.isEnabled())
            {
                confirmButton.setEnabled(false);
                confirmCircle.animate().setDuration(animate ? 100 : 0).scaleX(0.0F).scaleY(0.0F);
            }

            TypedValue tv = new TypedValue();
            if (dividerLine.getContext().getTheme().resolveAttribute(R.attr.colorDivider, tv, true))
            {
                dividerLine.setBackgroundColor(tv.data);
            }
        }
    }

    @Override
    public void onResume()
    {
        Logger.logFormat("TimerFragment %08X - onResume", System.identityHashCode(this));

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Logger.logFormat("TimerFragment %08X - onSaveInstanceState", System.identityHashCode(this));

        super.onSaveInstanceState(outState);

        // Saving the digits and the edited flag keeps a partly typed entry across recreation, so
        // it is not reloaded from the stored timer.
        outState.putInt("digit1", digit1);
        outState.putInt("digit2", digit2);
        outState.putInt("digit3", digit3);
        outState.putInt("digit4", digit4);
        outState.putBoolean("edited", edited);
    }

    @Override
    public void onStart()
    {
        Logger.logFormat("TimerFragment %08X - onStart", System.identityHashCode(this));

        super.onStart();
    }

    @Override
    public void onStop()
    {
        Logger.logFormat("TimerFragment %08X - onStop", System.identityHashCode(this));

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.logFormat("TimerFragment %08X - onCreateView", System.identityHashCode(this));

        View view = inflater.inflate(R.layout.timer_fragment, container, false);

        preferences = SettingsStore.getInstance(view.getContext());
        engine = MediaEngine.getInstance(view.getContext());

        // Without arguments a default ScannerItem is used; otherwise it is parsed from the JSON
        // string that newInstance stored.
        scanner = getArguments() == null ? new ScannerItem() : new ScannerItem(getArguments().getString("scanner"));

        closeButton = view.findViewById(R.id.timer_fragment_close_button);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (getActivity() != null)
                {
                    getActivity().onBackPressed();
                }
            }
        });

        deleteButton = view.findViewById(R.id.timer_fragment_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                deleteDigit();
            }
        });
        deleteButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                clearTime();
                return true;
            }
        });

        confirmButton = view.findViewById(R.id.timer_fragment_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                confirm();
            }
        });

        confirmCircle = view.findViewById(R.id.timer_fragment_confirm_circle);
        // Sets the confirm circle's elevation states, passing 6 and 12.
        AppUtils.setElevationStates(confirmCircle, 6.0F, 12.0F);

        dividerLine = view.findViewById(R.id.timer_fragment_divider_line);

        keypadButtons = new View[]
        {
            view.findViewById(R.id.timer_fragment_keypad_0),
            view.findViewById(R.id.timer_fragment_keypad_1),
            view.findViewById(R.id.timer_fragment_keypad_2),
            view.findViewById(R.id.timer_fragment_keypad_3),
            view.findViewById(R.id.timer_fragment_keypad_4),
            view.findViewById(R.id.timer_fragment_keypad_5),
            view.findViewById(R.id.timer_fragment_keypad_6),
            view.findViewById(R.id.timer_fragment_keypad_7),
            view.findViewById(R.id.timer_fragment_keypad_8),
            view.findViewById(R.id.timer_fragment_keypad_9)
        };

        for (int i = 0; i < keypadButtons.length; ++i)
        {
            // A final copy of the loop index, captured by the listener as the digit to enter.
            final int index = i;

            keypadButtons[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    pressDigit(index);
                }
            });
        }

        hoursText = view.findViewById(R.id.timer_fragment_hours_text);
        minutesText = view.findViewById(R.id.timer_fragment_minutes_text);

        if (savedInstanceState != null)
        {
            digit1 = savedInstanceState.getInt("digit1");
            digit2 = savedInstanceState.getInt("digit2");
            digit3 = savedInstanceState.getInt("digit3");
            digit4 = savedInstanceState.getInt("digit4");
            edited = savedInstanceState.getBoolean("edited");
        }
        else
        {
            // A negative stored value counts as 0. Hours are capped at 99, and the leftover
            // minutes are capped at 99 so that each fits in two digits. Example: 5,400,000 ms is
            // 90 minutes, giving 1 hour and 30 minutes, so the digits are 0,1,3,0. A value of 7000
            // minutes gives 116 hours, capped to 99, with 1060 leftover minutes capped to 99.
            long timerMillis = preferences.getSleepTimer();
            long minutes = timerMillis >= 0 ? timerMillis / 60 / 1000 : 0;

            long hours = minutes / 60;
            if (hours > 99)
            {
                hours = 99;
            }

            if (hours > 0)
            {
                minutes -= hours * 60;
            }

            if (minutes > 99)
            {
                minutes = 99;
            }

            digit1 = (int) (hours / 10);
            digit2 = (int) (hours % 10);
            digit3 = (int) (minutes / 10);
            digit4 = (int) (minutes % 10);
            // Starting unedited means the first digit press clears this loaded time.
            edited = false;
        }

        // Not animated, so the buttons take their initial state without visible motion.
        updateDisplay(false);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        Logger.logFormat("TimerFragment %08X - onDestroyView", System.identityHashCode(this));

        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        Logger.logFormat("TimerFragment %08X - onPause", System.identityHashCode(this));

        super.onPause();
    }
}
