/*
 * Entry activity: on creation it sets the Compose content to MainScreen inside AppTheme and keeps
 * no state of its own.
 */
package com.ixsanex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ixsanex.app.ui.MainScreen
import com.ixsanex.app.ui.theme.AppTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                MainScreen()
            }
        }
    }
}
