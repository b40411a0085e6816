/*
 * Defines five tabs, each pairing a display label with a filled Material icon vector.
 */
package com.altarel.tracker.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The order of the constants sets their ordinals and the order of values(), so moving a constant
 * changes any position derived from either.
 */
enum class Tab(val label: String, val icon: ImageVector) {
    HOME("Home", Icons.Default.Home),
    CATALOG("Catalog", Icons.Default.Inventory2),
    CREDIT("Credit", Icons.Default.Handshake),
    PORTFOLIO("Portfolio", Icons.Default.BarChart),
    HISTORY("History", Icons.Default.History)
}
