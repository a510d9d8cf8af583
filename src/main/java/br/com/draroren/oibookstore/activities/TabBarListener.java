package br.com.draroren.oibookstore.activities;

/**
 * Interface used to notify any tab selection change.
 *
 */
public interface TabBarListener {

    /**
     * Identifier to MyBooks TabBar component.
     */
    static final int MY_BOOKS_TAB = 0;

    /**
     * Identifier to Recommended TabBar component.
     */
    static final int RECOMMENDED_TAB = 1;

    /**
     *  Identifier to Library TabBar component.
     */
    static final int LIBRARY_TAB = 2;

    /**
     *  Identifier to My Magazines TabBar component.
     */
    static final int MY_MAGAZINES_TAB = 3;

    /**
     *  Identifier to Magazines Store TabBar component.
     */
    static final int MAGAZINES_STORE_TAB = 4;

    /**
     * Notifies each component any selected tab change.
     * @param selectedTab tab identifier.
     */
    void tabSelectionChange(int selectedTab);
}
