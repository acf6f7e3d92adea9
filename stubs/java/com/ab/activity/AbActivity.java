/*
 * Stand-in for the AndBase library's AbActivity, which no registry serves: a plain
 * FragmentActivity, the only part the app uses (getSupportFragmentManager).
 */
package com.ab.activity;

import android.support.v4.app.FragmentActivity;

public class AbActivity extends FragmentActivity {
}
