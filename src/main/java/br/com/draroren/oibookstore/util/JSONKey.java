/*
 * Maps each constant to the literal JSON key string it holds, which callers read through getKey; a
 * constant's name is not its key, and several names differ from their strings.
 */
package br.com.draroren.oibookstore.util;

/**
 * This enum contains all the JSON keys that are used at MBooks, along
 * with the String representations of these keys.
 */
public enum JSONKey {

    /** Keys **/
    ID("id"),
    COVER_IMAGE("cover_image"),
    DOWNLOAD_URL("download_url"),
    DOWNLOAD_DATE("download_date"),
    TITLE("title"),
    AUTHORS("authors"),
    AUTHOR("author"),
    CATEGORIES("categories"),
    FORMAT("format"),
    PUBLISHER("publisher"),
    ISBN("isbn"),
    DESCRIPTION("description"),
    PUBLISH_DATE("publish_date"),
    PRICE("price"),
    LANGUAGE("language"),
    TYPE("type"),
    EDITIONS("editions"),
    EDITION_NUMBER("edition_number"),
    EDITION_YEAR("edition_year"),
    REFERENCE_PAGES("reference_pages"),
    COLLECTION("collection"),
    TERRITOTY_PERMISSION("territory_permission"),
    TRANSACTION("transaction"),
    EXPIRE_DATE("expire_date"),
    BOOKS("books"),
    LINK("link"),
    PASSWORD("password"),
    TOKEN("token"),
    PHONE("phone"),
    NEW_VERSION("new_version"),
    REQUIRED("required"),
    MESSAGE("message"),
    RESULT("result"),
    SIGNATURE("signature"),
    GOOD_THRU("good_thru"),
    RENT_LIMIT("rent_limit"),
    /**
     * Singular constant name, plural key: "available_rents".
     */
    AVAILABLE_RENT("available_rents"),
    NUMBER_OF_RENTS("number_of_rents"),
    CODE("code"),
    ERROR("error"),
    ITEMS("items"),
    /**
     * The key string here is "free_of_charge", so a lookup by the constant's name would miss it.
     */
    FREE("free_of_charge");

    /** Internal **/
    private String mKey;

    /**
     * Setup enum properties.
     */
    JSONKey(final String key) {
        // Set once per constant; getKey returns it unchanged.
        mKey = key;
    }

    /** Getters & Setters **/

    public String getKey() {
        // Use this, not name() or toString(), when reading or writing JSON.
        return mKey;
    }

}
