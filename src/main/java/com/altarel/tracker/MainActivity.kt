/*
 * Launches the app: schedules reminders, switches to edge-to-edge drawing, then shows AppRoot
 * inside TrackerTheme, fed by the AppViewModel.
 */
package com.altarel.tracker

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.altarel.tracker.ui.AppRoot
import com.altarel.tracker.ui.TrackerTheme

class MainActivity : ComponentActivity() {
    /**
     * Created lazily by viewModels(), so one instance outlives configuration changes such as
     * rotation.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Schedules the daily routine reminders.
        Reminders.schedule(this)
        // Draw behind the system bars, with a dark status bar style.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(Color.parseColor("#1D4ED8")))
        setContent {
            TrackerTheme {
                // Each new value emitted by the state flow recomposes AppRoot with it.
                val state by vm.state.collectAsState()
                AppRoot(state, vm)
            }
        }
    }
}
