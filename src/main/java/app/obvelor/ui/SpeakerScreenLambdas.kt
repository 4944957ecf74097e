package app.obvelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Button content lambdas shared by the speaker screen's outlined buttons.
internal val cancelButtonContent: @Composable RowScope.() -> Unit = { CancelLabel() }

/**
 * Top-level vals are created once, so every caller reuses the same lambda instance.
 */
internal val findAnotherPartyButtonContent: @Composable RowScope.() -> Unit = { FindAnotherPartyLabel() }

internal val leaveButtonContent: @Composable RowScope.() -> Unit = { LeaveLabel() }
