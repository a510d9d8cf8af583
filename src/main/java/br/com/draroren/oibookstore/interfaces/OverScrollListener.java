package br.com.draroren.oibookstore.interfaces;

/**
 * Interface used to inform that there is an over scrolling direction.
 * 
 */
public interface OverScrollListener {
    
    /**
     * Only horizontal directions exist, so vertical over scrolling cannot be reported through this
     * listener.
     */
    public enum Direction {
        LEFT,
        RIGHT
    }

    /**
     * The over scroll direction. May be {@link Direction#RIGHT} or
     * {@link Direction#LEFT}.
     * 
     * @param direction
     *            the over scrolling direction as described in {@link Direction}
     */
    public void overScrolling(Direction direction);
}
