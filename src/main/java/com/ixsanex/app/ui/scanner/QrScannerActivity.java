/*
 * Activity that, when created, sets its whole Compose content to a QrScannerScreen bound to this
 * activity, and holds no other behaviour.
 */
package com.ixsanex.app.ui.scanner;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

import kotlin.jvm.functions.Function2;

import scanner.QrScannerScreen;

/**
 * Hosts the QR scanner Compose content.
 */
public final class QrScannerActivity extends ComponentActivity {

    public static final int NO_FLAGS = 0x0;

    public boolean injected;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null parent composition makes this content the activity's root, and the screen is
        // wrapped as a tracked composable lambda.
        ComponentActivityKt.setContent(this, null, (Function2) new ComposableLambdaImpl(1177389978, true, new QrScannerScreen(this, 0)));
    }

}
