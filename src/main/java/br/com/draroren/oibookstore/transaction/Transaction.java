/*
 * Unit of work for the tracker; returning false makes it queue the transaction again.
 */
package br.com.draroren.oibookstore.transaction;

import android.content.ContentValues;
import android.content.Context;

public interface Transaction {
    boolean executeTransaction(Context context, ContentValues cv);
}
