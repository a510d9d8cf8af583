package br.com.draroren.oibookstore.activities;

/**
 * Listener Interface for foot bar in categories activity.
 */
public interface CategoryFootBarListener {

    /**
     * Notifies when config button is clicked.
     */
    void configClicked();
}
