/*
 * An EditText that tells an optional listener about the Back key before the input method handles
 * the key event, then lets normal pre-IME dispatch go on.
 */
package br.com.draroren.oibookstore.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ImeEditText extends EditText {
    private ImeBackListener imeBackListener;

    public ImeEditText(Context context) {
        super(context);
    }

    public ImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // With no listener set through onImeBackListener, events pass through unchanged. Only the
        // key code is checked, so the down and the up event of one Back press each call onImeBack.
        if (imeBackListener != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                imeBackListener.onImeBack();
            } 
        }
        // The event is not consumed here, so the input method and the view still get Back as
        // usual.
        return super.dispatchKeyEventPreIme(event);
    }

    public interface ImeBackListener {
        public abstract void onImeBack();
    }
}
