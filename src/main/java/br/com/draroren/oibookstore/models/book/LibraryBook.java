/*
 * A book from the remote catalogue, adding a description and a territory permission to Book;
 * equality and hash use only the id.
 */
package br.com.draroren.oibookstore.models.book;

public final class LibraryBook extends Book {

    private String mDescription;

    private String mTerritoryPermission;

    public final String getDescription() {
        return mDescription;
    }

    public final void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public final String getTerritoryPermission() {
        return mTerritoryPermission;
    }

    public final void setTerritoryPermission(String mTerritoryPermission) {
        this.mTerritoryPermission = mTerritoryPermission;
    }

    /**
     * Two LibraryBooks are equal when their ids match, whatever their other fields;
     * LibraryBookManager relies on this in retainAll and removeAll.
     */
    @Override
    public boolean equals(Object o) {
        boolean retval = (o instanceof LibraryBook);
        retval = retval && (getId() == ((Book) o).getId());
        return retval;
    }

    @Override
    public int hashCode() {
        return getId();
    }

}
