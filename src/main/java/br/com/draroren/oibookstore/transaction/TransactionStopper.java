/*
 * Sentinel that ends the tracker loop when taken from the queue; executing it does nothing and
 * reports success.
 */
package br.com.draroren.oibookstore.transaction;

import android.content.ContentValues;
import android.content.Context;

public class TransactionStopper implements Transaction {

    @Override
    public boolean executeTransaction(Context context, ContentValues cv) {
        return true;
    }
}
