/*
 * Holds the shared wire constants: protocol version and platform tag, GATT UUIDs, the frame
 * envelope sizes that StreamReassembler checks against, clock-sync ping timing, scheduling lead
 * times, tuning bounds and the speaker cap.
 */
package app.obvelor.protocol

/**
 * Wire protocol constants.
 */
object Protocol {
    const val VERSION = 1
    const val PLATFORM = "android"

    // GATT identifiers
    const val SERVICE_UUID = "7D2EA4A0-5C3B-4F1E-9A51-3B6C2F0E1A00"
    const val PSM_CHAR_UUID = "7D2EA4A1-5C3B-4F1E-9A51-3B6C2F0E1A00"
    const val INFO_CHAR_UUID = "7D2EA4A2-5C3B-4F1E-9A51-3B6C2F0E1A00"

    // Byte-frame envelope
    const val HEADER_SIZE = 5
    /**
     * StreamReassembler rejects any length field outside 1..this value, and because the length
     * includes the type byte, a payload can be at most 1,048,575 bytes.
     */
    const val MAX_FRAME_LENGTH = 1_048_576
    const val CHUNK_DATA_SIZE = 4096

    // Clock sync
    const val PING_BURST_COUNT = 20
    const val PING_BURST_INTERVAL_MS = 50L
    const val PING_PERIODIC_COUNT = 5
    const val PING_PERIOD_MS = 2_000L
    const val SYNC_MIN_SAMPLES = 5
    const val SYNC_WINDOW_NS = 30_000_000_000L // 30 s

    // Scheduling lead times
    const val START_LEAD_MS = 1_500L
    const val RESUME_LEAD_MS = 800L

    // Tuning thresholds
    const val HARD_RESYNC_MS = 40
    const val DELAY_MIN_MS = -200
    const val DELAY_MAX_MS = 500

    // Session
    const val MAX_SPEAKERS = 7
}
