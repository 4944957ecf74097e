/*
 * Composable label, callable only inside a RowScope, that shows fixed "Leave" text at 16 sp in the
 * palette's danger color.
 */
package app.obvelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.LeaveLabel() {
    Text("Leave", color = Palette.danger, fontSize = 16.sp)
}
