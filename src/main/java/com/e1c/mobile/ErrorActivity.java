/*
 * Error screen that opens with a generic message. The stack button hides itself, shows the copy
 * button and replaces the text with the intent's "stack" extra. The copy button puts the shown
 * text on the clipboard, and the close button finishes the activity.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ErrorActivity extends Activity implements View.OnClickListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A touch outside the window does not finish the activity.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_error);
        ((TextView) findViewById(R.id.stackTrace)).setText(R.string.errorHadOccurred);

        ((Button) findViewById(R.id.closeButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.copyButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.stackTButton)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.closeButton) {
            finish();
        } else if (id == R.id.copyButton) {
            // Copies whatever the text view currently shows, which is the generic message until
            // the stack has been revealed.
            Clipboard.setClip(this, "text", null, ((TextView) findViewById(R.id.stackTrace)).getText().toString(), null, null, false);
        } else if (id == R.id.stackTButton) {
            v.setVisibility(View.GONE);
            ((Button) findViewById(R.id.copyButton)).setVisibility(View.VISIBLE);
            // A missing extra gives null, which the text view shows as empty text.
            String stack = getIntent().getStringExtra("stack");
            ((TextView) findViewById(R.id.stackTrace)).setText(stack);
        }
    }
}
