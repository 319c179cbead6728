/*
 * Five-star rating dialog. Tapping star n calls setRating(n), which lights stars 1 to n and picks
 * the prompt and primary label by comparing n with the "threshold" extra. It also reveals the
 * three action buttons unless the "hide_action1" to "hide_action3" extras hide them. The rating
 * survives recreation through the saved instance state. The primary button finishes with result
 * code rating + 1 and the neutral button with 1, while the secondary button sets no result.
 */
package com.selvito.scanner.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvito.scanner.R;
import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.Logger;

public class RatingActivity extends BaseActivity {
    /**
     * Star views in order: index i is star i + 1.
     */
    private View[] starButtons;
    private TextView promptText;
    private TextView actionButton1;
    private TextView actionButton2;
    private TextView actionButton3;
    /**
     * Current rating from 0 to 5, where 0 means no star has been tapped yet.
     */
    private int rating;

    /**
     * Acts only if the view is not already GONE, so repeated calls never replay an animation; an
     * animationId of 0 skips the animation.
     */
    private void hideView(View view, int animationId) {
        if (view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
            //
            //  Animate view
            if (animationId != 0) {
                view.startAnimation(AppUtils.loadAnimation(this, animationId));
            }
        }
    }

    private void setRating(int value) {
        //
        //  Set rating
        rating = value;
        // Activates the first `rating` stars; for example, rating 3 activates indexes 0, 1 and 2
        // and clears 3 and 4.
        for (int i=0; i<starButtons.length; i++) {
            starButtons[i].setActivated(i < rating);
        }
        //
        //  Update UI
        if (rating >= getIntent().getIntExtra("threshold", 4)) {
            final String prompt = getString(R.string.rating_activity_prompt_2);
            // Runs only when the text actually changes. Hiding first matters because showView does
            // nothing to a view that is already VISIBLE, so without it the fade-in would not play.
            if (!prompt.contentEquals(promptText.getText())) {
                hideView(promptText, 0);
                showView(promptText, R.anim.fade_in);
                promptText.setText(prompt);
            }
            actionButton1.setText(R.string.rating_activity_action_1A);
        } else if (rating >= 1) {
            final String prompt = getString(R.string.rating_activity_prompt_3);
            if (!prompt.contentEquals(promptText.getText())) {
                hideView(promptText, 0);
                showView(promptText, R.anim.fade_in);
                promptText.setText(prompt);
            }
            actionButton1.setText(R.string.rating_activity_action_1B);
        } else {
            promptText.setText(R.string.rating_activity_prompt_1);
        }
        //
        //  Update primary action button
        if (rating > 0 && !getIntent().getBooleanExtra("hide_action1", false)) {
            showView(actionButton1, R.anim.fade_in);
        } else {
            hideView(actionButton1, 0);
        }
        //
        //  Update secondary action button
        if (rating > 0 && !getIntent().getBooleanExtra("hide_action2", false)) {
            showView(actionButton2, R.anim.fade_in);
        } else {
            hideView(actionButton2, 0);
        }
        //
        //  Update neutral action button
        if (rating > 0 && !getIntent().getBooleanExtra("hide_action3", false)) {
            showView(actionButton3, R.anim.fade_in);
        } else {
            hideView(actionButton3, 0);
        }
    }

    /**
     * Counterpart of hideView: acts only if the view is not already VISIBLE, and an animationId of
     * 0 skips the animation.
     */
    private void showView(View view, int animationId) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            //
            //  Animate view
            if (animationId != 0) {
                view.startAnimation(AppUtils.loadAnimation(this, animationId));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logFormat("RatingActivity %08X - onCreate", System.identityHashCode(this));
        super.onCreate(savedInstanceState);
        //
        //  Initialize
        setContentView(R.layout.rating_activity);
        //
        //  Resize activity for large screens
        final int smallestScreenWidthPx = AppUtils.getSmallestScreenWidthPx(this);
        // Same width rule as the prompt dialog but capped at 480dp.
        final int dialogWidthPx = Math.min(AppUtils.dpToPixelsInt(this, 480), smallestScreenWidthPx);
        getWindow().setLayout(dialogWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
        //
        //  Show prompt
        promptText = findViewById(R.id.rating_activity_prompt_text);
        //
        //  Configure star buttons
        starButtons = new View[5];
        starButtons[0] = findViewById(R.id.rating_activity_star_button_1);
        starButtons[1] = findViewById(R.id.rating_activity_star_button_2);
        starButtons[2] = findViewById(R.id.rating_activity_star_button_3);
        starButtons[3] = findViewById(R.id.rating_activity_star_button_4);
        starButtons[4] = findViewById(R.id.rating_activity_star_button_5);
        for (int i=0; i<starButtons.length; i++) {
            // A final copy of the loop index for the listener: star index 2 reports rating 3.
            final int starIndex = i;
            starButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setRating(starIndex + 1);
                }
            });
        }
        //
        //  Show action button (primary)
        actionButton1 = findViewById(R.id.rating_activity_action_button_1);
        actionButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps ratings 1 to 5 to codes 2 to 6, keeping them apart from 1, which the
                // neutral button uses, and from the default RESULT_CANCELED (0); rating 4 returns
                // 5.
                setResult(rating + 1);
                finish();
            }
        });
        //
        //  Show action button (secondary)
        actionButton2 = findViewById(R.id.rating_activity_action_button_2);
        actionButton2.setText(R.string.rating_activity_action_2);
        actionButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No setResult here, so the caller receives the default cancelled result.
                finish();
            }
        });
        //
        //  Show action button (neutral)
        actionButton3 = findViewById(R.id.rating_activity_action_button_3);
        actionButton3.setText(R.string.rating_activity_action_3);
        actionButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(1);
                finish();
            }
        });
        //
        //  Apply current rating
        setRating(savedInstanceState != null ? savedInstanceState.getInt("rating", 0) : 0);
    }

    @Override
    public void onDestroy() {
        Logger.logFormat("RatingActivity %08X - onDestroy", System.identityHashCode(this));
        super.onDestroy();
    }

    /**
     * Stores the rating under the same "rating" key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //
        //  Persist state
        outState.putInt("rating", rating);
    }
}
