package br.com.draroren.oibookstore.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import br.com.draroren.oibookstore.R;

/**
 * Translucent overlay shown over the reader after its first page, explaining how to navigate
 * through the book. A tap anywhere closes it.
 */
public final class NavigationTransparentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.navigation_help);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap is complete when the finger is lifted.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            finish();

            // Fading transition back to the reader, as it came in
            overridePendingTransition(R.anim.screen_fade_in, R.anim.screen_fade_out);
        }

        return true;
    }
}
