package app.obvelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Button content lambdas shared by the speaker screen's outlined buttons.
internal val lambda1: @Composable RowScope.() -> Unit = { SpeakerScreenLambda1() }

/**
 * Top-level vals are created once, so every caller reuses the same lambda instance.
 */
internal val lambda2: @Composable RowScope.() -> Unit = { FindAnotherPartyLabel() }

internal val lambda3: @Composable RowScope.() -> Unit = { LeaveLabel() }
