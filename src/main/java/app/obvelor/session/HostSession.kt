/*
 * Runs the host side of a synchronized playback party: a BLE server hands over speaker sockets,
 * each is wrapped in a Connection plus a Link record, and one scheduled control thread drives
 * every speaker and the local SyncPlayer. Reader-thread callbacks, player callbacks and UI calls
 * are all posted onto that thread; only PING replies and bulk chunk reads run elsewhere, the
 * latter under each Link's monitor. A deck goes through select, prepare, offer, TRACK_HAVE,
 * chunked upload, speaker STATUS ready, then a PLAY that carries a host-clock start time. Pause,
 * seek and auto-advance reuse that schedule, and every change ends in updateUi rebuilding the
 * published snapshot.
 */
package app.obvelor.session

import android.bluetooth.BluetoothSocket
import android.content.Context
import app.obvelor.audio.SyncPlayer
import app.obvelor.ble.Connection
import app.obvelor.ble.HostServer
import app.obvelor.library.Library
import app.obvelor.library.LibraryTrack
import app.obvelor.protocol.Message
import app.obvelor.protocol.Protocol
import app.obvelor.protocol.Schedule
import app.obvelor.util.Settings
import app.obvelor.util.Slog
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Host-side party controller.
 *
 * Owns the BLE server, each connected speaker's [Connection], per-deck
 * transfer state, group volume, and the authoritative sync engine.
 *
 * Threading: one control thread serialises every decision; bulk uploads are
 * served by each connection's writer thread through [Connection.Outgoing]
 * bulk frames (one 4 KB read at a time).
 */
