package br.com.draroren.oibookstore.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import br.com.draroren.oibookstore.interfaces.OnMesureDoneListener;

/**
 * WebView that tells a listener its size once it is known and every time it changes, so the
 * content can be laid out in pages of that size.
 */
public class MesuredWebView extends WebView {
    /** Listener notified with the view's width and height. */
    private OnMesureDoneListener mOnMesureDoneListener;

    public MesuredWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the listener notified of the view's size. If the size is already known, the listener
     * is notified at once.
     * 
     * @param listener The listener, or null to stop the notifications.
     */
    public void setOnMesureDoneListener(OnMesureDoneListener listener) {
        mOnMesureDoneListener = listener;

        if (getWidth() > 0 && getHeight() > 0) {
            notifyMesureDone(getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A view not laid out yet has no size: nothing to tell.
        if (w > 0 && h > 0) {
            notifyMesureDone(w, h);
        }
    }

    /**
     * Passes the size to the listener, if any.
     */
    private void notifyMesureDone(int width, int height) {
        if (mOnMesureDoneListener != null) {
            mOnMesureDoneListener.onMesureDone(width, height);
        }
    }
}
