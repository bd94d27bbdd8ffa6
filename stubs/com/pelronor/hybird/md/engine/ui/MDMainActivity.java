/*
 * Stand-in for the hybrid host's main activity (not part of this project).
 */
package com.pelronor.hybird.md.engine.ui;

import android.app.Activity;

public class MDMainActivity extends Activity {
}
