package app.obvelor.ui

import app.obvelor.ble.SpeakerClient

// Click handler for a discovered host entry: hands the chosen host to the caller.
internal fun hostPickAction(
    h: SpeakerClient.FoundHost,
    onPick: (SpeakerClient.FoundHost) -> Unit,
): () -> Unit = { onPick(h) }
