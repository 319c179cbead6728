/*
 * Dialog-style activity that shows a title, a message and up to three buttons, with all text taken
 * from the intent extras "title", "message", "confirm", "dismiss" and "neutral". The confirm,
 * dismiss and neutral buttons finish with RESULT_OK, RESULT_CANCELED and RESULT_FIRST_USER. Each
 * one passes the launching intent back as the result data, so the caller gets its own extras
 * returned along with the choice.
 */
package com.selvito.scanner.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvito.scanner.R;
import com.selvito.scanner.core.AppUtils;
import com.selvito.scanner.core.Logger;

public class PromptActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logs the identity hash so the create and destroy lines of one instance can be paired.
        Logger.logFormat("PromptActivity %08X - onCreate", System.identityHashCode(this));
        super.onCreate(savedInstanceState);
        //
        //  Initialize
        setContentView(R.layout.prompt_activity);
        //
        //  Resize activity for large screens
        final int smallestScreenWidthPx = AppUtils.getSmallestScreenWidthPx(this);
        // Caps the width at 400dp but never beyond the screen's smallest side; for example, at
        // density 2, 400dp is 800px, so a 720px-wide phone gets 720px.
        final int dialogWidthPx = Math.min(AppUtils.dpToPixelsInt(this, 400), smallestScreenWidthPx);
        getWindow().setLayout(dialogWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
        //
        //  Configure action
        setFinishOnTouchOutside(false);
        //
        //  Show prompt (title)
        final Intent intent = getIntent();
        final String title = intent.getStringExtra("title");
        final TextView titleText = findViewById(R.id.prompt_activity_title_text);
        // A missing title hides the view entirely instead of leaving an empty line.
        if (title != null) {
            titleText.setText(title);
        } else {
            titleText.setVisibility(View.GONE);
        }
        //
        //  Show prompt (message)
        final String message = intent.getStringExtra("message");
        final TextView promptText = findViewById(R.id.prompt_activity_message_text);
        // The message is not checked, so a missing extra shows an empty text.
        promptText.setText(message);
        //
        //  Show action button (positive)
        final String buttonConfirm = intent.getStringExtra("confirm");
        final TextView confirmButton = findViewById(R.id.prompt_activity_confirm_button);
        // A missing label hides the button; its listener is still attached but cannot be tapped
        // while the button is gone.
        if (buttonConfirm != null) {
            confirmButton.setText(buttonConfirm);
        } else {
            confirmButton.setVisibility(View.GONE);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning getIntent() sends the caller's own extras back with the result.
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        });
        //
        //  Show action button (negative)
        final String buttonDismiss = intent.getStringExtra("dismiss");
        final TextView dismissButton = findViewById(R.id.prompt_activity_dismiss_button);
        if (buttonDismiss != null) {
            dismissButton.setText(buttonDismiss);
        } else {
            dismissButton.setVisibility(View.GONE);
        }
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
            }
        });
        //
        //  Show action button (neutral)
        final String buttonNeutral = intent.getStringExtra("neutral");
        final TextView neutralButton = findViewById(R.id.prompt_activity_neutral_button);
        if (buttonNeutral != null) {
            neutralButton.setText(buttonNeutral);
        } else {
            neutralButton.setVisibility(View.GONE);
        }
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_FIRST_USER lets the caller tell the neutral choice apart from OK and
                // cancel.
                setResult(Activity.RESULT_FIRST_USER, getIntent());
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        Logger.logFormat("PromptActivity %08X - onDestroy", System.identityHashCode(this));
        super.onDestroy();
    }
}
