package br.com.draroren.oibookstore.views;

import br.com.draroren.oibookstore.models.ScrollDirection;

/**
 * Callback notified with the direction of a scroll.
 *
 */
public interface ScrollListener {
    /**
     * Take appropriate action based on the given scroll direction.
     * 
     * @param direction The scroll direction.
     */
    public void scroll(ScrollDirection direction);
}
