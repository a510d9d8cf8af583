package com.draroren.corelibrary.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base class of the core library's screens (support library FragmentActivity, so they run on
 * every Android version the library supports).
 */
public class BaseFragmentActivity extends FragmentActivity {
}
