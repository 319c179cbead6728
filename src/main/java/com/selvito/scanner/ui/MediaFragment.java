/*
 * Shows a collapsible bar for the media that the shared MediaEngine has loaded: its title, a
 * loading, playing or stopped indicator, and play/pause, stop and open buttons. The view starts
 * hidden, and updateState alone decides its visibility and contents by reading the engine.
 * updateState runs in onStart and on each MediaEngineStatus event. Those events arrive only
 * between onStart and onStop, while the fragment is subscribed to the EventBus. The buttons only
 * call the engine; the view changes the next time updateState runs.
 */
package com.selvito.scanner.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvito.scanner.R;
import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.EventBus;
import com.selvito.scanner.core.Logger;
import com.selvito.scanner.core.MediaEngine;
import com.selvito.scanner.core.ScannerItem;

public class MediaFragment extends BaseFragment implements EventBus.EventSubscriber
{
    public MediaFragment()
    {
        super();
    }

    /**
     * Shared engine, set in onCreateView; updateState and every click handler read it.
     */
    private MediaEngine engine;
    private View openButton;
    private ProgressBar loadingView;
    private ImageView playingView;
    private ImageView stoppedView;
    private TextView titleText;
    private ImageView playButton;
    private ImageView stopButton;

    /**
     * Can run on every status event: each branch checks the current visibility or animation before
     * changing anything, so repeated calls do not restart animations.
     */
    private void updateState()
    {
        View mediaView = getView();

        // Returns while the view does not exist or is not attached to a window, e.g. before
        // onCreateView or after onDestroyView.
        if ((mediaView == null) || (mediaView.getWindowToken() == null))
        {
            return;
        }

        // No media URL means the bar is hidden: with an animation while the fragment is resumed,
        // or at once otherwise.
        if (engine.getMediaUrl() == null)
        {
            if (mediaView.getVisibility() != View.GONE)
            {
                if (isResumed())
                {
                    // Skips starting a second collapse while one is still running on the view.
                    if (!(mediaView.getAnimation() instanceof CollapseAnimation))
                    {
                        Animation animation = new CollapseAnimation(mediaView);

                        mediaView.startAnimation(animation);
                    }
                }
                else
                {
                    mediaView.clearAnimation();

                    mediaView.setVisibility(View.GONE);
                }
            }

            return;
        }

        // Cancels any running collapse, which would otherwise hide the view when it finished even
        // though media is present again.
        mediaView.clearAnimation();

        mediaView.setVisibility(View.VISIBLE);

        // The title is shown only for a ScannerItem tag; any other tag, or none, passes null,
        // which leaves the text empty.
        Object mediaTag = engine.getMediaTag();

        String mediaTitle = null;

        if (mediaTag instanceof ScannerItem)
        {
            ScannerItem item = (ScannerItem)mediaTag;

            mediaTitle = item.getTitle();
        }

        titleText.setText(mediaTitle);

        boolean isPlaying = engine.isPlaying();

        boolean isLoading = engine.isLoading();

        // Exactly one of the three indicators is visible. The visibility check means repeated
        // updates leave the playing drawable's animation running instead of restarting it.
        if (isPlaying)
        {
            if (playingView.getVisibility() != View.VISIBLE)
            {
                playingView.setVisibility(View.VISIBLE);

                loadingView.setVisibility(View.GONE);

                stoppedView.setVisibility(View.GONE);

                if (playingView.getDrawable() instanceof Animatable)
                {
                    ((Animatable)playingView.getDrawable()).start();
                }
            }
        }
        else
        {
            if (isLoading)
            {
                if (loadingView.getVisibility() != View.VISIBLE)
                {
                    loadingView.setVisibility(View.VISIBLE);

                    playingView.setVisibility(View.GONE);

                    stoppedView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (stoppedView.getVisibility() != View.VISIBLE)
                {
                    stoppedView.setVisibility(View.VISIBLE);

                    loadingView.setVisibility(View.GONE);

                    playingView.setVisibility(View.GONE);
                }
            }
        }

        // Loading counts as playing for the icon, so the button shows pause while media is
        // loading.
        if (isPlaying || isLoading)
        {
            playButton.setImageResource(R.drawable.icon_pause);
        }
        else
        {
            playButton.setImageResource(R.drawable.icon_play);
        }
    }

    @Override
    public void onResume()
    {
        Logger.logFormat("MediaFragment %08X - onResume", System.identityHashCode(this));

        super.onResume();
    }

    @Override
    public void onStart()
    {
        Logger.logFormat("MediaFragment %08X - onStart", System.identityHashCode(this));

        super.onStart();

        // Refreshes before subscribing because status events sent while the fragment was stopped
        // were not received.
        updateState();

        EventBus.subscribe(this);
    }

    @Override
    public void onStop()
    {
        Logger.logFormat("MediaFragment %08X - onStop", System.identityHashCode(this));

        super.onStop();

        // Unsubscribes in onStop, matching the subscribe in onStart, so events stop reaching the
        // fragment once it is stopped.
        EventBus.unsubscribe(this);
    }

    @Override
    public void onEventBusEvent(EventBus.Event event)
    {
        // MediaEngineStatus events are not logged here; every other event name is.
        if (!event.isNamed("MediaEngineStatus"))
        {
            Logger.logFormat("MediaFragment %08X - onEventBusEvent: %s", System.identityHashCode(this), event.getName());
        }

        if (event.isNamed("MediaEngineStatus"))
        {
            // An error string in the status event is shown as a toast, but only while the activity
            // exists and has window focus.
            String error = (String)event.getProperty("error", null);

            if ((error != null) && (getActivity() != null) && getActivity().hasWindowFocus())
            {
                AppUtils.showToast(getActivity(), error);
            }

            updateState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.logFormat("MediaFragment %08X - onCreateView", System.identityHashCode(this));

        View fragmentView = inflater.inflate(R.layout.media_fragment, container, false);

        engine = MediaEngine.getInstance(fragmentView.getContext());

        openButton = fragmentView.findViewById(R.id.media_fragment_open_button);

        openButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Object mediaTag = engine.getMediaTag();

                // Opens the player only for a ScannerItem tag. The item goes as a JSON string
                // under the "scanner" extra, and FLAG_ACTIVITY_CLEAR_TOP closes any activities
                // above an existing PlayerActivity in the task.
                if ((mediaTag instanceof ScannerItem) && (getActivity() != null))
                {
                    ScannerItem item = (ScannerItem)mediaTag;
                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("scanner", item.toJsonString());
                    startActivity(intent);
                }
            }
        });

