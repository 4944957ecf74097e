/*
 * Copies audio chosen through content URIs into app-private storage, reads its tags, and later
 * converts each track to a wire file, falling back to the original file for a few formats. Every
 * change to the track list passes through the synchronized update, which publishes the new list on
 * the tracks flow and rewrites library.json. Imports, deletions and background preparation are
 * queued on one daemon thread, so they run one at a time in submission order, while
 * prepareBlocking may also run on a caller's own thread. The preparing and importing flows report
 * work in progress.
 */
package app.obvelor.library

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import app.obvelor.audio.Transcoder
import app.obvelor.protocol.JsonObjectReader
import app.obvelor.protocol.JsonObjectWriter
import app.obvelor.protocol.TrackKey
import app.obvelor.util.Slog
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Local track library; imports, prepares and persists tracks on a single background executor. */
class Library(private val context: Context) {
    private val dir = File(context.filesDir, "library").also { it.mkdirs() }
    private val wireDir = File(context.filesDir, "wire").also { it.mkdirs() }
    private val metaFile = File(context.filesDir, "library.json")
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ss-library").apply { isDaemon = true }
    }

    /**
     * load runs here, during construction and on the constructing thread, so metaFile must be
     * declared above this line or it is still null when read.
     */
    private val _tracks = MutableStateFlow(load())
    val tracks: StateFlow<List<LibraryTrack>> = _tracks.asStateFlow()

    private val _preparing = MutableStateFlow<Set<String>>(emptySet())
    val preparing: StateFlow<Set<String>> = _preparing.asStateFlow()

    /**
     * Count of URIs still waiting to be imported; for example, a batch of three raises it from 0
     * to 3, and it drops back to 0 once all three finish, whether or not they succeed.
     */
    private val _importing = MutableStateFlow(0)
    val importing: StateFlow<Int> = _importing.asStateFlow()

    /**
     * Runs after every field above is set, because prepareAllInBackground needs both io and the
     * loaded list.
     */
    init {
        // Prepare anything that was imported but not yet prepared.
        prepareAllInBackground()
    }

    fun byId(id: String): LibraryTrack? = _tracks.value.firstOrNull { it.id == id }

    /** Import from SAF content URIs. */
    fun import_(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // Raised before queuing so observers see the pending batch at once, not only when the
        // thread picks it up.
        _importing.update { it + uris.size }
        io.execute {
            for (uri in uris) {
                try {
                    val track = importOne(uri)
                    // Only successful imports join the list; a null result means the provider gave
                    // no stream.
                    if (track != null) update { it + track }
                } catch (e: Exception) {
                    Slog.w("Session", "import failed for $uri: ${e.message}")
                } finally {
                    _importing.update { it - 1 }
                }
            }
            // Queued from the io thread itself, so preparation starts after any jobs already
            // waiting.
            prepareAllInBackground()
        }
    }

    private fun importOne(uri: Uri): LibraryTrack? {
        val resolver = context.contentResolver
        var displayName = "Track"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0)?.let { displayName = it } }

        // Example: "Song.FLAC" gives "flac"; "notes" has no dot and "clip.mpeg4a" is longer than
        // five characters, so both fall back to the MIME type, then to "bin".
        var ext = displayName.substringAfterLast('.', "").lowercase()
        if (ext.isEmpty() || ext.length > 5) {
            ext = resolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: "bin"
        }
        // Keeps only letters and digits, at most five, so the stored name stays a plain "id.ext".
        ext = ext.filter { it.isLetterOrDigit() }.take(5).ifEmpty { "bin" }

        val id = UUID.randomUUID().toString()
        val file = File(dir, "$id.$ext")
        // Returning here leaves nothing on disk, since the output file is opened only on the next
        // line.
        val input = resolver.openInputStream(uri) ?: return null
        input.use { ins -> file.outputStream().use { outs -> ins.copyTo(outs, 256 * 1024) } }

        // The display name minus its last extension is the title unless the file carries a
        // non-blank title tag; a missing duration stays 0.
        var title = displayName.substringBeforeLast('.')
        var artist = ""
        var durationMs = 0L
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(file.absolutePath)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)?.takeIf { it.isNotBlank() }?.let { title = it }
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)?.takeIf { it.isNotBlank() }?.let { artist = it }
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { durationMs = it }
        } catch (e: Exception) {
            Slog.w("Session", "metadata failed for $displayName: ${e.message}")
        } finally {
            // Wrapped so a failing release cannot discard metadata already read.
            runCatching { mmr.release() }
        }

        Slog.i("Session", "imported $displayName \u2192 ${file.name} (${file.length()} B)")
        return LibraryTrack(
            id = id, title = title, artist = artist, durationMs = durationMs,
            sourcePath = file.absolutePath, sourceExt = ext,
            sourceMtime = file.lastModified(),
        )
    }

    /**
     * The list changes at once on the caller's thread, while the files are deleted later on the io
     * thread.
     */
    fun remove(id: String) {
        val t = byId(id) ?: return
        update { list -> list.filterNot { it.id == id } }
        io.execute {
            File(t.sourcePath).delete()
            // A fallback preparation points wirePath at the source file, so the second delete is
            // skipped when both paths are equal.
            t.wirePath?.let { if (it != t.sourcePath) File(it).delete() }
        }
    }

    /** Convert [id] to wire form, blocking the calling thread. */
    fun prepareBlocking(id: String): LibraryTrack? {
        val track = byId(id) ?: return null
        if (track.isPrepared) return track
        // The finally block removes the id again on every exit path, including the early returns.
        _preparing.update { it + id }
        return try {
            val src = File(track.sourcePath)
            if (!src.exists()) {
                markPrepareFailed(track, "File missing"); return null
            }
            val wire = File(wireDir, "${track.id}.m4a")
            val ok = Transcoder.transcode(src, wire)
            // Example: if transcoding fails for a "wav" source, the source itself becomes the wire
            // file with ext "wav"; for "flac" the track is marked "Unsupported format".
            val (path, ext) = if (ok) wire to "m4a"
                else if (track.sourceExt in FALLBACK_EXTS) src to track.sourceExt
                else { markPrepareFailed(track, "Unsupported format"); return null }
            val key = TrackKey.ofFile(path)
            // The extractor's duration wins when positive; otherwise the duration read at import
            // is kept.
            val dur = durationOf(path).takeIf { it > 0 } ?: track.durationMs
            val updated = track.copy(
                durationMs = dur, wirePath = path.absolutePath, wireExt = ext,
                trackKey = key, size = path.length(), preparedMtime = track.sourceMtime,
                error = null,
            )
            Slog.i("Transfer", "prepared '${track.title}' key=$key size=${updated.size} ext=$ext")
            // Replaces by id within the current list, so a track removed during preparation is not
            // added back.
            update { list -> list.map { if (it.id == id) updated else it } }
            updated
        } catch (e: Exception) {
            markPrepareFailed(track, e.message ?: "Prepare failed"); null
        } finally {
            _preparing.update { it - id }
        }
    }

    fun prepareAsync(id: String, block: (LibraryTrack?) -> Unit) {
        // The callback runs on the io thread, after earlier queued jobs, and receives null on
        // failure.
        io.execute { block(prepareBlocking(id)) }
    }

    private fun markPrepareFailed(t: LibraryTrack, msg: String) {
        Slog.w("Transfer", "cannot prepare '${t.title}': $msg")
        // error is not among the saved fields, so it lasts only until the library is next loaded,
        // and the track is then tried again.
        update { list -> list.map { if (it.id == t.id) it.copy(error = msg) else it } }
    }

    private fun prepareAllInBackground() {
        io.execute {
            for (t in _tracks.value) {
                // Skips tracks that already failed in this run, so a bad file is not retried on
                // every import.
                if (!t.isPrepared && t.error == null) prepareBlocking(t.id)
            }
        }
    }

    private fun durationOf(f: File): Long {
        val ex = MediaExtractor()
        return try {
            ex.setDataSource(f.absolutePath)
            val format = (0 until ex.trackCount).map { ex.getTrackFormat(it) }
                .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true &&
                               it.containsKey(MediaFormat.KEY_DURATION) }
            // KEY_DURATION is in microseconds; 183500000 becomes 183500 ms. No audio track, or any
            // error, gives 0.
            if (format != null) format.getLong(MediaFormat.KEY_DURATION) / 1000 else 0L
        } catch (e: Exception) {
            0L
        } finally {
            ex.release()
        }
    }

    // ---- persistence ----
    @Synchronized
    private fun update(f: (List<LibraryTrack>) -> List<LibraryTrack>) {
        // Holding the object lock across read, publish and save keeps updates from the caller and
        // io threads from losing each other's changes, and writes the file in the same order.
        val next = f(_tracks.value)
        _tracks.value = next
        save(next)
    }

    private fun save(list: List<LibraryTrack>) {
        val s = list.joinToString(",", "[", "]") { t ->
            JsonObjectWriter()
                .string("id", t.id).string("title", t.title).string("artist", t.artist)
                .long("durationMs", t.durationMs).string("sourcePath", t.sourcePath)
                .string("sourceExt", t.sourceExt).long("sourceMtime", t.sourceMtime)
                .string("wirePath", t.wirePath).string("wireExt", t.wireExt)
                .string("trackKey", t.trackKey).long("size", t.size)
                .long("preparedMtime", t.preparedMtime).build()
        }
        try {
            // Writing to a temporary file and then renaming it means a write that dies midway
            // leaves the previous library.json in place.
            val tmp = File(metaFile.parentFile, metaFile.name + ".tmp")
            tmp.writeText(s)
            tmp.renameTo(metaFile)
        } catch (e: Exception) {
            Slog.e("Session", "saving library failed", e)
        }
    }

    private fun load(): List<LibraryTrack> {
        // A missing file, as on first run, gives an empty library.
        if (!metaFile.exists()) return emptyList()
        return try {
            val root = Json.parseToJsonElement(metaFile.readText()) as JsonArray
            // Any parse error or unexpected shape drops the whole file to an empty list, and
            // entries whose source file no longer exists are left out.
            root.mapNotNull { el ->
                val o = el as JsonObject
                val r = JsonObjectReader(o)
                LibraryTrack(
                    id = r.string("id"), title = r.string("title", ""),
                    artist = r.string("artist", ""), durationMs = r.longOrDefault("durationMs", 0),
                    sourcePath = r.string("sourcePath"), sourceExt = r.string("sourceExt", "bin"),
                    sourceMtime = r.longOrDefault("sourceMtime", 0),
                    wirePath = r.stringOrNull("wirePath"), wireExt = r.stringOrNull("wireExt"),
                    trackKey = r.stringOrNull("trackKey"), size = r.longOrDefault("size", 0),
                    preparedMtime = r.longOrDefault("preparedMtime", 0),
                ).takeIf { File(it.sourcePath).exists() }
            }
        } catch (e: Exception) {
            Slog.e("Session", "loading library failed", e); emptyList()
        }
    }

    companion object {
        /**
         * Source formats that can be sent unchanged when transcoding fails.
         */
        val FALLBACK_EXTS = setOf("mp3", "m4a", "aac", "wav")
    }
}
