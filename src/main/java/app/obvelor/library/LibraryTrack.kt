package app.obvelor.library

import java.io.File

/**
 * One audio file in the library, together with the state of its prepared wire rendition.
 *
 * [wirePath] / [wireExt] / [size] describe the wire rendition; [preparedMtime] records the
 * source's modification time at preparation, so a changed source is no longer prepared.
 */
data class LibraryTrack(
    val id: String,
    val title: String,                  // display title
    val artist: String,
    val durationMs: Long,
    val sourcePath: String,             // path to the source file
    val sourceExt: String,              // mp3 / wav / ogg / ...
    val sourceMtime: Long,              // last-modified time of the source file
    val wirePath: String? = null,       // path to the wire-rendition file
    val wireExt: String? = null,        // wire-rendition extension
    val trackKey: String? = null,       // cache key of the wire rendition
    val size: Long = 0L,                // wire rendition byte length
    val preparedMtime: Long = 0L,       // sourceMtime at prepare time: changed source → not prepared
    val error: String? = null,          // prepare failure of this track
) {
    /**
     * True when a key and wire file exist, the source has not changed since preparation and
     * the wire file on disk has the expected length.
     */
    val isPrepared: Boolean
        get() = trackKey != null && wirePath != null && preparedMtime == sourceMtime &&
            File(wirePath).length() == size

    /**
     * Null only when wirePath is null. The file is not checked for existence or against
     * isPrepared, so a non-null value can point at a stale or missing rendition.
     */
    val wireFile: File? get() = wirePath?.let(::File)
}