class HostSession(
    private val context: Context,
    private val settings: Settings,
    private val library: Library,
    val partyName: String,
) {
    /**
     * WAITING means a deck is loaded and offered but no PLAY has gone out yet; checkAllReady,
     * startNow and togglePlayPause are the ways out of it into PLAYING.
     */
    enum class Mode { STOPPED, WAITING, PLAYING, PAUSED }

    /** Per-speaker UI row (also used for this device's own row). */
    data class SpeakerRow(
        val key: String,
        val name: String,
        val platform: String,
        val state: String,
        /** Upload progress 0..1 while loading, else null. */
        val progress: Float?,
        val rttMs: Double?,
        val delayMs: Int?,
        val isSelf: Boolean = false,
    )

    /**
     * Immutable snapshot; updateUi always replaces it whole rather than copying fields.
     */
    data class UiState(
        val running: Boolean = false,
        val advertising: Boolean = false,
        val error: String? = null,
        val currentId: String? = null,
        val currentTitle: String = "",
        val currentArtist: String = "",
        val durationMs: Long = 0,
        val mode: Mode = Mode.STOPPED,
        /** Live position while playing, or the paused position. */
        val positionMs: Long = 0,
        val preparingId: String? = null,
        /** Outgoing upload aggregate 0..1. */
        val sendProgress: Float = 0f,
        val speakers: List<SpeakerRow> = emptyList(),
        val volume: Float = 1f,
        val delayMs: Int = 0,
    )

    /**
     * Seeded from persisted settings so the UI shows the stored volume and delay before start has
     * run.
     */
    private val _state = MutableStateFlow(
        UiState(volume = settings.groupVolume, delayMs = settings.delayMs)
    )
    /**
     * Read-only view of the snapshot for the UI layer.
     */
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Control thread. */
    private val exec = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "ss-host").apply { isDaemon = true }
    }
    /**
     * Random per HostSession instance and sent in every WELCOME, so speakers see a new id for each
     * new session object.
     */
    private val selfId = UUID.randomUUID().toString()

    /**
     * Set by start and cleared by end; UiState.running is derived from it being non-null.
     */
    private var server: HostServer? = null
    /**
     * Touched only on the control thread, so it needs no lock.
     */
    private val links = mutableListOf<Link>()
    /**
     * Numbers links from 1; the number names the Connection ("spk1", "spk2", ...) and keys the UI
     * row.
     */
    private val linkSerial = AtomicInteger()
    /**
     * Changed off the control thread: incremented in the server's accept callback before addLink
     * runs, and decremented when a link is removed or a socket is refused after end. Its value is
     * reported to HostServer through the supplier lambda.
     */
    private val linkCount = AtomicInteger()

    /** The engine playing the host's own deck. */
    private val player = SyncPlayer("host")
    private var mode = Mode.STOPPED
    private var current: LibraryTrack? = null
    /**
     * The PLAY last broadcast; non-null only while PLAYING, and it is what late joiners and
     * position math read.
     */
    private var play: Message.Play? = null
    private var pausedAtMs: Long = 0
    /**
     * Both serials are bumped once per PLAY or PAUSE broadcast; each Link stores the serial it was
     * last sent, so onStatus resends only to links that missed the current one.
     */
    private var playSerial = 0
    private var pauseSerial = 0
    private var volume = settings.groupVolume
    private var preparingId: String? = null
    private var error: String? = null
    private var tick: ScheduledFuture<*>? = null
    /**
     * Debounce flag for VOLUME broadcasts; see setVolume.
     */
    private var volumeSendPending = false
    /**
     * Volatile because end() sets it on the caller's thread while addLink and updateUi read it on
     * the control thread.
     */
    @Volatile private var ended = false

    /** One speaker's control link + its transfer/session state. */
    private inner class Link(val conn: Connection, val serial: Int) {
        /**
         * Null until the speaker's HELLO; links without it receive no broadcasts and show as
         * "syncing".
         */
        var hello: Message.Hello? = null
        var status: Message.Status? = null
        /**
         * Read by maybePrefetch to avoid re-sending and by linkProgress to report 1.
         */
        val sent = HashSet<String>()        // trackKeys fully pushed

        /** The track offered to this speaker, awaiting its TRACK_HAVE. */
        var awaitingHave: LibraryTrack? = null
        /**
         * Guarded by this Link's monitor, because the writer thread reads and clears it in
         * nextBulk while the control thread replaces it.
         */
        private var transfer: Transfer? = null

        /**
         * -1 never equals a real serial, since each serial is incremented to at least 1 before it
         * is stored.
         */
        var playSerialSent = -1
        var pauseSerialSent = -1

        val transferKey: String?
            get() = synchronized(this) { transfer?.key }

        val transferOffset: Long
            get() = synchronized(this) { transfer?.offset ?: 0 }

        /**
         * Passing null cancels the upload; the old transfer's file handle is closed under the lock
         * so the writer cannot read from a closed file.
         */
        fun setTransfer(t: Transfer?) {
            synchronized(this) {
                transfer?.close()
                transfer = t
            }
            // Done outside the lock so the woken writer can immediately call nextBulk without
            // contending on it.
            conn.wakeWriter()
        }

        /** Writer thread: next 4 KB chunk of the active upload. */
        fun nextBulk(): Connection.Outgoing? {
            synchronized(this) {
                // Null tells the writer thread there is no bulk work for this link.
                val t = transfer ?: return null
                // End of file reached. With a 4,096-byte chunk and size 10,000, chunks go out at
                // offsets 0, 4096 and 8192 (1,808 bytes), and the next call sends TRACK_DONE. A
                // resume offset equal to size sends TRACK_DONE with no chunks.
                if (t.offset >= t.size) {
                    val key = t.key
                    t.close()
                    transfer = null
                    // Completion bookkeeping is handed to the control thread; the writer only
                    // produces frames.
                    post { onTransferComplete(this, key) }
                    return Connection.Outgoing.of(Message.TrackDone(key))
                }
                try {
                    // Opened lazily on the writer thread at the first chunk and reused until the
                    // transfer is closed.
                    if (t.raf == null) t.raf = RandomAccessFile(t.file, "r")
                    // Last chunk is the remainder; for 1,808 bytes left the frame carries 1,808
                    // bytes, not a full chunk.
                    val len = minOf(Protocol.CHUNK_DATA_SIZE.toLong(), t.size - t.offset).toInt()
                    val bytes = ByteArray(len)
                    t.raf!!.seek(t.offset)
                    t.raf!!.readFully(bytes)
                    val frame = Message.TrackChunk(t.key, t.offset, bytes)
                    // Advanced only after a successful read, so transferOffset counts bytes handed
                    // to the writer, not bytes the speaker confirmed.
                    t.offset += len
                    return Connection.Outgoing.of(frame)
                } catch (e: Exception) {
                    Slog.e("Transfer", "read failed for ${t.key}: ${e.message}")
                    t.close()
                    transfer = null
                    // The speaker would wait for the rest forever; dropping its link tells it,
                    // and removeLink lets a waiting start go ahead without it.
                    conn.close("upload read failed")
                    return null
                }
            }
        }
    }

    /**
     * offset starts at the resume point the speaker reported in TRACK_HAVE.
     */
    private class Transfer(val key: String, val file: File, val size: Long, var offset: Long) {
        var raf: RandomAccessFile? = null
        /**
         * Close errors are swallowed and raf is nulled, so calling close twice is harmless.
         */
        fun close() {
            try { raf?.close() } catch (_: Exception) {}
            raf = null
        }
    }

    /**
     * Every state change funnels through here. Exceptions are logged so one bad message or
     * callback does not stop the control thread from running later tasks.
     */
    private fun post(block: () -> Unit) {
        // After shutdown, tasks are dropped silently; the catch below covers a shutdown that lands
        // between this check and execute.
        if (exec.isShutdown) return
        try {
            exec.execute {
                try { block() } catch (t: Throwable) { Slog.e("Session", "host session error", t) }
            }
        } catch (_: Exception) {
            // Rejected after shutdown: drop the task.
        }
    }

    fun start() {
        // All setup runs on the control thread, so it is ordered before any posted speaker
        // message.
        post {
            player.delayMs = settings.delayMs
            player.setVolumes(volume, 1f)
            // The host's own output is the sync master: its clock IS host time.
            player.offsetProvider = { 0L }
            // Player callbacks are re-posted so they run on the control thread whichever thread
            // the player calls them from.
            player.onEnded = { key -> post { onLocalEnded(key) } }
            player.onError = { key, msg -> post { Slog.w("Player", "host player error $key: $msg") } }

            // Arguments are the advertised name, a live link count, the accept callback and an
            // error callback that surfaces its message in the UI.
            val s = HostServer(
                context, partyName,
                { linkCount.get() },
                { sock ->
                    linkCount.incrementAndGet()
                    // The count is bumped immediately in the callback, so it includes sockets
                    // whose addLink is still queued.
                    post { addLink(sock) }
                },
                { msg -> post { error = msg; updateUi() } },
            )
            server = s
            // Success is only logged here; the ticker and UI refresh below are scheduled either
            // way.
            if (s.start()) Slog.i("Session", "hosting '$partyName' (PSM ${s.psm})")
            // Runs every 500 ms after a 500 ms delay on the same executor; going through post
            // keeps the periodic task from throwing, since a scheduled periodic task that throws
            // stops repeating.
            tick = exec.scheduleWithFixedDelay({ post { onTick() } }, 500, 500, TimeUnit.MILLISECONDS)
            updateUi()
        }
    }

    /** Tear the party down: BYE everyone, stop play, release everything. */
    fun end() {
        // Makes repeat calls no-ops; the flag also makes addLink refuse sockets that arrive during
        // teardown.
        if (ended) return
        ended = true
        post {
            // Stop ticking and local audio first, then send BYE while connections are still open,
            // and only then stop accepting.
            tick?.cancel(false)
            player.stop()
            for (l in links.toList()) l.conn.send(Message.Bye)
            server?.stop()
            server = null
            // Give BYE a beat to drain, then close.
            exec.schedule({
                for (l in links.toList()) { l.conn.close("party ended"); l.setTransfer(null) }
                links.clear()
                _state.value = UiState()
                exec.shutdown()
            }, 300, TimeUnit.MILLISECONDS)
        }
    }

    // ── connections ───────────────────────────────────────────────────────

    private fun addLink(sock: BluetoothSocket) {
        // A socket accepted during teardown is closed, and the accept callback's increment is
        // undone.
        if (ended) {
            try { sock.close() } catch (_: Exception) {}
            linkCount.decrementAndGet()
            return
        }
        val serial = linkSerial.incrementAndGet()
        val conn = Connection("spk$serial", sock.inputStream, sock.outputStream, sock, listener)
        val link = Link(conn, serial)
        // The tag lets the listener map a Connection back to its Link; messages from an untagged
        // connection are dropped.
        conn.tag = link
        // The writer thread pulls upload frames from the Link on demand.
        conn.bulkSource = object : Connection.BulkSource { override fun next() = link.nextBulk() }
        links.add(link)
        // Started only after tag and bulkSource are set, so the first message or bulk pull finds
        // them.
        conn.start()
        Slog.i("Session", "speaker link #$serial open (${links.size} connected)")
        updateUi()
    }

    private fun removeLink(link: Link, reason: String) {
        // remove returns false for a link already gone, so the count is decremented and the
        // teardown done only once per link.
        if (links.remove(link)) {
            linkCount.decrementAndGet()
            link.setTransfer(null)
            Slog.i("Session", "speaker '${link.hello?.name}' left: $reason")
            // A departed slow speaker may have been the only one holding WAITING back.
            checkAllReady()
            updateUi()
        }
    }

    private val listener = object : Connection.Listener {
        // Runs on the connection's reader thread; everything except PING is posted to the control
        // thread.
        override fun onMessage(conn: Connection, msg: Message, parsedAtNs: Long) {
            // PING is answered on the reader thread with its parse time, so
            // control-thread handling latency stays out of the RTT.
            if (msg is Message.Ping) {
                // The PONG echoes the ping's seq and t1, adds the parse time, and takes a fresh
                // nanoTime as its send time.
                conn.sendLazy("PONG") {
                    Message.Pong(msg.seq, msg.t1, parsedAtNs, System.nanoTime())
                }
                return
            }
            val link = conn.tag as? Link ?: return
            post { handle(link, msg) }
        }

        // Removal is posted so it is ordered with the other link handling.
        override fun onClosed(conn: Connection, reason: String) {
            val link = conn.tag as? Link ?: return
            post { removeLink(link, reason) }
        }
    }

    // ── protocol ──────────────────────────────────────────────────────────

    private fun handle(link: Link, msg: Message) {
        when (msg) {
            is Message.Hello -> {
                // WELCOME, then the current group volume, then the current deck's offer, so a
                // joiner mid-party gets everything it needs.
                link.hello = msg
                Slog.i("Session", "HELLO from '${msg.name}' (${msg.platform}, v${msg.v})")
                link.conn.send(Message.Welcome(selfId, partyName))
                link.conn.send(Message.Volume(volume.toDouble()))
                // Start them on the current deck right away.
                current?.let { offer(link, it) }
            }
            is Message.Status -> {
                val prev = link.status
                link.status = msg
                // Logged only when state or track changes; a first STATUS (prev null) always logs.
                if (prev?.state != msg.state || prev.trackKey != msg.trackKey) {
                    Slog.d("Session", "'${link.hello?.name}' → ${msg.state} ${msg.trackKey ?: ""}")
                }
                onStatus(link)
            }
            is Message.TrackHave -> onHave(link, msg)
            is Message.Bye -> link.conn.close("speaker said BYE")
            else -> Slog.d("Session", "ignoring ${msg::class.java.simpleName} from speaker")
        }
        // Every handled message refreshes the snapshot.
        updateUi()
    }

    /** Offer [t] to a speaker; the upload starts from the offset it reports back. */
    private fun offer(link: Link, t: LibraryTrack) {
        // A track without a key is never offered.
        val key = t.trackKey ?: return
        // Any running upload is cancelled, so each link has at most one offer or upload at a time.
        link.setTransfer(null)
        link.awaitingHave = t
        link.conn.send(
            Message.TrackOffer(key, t.title, t.artist, t.wireExt ?: "m4a", t.size, t.durationMs)
        )
        Slog.i("Transfer", "offer ${t.title} ($key, ${t.size} B) → '${link.hello?.name}'")
    }

    private fun onHave(link: Link, have: Message.TrackHave) {
        // Accept the have only if it answers the currently-awaited offer, or
        // names an already prepared deck while no upload is running.
        val awaited = link.awaitingHave?.takeIf { it.trackKey == have.trackKey }
        // Falls back to a prepared library track with the same key, but only while this link has
        // no upload running; anything else is logged as stale and ignored.
        val deck = awaited ?: library.tracks.value.firstOrNull {
            it.trackKey == have.trackKey && it.isPrepared
        }?.takeIf { link.transferKey == null } ?: run {
            Slog.d("Transfer", "stale TRACK_HAVE ${have.trackKey}")
            return
        }
        // Cleared only when the have answered the awaited offer; a have for an already prepared
        // deck leaves a pending offer alone.
        awaited?.let { link.awaitingHave = null }
        val file = deck.wireFile ?: return
        // Clamped to the file: a reported -5 becomes 0, and 12,000 against a size of 10,000
        // becomes 10,000, which makes the first nextBulk send TRACK_DONE at once.
        val offset = have.bytes.coerceIn(0, deck.size)
        Slog.i("Transfer", "send ${deck.trackKey} to '${link.hello?.name}' from $offset/${deck.size}")
        link.setTransfer(Transfer(have.trackKey, file, deck.size, offset))
    }

    private fun onTransferComplete(link: Link, key: String) {
        // Runs on the control thread after nextBulk emitted TRACK_DONE; recording the key lets
        // prefetch chain to the next track.
        link.sent.add(key)
        Slog.i("Transfer", "TRACK_DONE $key → '${link.hello?.name}'")
        maybePrefetch(link)
        updateUi()
    }

    /** React to a speaker's STATUS: sync catch-up + prefetch. */
    private fun onStatus(link: Link) {
        // Nothing to do without a status and a current deck that has a key.
        val status = link.status ?: return
        val track = current ?: return
        val key = track.trackKey ?: return

        // A speaker ready on the current deck is caught up. While PLAYING it gets the existing
        // PLAY, original start time included, so it joins mid-track on the same schedule; only
        // links whose HELLO came after the broadcast lack this serial.
        if (status.trackKey == key && status.state == "ready") {
            when (mode) {
                Mode.PLAYING -> {
                    play?.let { p ->
                        if (link.playSerialSent != playSerial) {
                            link.conn.send(p)
                            link.playSerialSent = playSerial
                            Slog.i("Session", "late PLAY → '${link.hello?.name}'")
                        }
                    }
                }
                // While PAUSED, a ready speaker gets the paused position once per pause.
                Mode.PAUSED -> if (link.pauseSerialSent != pauseSerial) {
                    link.conn.send(Message.Pause(key, pausedAtMs))
                    link.pauseSerialSent = pauseSerial
                }
                Mode.WAITING -> checkAllReady()
                Mode.STOPPED -> {}
            }
        }
        // A speaker entering or leaving "syncing" changes the set checkAllReady waits for.
        if (status.state == "syncing" || status.state == "idle") checkAllReady()
        if (status.trackKey == key && (status.state == "playing" || status.state == "paused")) {
            maybePrefetch(link)
        }
    }

    /**
     * Prefetch: once a speaker is playing the current deck, push it the NEXT
     * track, but only when that track is already prepared.
     */
    private fun maybePrefetch(link: Link) {
        // Prefetch applies only while the current deck is running or paused, and only to a link
        // playing or paused on it.
        if (mode != Mode.PLAYING && mode != Mode.PAUSED) return
        val track = current ?: return
        val status = link.status ?: return
        if (status.trackKey != track.trackKey) return
        if (status.state != "playing" && status.state != "paused") return
        // Keeps one offer or upload per link; a new offer here would cancel the running one.
        if (link.awaitingHave != null || link.transferKey != null) return
        val next = nextTrackAfter(track.id) ?: return
        if (!next.isPrepared) return
        // Skips a next track with the same key as the current one and any track already pushed to
        // this link.
        if (next.trackKey == track.trackKey || link.sent.contains(next.trackKey)) return
        Slog.i("Transfer", "prefetch next '${next.title}' → '${link.hello?.name}'")
        offer(link, next)
    }

    // ── sync engine ───────────────────────────────────────────────────────

    private fun readyLinks(): List<Link> =
        links.filter { it.hello != null && it.status != null && it.status!!.state != "syncing" }

    /** WAITING → PLAY when every synced speaker reported READY. */
    private fun checkAllReady() {
        // Waits on links that have HELLO and STATUS and are not "syncing". With none, any() is
        // false and the host starts alone. Example: one link syncing, two ready on the key, so
        // PLAY; one of them "loading", so keep waiting.
        if (mode != Mode.WAITING) return
        val track = current ?: return
        val key = track.trackKey ?: return
        val connected = readyLinks()
        if (connected.any { it.status?.state != "ready" || it.status?.trackKey != key }) return
        Slog.i("Session", "all ${connected.size} synced speakers ready → PLAY")
        startPlayback(0, Protocol.START_LEAD_MS)
    }

    // ── transport API (called from the UI) ────────────────────────────────

    /** Load [id] as the current deck; prepare it off-thread. */
    fun selectTrack(id: String) = post { selectInternal(id) }

    private fun selectInternal(id: String) {
        // Recording the id lets onPrepared drop results of earlier selections.
        preparingId = id
        error = null
        updateUi()
        // The library's callback is posted back, so onPrepared runs on the control thread.
        library.prepareAsync(id) { t -> post { onPrepared(id, t) } }
    }

    private fun onPrepared(id: String, t: LibraryTrack?) {
        // Select A then B; if A finishes preparing after B was selected, preparingId is B and A's
        // result is dropped.
        if (preparingId != id) return // superseded
        preparingId = null
        if (t == null || t.trackKey == null) {
            error = "Can't play this file"
            updateUi()
            return
        }
        // A different deck entirely: full teardown, back to WAITING.
        if (mode != Mode.STOPPED || current != null) stopEverywhere()
        current = t
        mode = Mode.WAITING
        play = null
        Slog.i("Session", "current track '${t.title}' (${t.trackKey})")
        // Offer the new deck to every speaker that said HELLO.
        for (link in links) if (link.hello != null) offer(link, t)
        checkAllReady() // empty party: host-only playback starts immediately
        updateUi()
    }

    private fun stopEverywhere() {
        // Mode is left unchanged; callers set it.
        player.stop()
        play = null
        for (link in links) if (link.hello != null) link.conn.send(Message.Stop)
    }

    /** Start immediately instead of waiting for a slow speaker. */
    fun startNow() = post {
        // Only leaves WAITING; in any other mode the call does nothing.
        if (mode == Mode.WAITING) startPlayback(0, Protocol.START_LEAD_MS)
    }

    /** Host play/pause toggle from the UI. */
    fun togglePlayPause() = post {
        when (mode) {
            Mode.PLAYING -> {
                val p = play ?: return@post
                // The live position is derived from the PLAY's start time and start position, so
                // pause lands where the audio is now.
                val pos = Schedule.positionMsAtHost(System.nanoTime(), p.startAtHostNs, p.positionMs)
                pauseAt(pos)
            }
            Mode.PAUSED -> startPlayback(pausedAtMs, Protocol.RESUME_LEAD_MS)
            Mode.WAITING -> startPlayback(0, Protocol.START_LEAD_MS)
            // STOPPED reselects the current deck, or the first library track, which prepares it
            // again and returns to WAITING.
            Mode.STOPPED -> (current?.id ?: library.tracks.value.firstOrNull()?.id)
                ?.let { selectInternal(it) }
        }
    }

    /** Skip to the next library track. */
    fun next() = post {
        val cur = current
        // With no current deck the first track is chosen; on the last track nextTrackAfter is null
        // and nothing happens.
        val nextTrack = if (cur == null) library.tracks.value.firstOrNull()
        else nextTrackAfter(cur.id)
        nextTrack?.let { selectInternal(it.id) }
    }

    /** Seek to [positionMs]: coordinated re-sync of every speaker. */
    fun seekTo(positionMs: Long) = post {
        val track = current ?: return@post
        // Kept at least 500 ms before the end: with a duration of 200,000, a request of 250,000
        // becomes 199,500; with a duration of 300 the range is 0..0.
        val pos = positionMs.coerceIn(0, maxOf(0, track.durationMs - 500))
        // In WAITING or STOPPED the seek is ignored.
        when (mode) {
            Mode.PLAYING -> startPlayback(pos, Protocol.RESUME_LEAD_MS)
            Mode.PAUSED -> pauseAt(pos)
            else -> {}
        }
    }

    fun setVolume(v: Float) = post {
        volume = v.coerceIn(0f, 1f)
        settings.groupVolume = volume
        // Local output changes at once; only the network send is debounced.
        player.setVolumes(volume, 1f)
        // Calls at 0, 50 and 100 ms schedule one send near 120 ms, which carries the value current
        // at send time, here the 100 ms one.
        if (!volumeSendPending) {
            volumeSendPending = true
            exec.schedule({
                post {
                    volumeSendPending = false
                    for (l in links) if (l.hello != null) l.conn.send(Message.Volume(volume.toDouble()))
                }
            }, 120, TimeUnit.MILLISECONDS)
        }
        updateUi()
    }

    fun setDelay(ms: Int) = post {
        // Applied to the local player and persisted only; no message goes to speakers.
        settings.delayMs = ms
        player.delayMs = settings.delayMs
        updateUi()
    }

    // ── playback start / pause / end ──────────────────────────────────────

    private fun startPlayback(positionMs: Long, leadMs: Long) {
        val track = current ?: return
        val key = track.trackKey ?: return
        val file = track.wireFile ?: return
        // Start time is now plus the lead in nanoseconds; a 500 ms lead puts it 500,000,000 ns
        // ahead, giving speakers time to receive the PLAY.
        val p = Message.Play(key, System.nanoTime() + leadMs * 1_000_000L, positionMs)
        play = p
        playSerial++
        mode = Mode.PLAYING
        // Every link with HELLO gets it, ready or not, and is marked as sent, so onStatus will not
        // resend this PLAY to it.
        for (link in links) if (link.hello != null) {
            link.conn.send(p)
            link.playSerialSent = playSerial
        }
        // The host is both clock master and a speaker: same S/P schedule.
        player.play(SyncPlayer.Request(file, key, p.startAtHostNs, p.positionMs))
        Slog.i("Session", "PLAY $key S=${p.startAtHostNs} P=$positionMs")
        for (link in links) maybePrefetch(link)
        updateUi()
    }

    private fun pauseAt(positionMs: Long) {
        val key = current?.trackKey ?: return
        // Stopped rather than paused; resuming rebuilds a new PLAY from pausedAtMs.
        player.stop()
        play = null
        pausedAtMs = positionMs
        mode = Mode.PAUSED
        pauseSerial++
        for (link in links) if (link.hello != null) {
            link.conn.send(Message.Pause(key, positionMs))
            link.pauseSerialSent = pauseSerial
        }
        updateUi()
    }

    /** The host's own deck finished: advance if it is still the current one. */
    private fun onLocalEnded(key: String) {
        // Ignores end events that arrive after a pause, stop or deck change.
        if (mode != Mode.PLAYING) return
        if (current?.trackKey != key) return
        advance()
    }

    private fun advance() {
        val cur = current ?: return
        val nextTrack = nextTrackAfter(cur.id)
        if (nextTrack == null) {
            // End of the list: current stays set and nothing is sent to speakers.
            mode = Mode.STOPPED
            play = null
            updateUi()
        } else selectInternal(nextTrack.id)
    }

    private fun nextTrackAfter(id: String?): LibraryTrack? {
        val list = library.tracks.value
        // An unknown or null id gives -1 and so null; the last track gives null through getOrNull.
        val i = list.indexOfFirst { it.id == id }
        if (i < 0) return null
        return list.getOrNull(i + 1)
    }

    private fun onTick() {
        // Fallback auto-advance when no end was reported: position more than
        // three seconds past the end of the deck.
        val p = play
        val track = current
        if (mode == Mode.PLAYING && p != null && track != null && track.durationMs > 0) {
            // Example: start S, position 60,000, duration 180,000 gives endAt = S + (120,000 +
            // 3,000) ms in ns.
            val endAt = p.startAtHostNs + (track.durationMs - p.positionMs) * 1_000_000L +
                3_000_000_000L
            if (System.nanoTime() > endAt) {
                Slog.w("Session", "fallback auto-advance")
                advance()
            }
        }
        // Refreshing every tick keeps the published position moving.
        updateUi()
    }

    // ── UI aggregation ────────────────────────────────────────────────────

    /** Bytes fraction of [key] held by link [l]. */
    private fun linkProgress(l: Link, key: String, size: Long): Float? {
        // 1 when the speaker reports the deck ready, playing or paused, or the upload is recorded
        // as sent; otherwise the larger of its reported bytes and the local send offset. Example:
        // size 10,000, reported 2,000, offset 6,000 gives 0.6.
        if (size <= 0) return null
        val st = l.status
        if (st != null && st.trackKey == key &&
            (st.state == "ready" || st.state == "playing" || st.state == "paused")
        ) return 1f
        if (key in l.sent) return 1f
        val reported = if (st != null && st.trackKey == key) st.bytes else 0L
        val live = if (l.transferKey == key) maxOf(reported, l.transferOffset) else reported
        return (live.toFloat() / size).coerceIn(0f, 1f)
    }

    private fun updateUi() {
        // Once teardown has shut the executor down, the reset snapshot from end is left in place.
        if (ended && exec.isShutdown) return
        val track = current
        val key = track?.trackKey
        // Clamped to the duration when it is known, so a late tick never shows a position past the
        // end.
        val pos = when (mode) {
            Mode.PLAYING -> play?.let {
                Schedule.positionMsAtHost(System.nanoTime(), it.startAtHostNs, it.positionMs)
            } ?: 0L
            Mode.PAUSED -> pausedAtMs
            else -> 0L
        }.coerceAtMost(if (track != null && track.durationMs > 0) track.durationMs else Long.MAX_VALUE)

        val rows = mutableListOf<SpeakerRow>()
        // The host's own row always comes first and has no progress or RTT.
        rows.add(
            SpeakerRow(
                key = "self",
                name = "This device",
                platform = "android",
                state = when (mode) {
                    Mode.PLAYING -> "playing"
                    Mode.PAUSED -> "paused"
                    Mode.WAITING -> "ready"
                    Mode.STOPPED -> "idle"
                },
                progress = null,
                rttMs = null,
                delayMs = settings.delayMs,
                isSelf = true
            )
        )
        for (l in links) {
            val st = l.status
            // Until HELLO a row shows "syncing" whatever its status says.
            val rowState = if (l.hello == null) "syncing" else (st?.state ?: "syncing")
            // Upload progress is shown only on rows in the "loading" state.
            val prog = if (track != null && key != null && track.size > 0 &&
                rowState == "loading"
            ) linkProgress(l, key, track.size) else null
            rows.add(
                SpeakerRow(
                    key = "spk${l.serial}",
                    name = l.hello?.name?.takeIf { it.isNotBlank() } ?: "New speaker",
                    platform = l.hello?.platform ?: "",
                    state = rowState,
                    progress = prog,
                    rttMs = st?.rttMs,
                    delayMs = st?.delayMs,
                )
            )
        }
        // Party aggregate: mean progress over synced speakers for the
        // current deck (1 when none are synced).
        val sendProgress = if (track == null || key == null || track.size <= 0) 0f
        else {
            // Mean over the same links checkAllReady waits on; two at 1.0 and 0.5 give 0.75.
            val connected = readyLinks()
            if (connected.isEmpty()) 1f
            else connected.map { linkProgress(it, key, track.size) ?: 0f }.average().toFloat()
        }
        _state.value = UiState(
            running = server != null,
            advertising = server?.advertising ?: false,
            error = error,
            currentId = track?.id,
            currentTitle = track?.title ?: "",
            currentArtist = track?.artist ?: "",
            durationMs = track?.durationMs ?: 0L,
            mode = mode,
            positionMs = pos,
            preparingId = preparingId,
            sendProgress = sendProgress,
            speakers = rows,
            volume = volume,
            delayMs = settings.delayMs,
        )
    }
}