        loadingView = fragmentView.findViewById(R.id.media_fragment_loading_view);

        Drawable indeterminateDrawable = loadingView.getIndeterminateDrawable();

        // Tints the spinner with the theme's colorIcon attribute when the theme defines it; SRC_IN
        // keeps the drawable's shape and replaces its color.
        if (indeterminateDrawable != null)
        {
            TypedValue typedValue = new TypedValue();

            if (loadingView.getContext().getTheme().resolveAttribute(R.attr.colorIcon, typedValue, true))
            {
                indeterminateDrawable.setColorFilter(new PorterDuffColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN));
            }
        }

        // All three indicators start hidden, so updateState's visibility checks switch exactly one
        // of them on the first time.
        loadingView.setVisibility(View.GONE);

        playingView = fragmentView.findViewById(R.id.media_fragment_playing_view);

        playingView.setVisibility(View.GONE);

        stoppedView = fragmentView.findViewById(R.id.media_fragment_stopped_view);

        stoppedView.setVisibility(View.GONE);

        titleText = fragmentView.findViewById(R.id.media_fragment_title_text);

        playButton = fragmentView.findViewById(R.id.media_fragment_play_button);

        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // One button toggles: an active engine is stopped, and otherwise playback starts.
                if (engine.isActive())
                {
                    engine.stopMedia();
                }
                else
                {
                    engine.playMedia();
                }
            }
        });

        stopButton = fragmentView.findViewById(R.id.media_fragment_stop_button);

        stopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                engine.unloadMedia();
            }
        });

        // The bar starts hidden; updateState makes it visible once the engine has a media URL.
        fragmentView.setVisibility(View.GONE);

        return fragmentView;
    }

    @Override
    public void onDestroyView()
    {
        Logger.logFormat("MediaFragment %08X - onDestroyView", System.identityHashCode(this));

        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        Logger.logFormat("MediaFragment %08X - onPause", System.identityHashCode(this));

        super.onPause();
    }

    /* Slides the view down by its own height, then hides it. */
    private static class CollapseAnimation extends Animation
    {
        /**
         * View being collapsed; the animation itself hides the view when it ends.
         */
        private View view;
        private int targetHeight;

        /**
         * Clears any running animation and makes the view visible before measuring. measure(0, 0)
         * passes UNSPECIFIED for both dimensions, so the slide distance is the view's natural
         * height. The duration is 150 ms.
         */
        public CollapseAnimation(View view)
        {
            super();

            this.view = view;
            this.view.clearAnimation();
            this.view.setVisibility(View.VISIBLE);
            this.view.measure(0, 0);
            targetHeight = this.view.getMeasuredHeight();
            setDuration(150);
        }

        /**
         * The translation is targetHeight times interpolatedTime, e.g. 60 px at 0.5 for a view 120
         * px high. On the last frame the animation clears itself and sets the view GONE so it
         * stops taking space.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation)
        {
            int translation = (int)(targetHeight * interpolatedTime);
            transformation.getMatrix().setTranslate(0, translation);
            if (interpolatedTime >= 1)
            {
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }
        }
    }
}
