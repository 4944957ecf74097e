/*
 * Runs the speaker end of a party: it joins one host over Bluetooth, syncs its clock, downloads
 * offered tracks into a cache directory and plays them at host-scheduled times. Every public
 * control and every callback from the connection, the Bluetooth client and the player is funnelled
 * through post() onto one executor thread. Only PONG timing goes straight into the shared
 * ClockSync. Host messages pass through handle() into the transfer methods (offer, chunk, done) or
 * the playback methods. Each path then ends in maybeSendStatus(), which reports progress back to
 * the host, and updateUi(), which publishes a fresh UiState.
 */
package app.obvelor.session

import android.bluetooth.BluetoothSocket
import android.content.Context

import app.obvelor.audio.SyncPlayer
import app.obvelor.ble.Connection
import app.obvelor.ble.SpeakerClient
import app.obvelor.protocol.ClockSync
import app.obvelor.protocol.Message
import app.obvelor.protocol.Protocol
import app.obvelor.util.Settings
import app.obvelor.util.Slog

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Speaker-side session. Owns one connection to a party host, downloads its tracks and plays them in sync.
 *
 * Threading model: mutable session state is touched only on the single [exec] thread; events from other
 * threads (Bluetooth callbacks, player callbacks) are posted there. [clock] is also fed directly by the
 * connection listener and read by the player's offset provider.
 */
class SpeakerSession(
    context: Context,
    private val settings: Settings,
    private val client: SpeakerClient
) {
    /**
     * connect() sets CONNECTING, onSocket() moves to SYNCING and onClockSample() to CONNECTED once
     * the clock is synced; onFailed gives FAILED, a closed current connection gives DISCONNECTED,
     * and leave() returns to IDLE.
     */
    enum class Phase { IDLE, CONNECTING, SYNCING, CONNECTED, DISCONNECTED, FAILED }

    /**
     * Immutable snapshot rebuilt from scratch by updateUi(); its state string is the same one
     * computeStatus() reports to the host, except that it reads "idle" when there is no
     * connection.
     */
    data class UiState(
        val phase: Phase = Phase.IDLE,
        val partyName: String = "",
        val error: String? = null,
        val state: String = "syncing",
        val title: String = "",
        val artist: String = "",
        val durationMs: Long = 0,
        val positionMs: Long = 0,
        val downloadProgress: Float = 0f,
        val syncMs: Double? = null,
        val delayMs: Int = 0,
        val localVolume: Float = 1f
    )

    /**
     * Runs posted blocks, the 250 ms tick and every scheduled ping; the daemon thread does not
     * keep the process alive on its own.
     */
    private val exec = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "ss-speaker").apply { isDaemon = true } }
    /**
     * Seeded from persisted settings so the UI shows the saved delay and volume before the first
     * updateUi().
     */
    private val _state = MutableStateFlow(UiState(delayMs = settings.delayMs, localVolume = settings.localVolume))
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Created once per session and never cleared by teardown(), so a partial file left by an
     * earlier connection becomes the resume point in onOffer().
     */
    private val tracksDir = File(context.cacheDir, "tracks").apply { mkdirs() }
    private val clock = ClockSync()
    private val player = SyncPlayer("speaker")
    /**
     * Shared by all ping rounds; sendPing() masks it to 32 bits, so it wraps to 0 after
     * 0xffffffff.
     */
    private val pingSeq = AtomicLong()

    // --- owned by [exec] (except [closed], which any thread may read) ---
    @Volatile
    private var closed = false
    private var phase = Phase.IDLE
    private var conn: Connection? = null
    private var target: SpeakerClient.FoundHost? = null
    private var partyName = ""
    private var error: String? = null

    /**
     * bytes is the end of the contiguous data written so far. raf is opened lazily by the first
     * chunk and closed by finish(), by teardown() or when the offer is replaced.
     */
    private class Download(val offer: Message.TrackOffer, val file: File, var bytes: Long) {
        var raf: RandomAccessFile? = null
        var complete = false
        fun closeFile() {
            try { raf?.close() } catch (_: Exception) {}
            raf = null
        }
    }
    /**
     * Keyed by trackKey; a repeated offer for the same key replaces the entry after closing its
     * file.
     */
    private val downloads = HashMap<String, Download>()

    private var play: Message.Play? = null
    private var paused: Message.Pause? = null
    private var focus: String? = null          // desired track while not playing (pause / pre-Play)
    private var groupVolume = 1f

    /**
     * lastStatus, lastStatusAtNs and forceStatus throttle maybeSendStatus(); forceStatus makes the
     * next check send regardless of elapsed time.
     */
    private var lastStatus: Message.Status? = null
    private var lastStatusAtNs = 0L
    private var forceStatus = false

    /**
     * Ping tasks of the current connection, cancelled by teardown().
     */
    private val tasks = ArrayList<ScheduledFuture<*>>()

    init {
        // No offset until the clock is synced.
        player.offsetProvider = { val now = System.nanoTime(); if (clock.isSynced(now)) clock.offsetNs(now) else null }
        player.delayMs = settings.delayMs
        player.setVolumes(groupVolume, settings.localVolume)
        // Player callbacks arrive on the player's threads, so they are posted to keep session
        // state single-threaded.
        player.onEnded = { key -> post { onPlayerEnded(key) } }
        player.onError = { key, msg -> post { Slog.w("Player", "speaker player error $key: $msg") } }
        // Periodic tick: drive the Status cadence, refresh the UI position.
        exec.scheduleWithFixedDelay({ post { onTick() } }, 250, 250, TimeUnit.MILLISECONDS)
    }

    /** Run [block] on the session thread, logging errors so one bad message can't kill the session. */
    private fun post(block: () -> Unit) {
        // After shutdown nothing more is queued; the catch also absorbs a rejection when shutdown
        // races this call.
        if (exec.isShutdown) return
        try {
            exec.execute {
                try { block() } catch (t: Throwable) { Slog.e("Session", "speaker session error", t) }
            }
        } catch (_: Exception) {}
    }

    // ---- public controls (any thread) ----

    fun connect(host: SpeakerClient.FoundHost) = post {
        // target is set before teardown(), so it outlives the old connection; onFailed compares
        // against it by identity to drop failures from an earlier connect().
        target = host
        teardown("reconnecting")
        phase = Phase.CONNECTING
        partyName = host.name
        error = null
        updateUi()
        client.connect(host.device, object : SpeakerClient.ConnectListener {
            override fun onConnected(socket: BluetoothSocket, partyName: String, platform: String) {
                post { onSocket(socket, partyName) }
            }

            override fun onFailed(message: String) {
                post {
                    // Like onSocket: a failure that arrives after leave() or a newer connect()
                    // has moved on is dropped.
                    if (phase != Phase.CONNECTING || target !== host) return@post
                    phase = Phase.FAILED
                    error = message
                    updateUi()
                }
            }

            override fun onGattDisconnected() {
                // BLE link lost — close the data connection too.
                post { conn?.close("BLE link lost") }
            }
        })
    }

    /**
     * Does nothing if connect() was never called.
     */
    fun rejoin() {
        target?.let { connect(it) }
    }

    /**
     * conn is detached before teardown(), so teardown does not close it abruptly, and its later
     * onClosed no longer matches the current connection and is ignored.
     */
    fun leave() = post {
        val c = conn
        conn = null
        teardown("left")
        phase = Phase.IDLE
        updateUi()
        // The goodbye runs on a fresh thread so the session thread is not held up by the socket
        // write.
        c?.let { Thread { it.sayByeAndClose("user left") }.start() }
        client.disconnect()
    }

    /**
     * The closed flag makes repeat calls no-ops. Because the executor runs tasks in order on one
     * thread, the posted release and shutdown run after the leave() block queued just before them.
     */
    fun close() {
        if (closed) return
        closed = true
        leave()
        post {
            player.release()
            exec.shutdown()
        }
    }

    // ---- connection lifecycle (session thread) ----

    private fun onSocket(sock: BluetoothSocket, hostName: String) {
        // A socket that arrives after leave(), a failure or a later state change is closed and
        // discarded.
        if (phase != Phase.CONNECTING) {
            try { sock.close() } catch (_: Exception) {}
            return
        }
        partyName = hostName
        // Samples from a previous connection must not mix with the new host's clock.
        clock.reset()
        conn = Connection("host", sock.inputStream, sock.outputStream, sock, listener).also { c ->
            c.start()
            c.send(Message.Hello(settings.deviceId, settings.name, "android"))
        }
        // Stays SYNCING until onClockSample() sees clock.isSynced().
        phase = Phase.SYNCING
        startPings()
        // Ensures the first status after connecting is sent on the next check, whatever the
        // throttle says.
        forceStatus = true
        updateUi()
    }

    private val listener = object : Connection.Listener {
        // parsedAtNs serves as the receive timestamp of a PONG, taken before any queueing on the
        // session thread.
        override fun onMessage(conn: Connection, msg: Message, parsedAtNs: Long) {
            if (msg is Message.Pong) {
                // Recorded immediately — the clock must not wait for the session thread.
                if (clock.add(msg.t1, msg.t2, msg.t3, parsedAtNs) == null)
                    Slog.w("Sync", "rejected PONG seq=${msg.seq} (negative rtt)")
                post { onClockSample() }
                return
            }
            post {
                // Messages from a connection that has since been replaced or detached are dropped.
                if (conn !== this@SpeakerSession.conn) return@post
                handle(msg)
            }
        }

        // Only the current connection's close changes the phase; target is kept so rejoin() can
        // reconnect.
        override fun onClosed(conn: Connection, reason: String) {
            post {
                if (conn !== this@SpeakerSession.conn) return@post
                Slog.i("Session", "disconnected from host: $reason")
                this@SpeakerSession.conn = null
                teardown(reason)
                phase = Phase.DISCONNECTED
                this@SpeakerSession.error = null
                client.disconnect()
                updateUi()
            }
        }
    }

    /** Tear down files, downloads and the player. Keeps [target] so [rejoin] still works. Session thread. */
    private fun teardown(reason: String) {
        // cancel(false) stops future runs without interrupting a ping already in progress.
        for (t in tasks) t.cancel(false)
        tasks.clear()
        player.stop()
        play = null
        paused = null
        focus = null
        lastStatus = null
        // Files stay on disk; only the open handles and the download table are discarded.
        downloads.values.forEach { it.closeFile() }
        downloads.clear()
        conn?.close(reason)
        conn = null
    }

    // ---- clock sync ----

    private fun startPings() {
        // Initial burst, then steady state: an ongoing 5-ping round every ~2 s.
        for (i in 0 until Protocol.PING_BURST_COUNT) {
            tasks += exec.schedule({ sendPing() }, i * Protocol.PING_BURST_INTERVAL_MS, TimeUnit.MILLISECONDS)
        }
        // The first periodic round starts 3 s in and then repeats every PING_PERIOD_MS. Each round
        // schedules PING_PERIODIC_COUNT pings spaced by the burst interval.
        tasks += exec.scheduleWithFixedDelay({
            for (i in 0 until Protocol.PING_PERIODIC_COUNT) {
                exec.schedule({ sendPing() }, i * Protocol.PING_BURST_INTERVAL_MS, TimeUnit.MILLISECONDS)
            }
        }, 3_000, Protocol.PING_PERIOD_MS, TimeUnit.MILLISECONDS)
    }

    private fun sendPing() {
        val c = conn ?: return
        // Silently skipped when no connection is open.
        c.sendLazy("PING") { Message.Ping(pingSeq.getAndIncrement() and 0xffff_ffffL, System.nanoTime()) }
    }

    private fun onClockSample() {
        val now = System.nanoTime()
        // Promotes SYNCING to CONNECTED once; later samples only feed the status check.
        if (phase == Phase.SYNCING && clock.isSynced(now)) {
            val est = clock.best(now)
            Slog.i("Sync", "synced: offset=${est?.offsetNs} ns rtt=${(est?.rttNs ?: 0) / 1_000} \u00b5s")
            phase = Phase.CONNECTED
            updateUi()
        }
        maybeSendStatus()
    }

    // ---- message handling (session thread) ----

    private fun handle(msg: Message) {
        // Whatever the message, the host gets a status check and the UI refreshes afterwards.
        when (msg) {
            is Message.Welcome -> {
                if (msg.name.isNotBlank()) partyName = msg.name
                Slog.i("Session", "WELCOME from '${msg.name}'")
            }
            is Message.TrackOffer -> onOffer(msg)
            is Message.TrackChunk -> onChunk(msg)
            is Message.TrackDone -> onDone(msg.trackKey)
            is Message.Play -> onPlay(msg)
            is Message.Pause -> {
                // focus keeps the paused track so status and the UI still name it.
                player.stop()
                play = null
                paused = msg
                focus = msg.trackKey
                Slog.i("Player", "PAUSE at ${msg.positionMs} ms")
            }
            is Message.Stop -> {
                player.stop()
                play = null
                paused = null
                focus = null
                Slog.i("Player", "STOP")
            }
            is Message.Volume -> {
                groupVolume = msg.volume.toFloat()
                player.setVolumes(groupVolume, settings.localVolume)
            }
            is Message.Bye -> conn?.close("host said BYE")
            else -> Slog.d("Session", "ignoring ${msg.javaClass.simpleName} from host")
        }
        maybeSendStatus()
        updateUi()
    }

    // ---- transfer ----

    private fun onOffer(o: Message.TrackOffer) {
        // The ext comes off the wire — keep it short and filesystem-safe.
        val ext = o.ext.lowercase().filter { it in 'a'..'z' || it in '0'..'9' }.take(5).ifEmpty { "bin" }
        // Example: ext "MP3!" becomes "mp3", so the file is "<trackKey>.mp3"; an ext with no
        // letters or digits becomes "bin".
        val file = File(tracksDir, "${o.trackKey}.$ext")
        // trackKey also comes off the wire; a key that resolves outside the cache, such as one
        // containing "../", is refused.
        if (!isInTracksDir(file)) {
            Slog.w("Transfer", "offer ${o.trackKey} ignored: path outside the track cache")
            return
        }
        downloads.remove(o.trackKey)?.closeFile()
        // Existing bytes are the resume point; a file longer than the offer cannot be a prefix of
        // it and is discarded.
        var have = if (file.exists()) file.length() else 0L
        if (have > o.size) {
            file.delete()
            have = 0L
        }
        val d = Download(o, file, have)
        // Example: size 1000 with a 1000-byte file on disk is complete at once; size 0 is handled
        // just below by writing an empty file.
        d.complete = have == o.size && o.size > 0
        if (o.size == 0L) {
            file.writeBytes(ByteArray(0))
            d.complete = true
        }
        downloads[o.trackKey] = d
        // A new offer becomes the focus only while nothing is playing or paused.
        if (play == null && paused == null) focus = o.trackKey
        Slog.i("Transfer", "offer '${o.title}' ${o.trackKey} ${o.size} B, have $have")
        // Reports how many bytes are already on disk, e.g. 400 of 1000 after an interrupted
        // transfer.
        conn?.send(Message.TrackHave(o.trackKey, have))
    }

    private fun isInTracksDir(f: File): Boolean = try {
        // The trailing separator stops a sibling such as "tracksX" from passing the prefix test.
        f.canonicalPath.startsWith(tracksDir.canonicalPath + File.separator)
    } catch (_: Exception) {
        false
    }

    private fun onChunk(c: Message.TrackChunk) {
        val d = downloads[c.trackKey] ?: return
        if (d.complete) return
        // Chunks may overlap data already written but never leave a hole. Example: bytes=500
        // accepts a chunk at offset 400 with 200 bytes and moves bytes to 600; a chunk at 600
        // would be rejected.
        if (c.offset > d.bytes) {
            Slog.w("Transfer", "gap in ${c.trackKey}: chunk at ${c.offset}, have ${d.bytes} \u2014 ignored")
            return
        }
        if (c.offset + c.data.size > d.offer.size) {
            Slog.w("Transfer", "chunk past end of ${c.trackKey} \u2014 ignored")
            return
        }
        try {
            val raf = d.raf ?: RandomAccessFile(d.file, "rw").also { d.raf = it }
            raf.seek(c.offset)
            raf.write(c.data)
            // maxOf keeps a rewritten earlier chunk from lowering the high-water mark.
            d.bytes = maxOf(d.bytes, c.offset + c.data.size)
        } catch (e: Exception) {
            Slog.e("Transfer", "write failed: ${e.message}")
            // On a write error the chunk is dropped and bytes stays unchanged.
            return
        }
        if (d.bytes == d.offer.size) finish(d)
    }

    private fun onDone(key: String) {
        val d = downloads[key] ?: return
        if (d.complete) {
            // Already have it; just make sure the next status goes out.
            forceStatus = true
            return
        }
        // Finish only once the byte count or the file length matches the offered size.
        if (d.bytes == d.offer.size || d.file.length() == d.offer.size) {
            finish(d)
        } else {
            Slog.w("Transfer", "TRACK_DONE for $key with ${d.bytes}/${d.offer.size} bytes — waiting for the rest")
        }
    }

    private fun finish(d: Download) {
        d.closeFile()
        // Trims a file that ends up longer than the offer before the final length check.
        if (d.file.length() > d.offer.size) RandomAccessFile(d.file, "rw").use { it.setLength(d.offer.size) }
        if (d.file.length() == d.offer.size) {
            d.complete = true
            Slog.i("Transfer", "received ${d.offer.trackKey} (${d.offer.size} B)")
            forceStatus = true
            // A PLAY may have arrived before the download finished; this starts it now.
            startIfReady()
        } else {
            Slog.w("Transfer", "size mismatch for ${d.offer.trackKey}: ${d.file.length()} != ${d.offer.size}")
        }
    }

    // ---- playback (session thread) ----

    private fun onPlay(p: Message.Play) {
        // Play is compared by value, so an identical resend is ignored while the player has a
        // current track.
        if (play == p && player.current != null) return  // duplicate of the PLAY already running
        play = p
        paused = null
        focus = p.trackKey
        Slog.i("Player", "PLAY ${p.trackKey} S=${p.startAtHostNs} P=${p.positionMs}")
        startIfReady()
    }

    private fun startIfReady() {
        val p = play ?: return
        val d = downloads[p.trackKey]
        if (d == null || !d.complete) return
        // Avoids restarting the player for a request it is already running.
        if (player.current?.trackKey == p.trackKey && player.current?.startAtHostNs == p.startAtHostNs &&
            player.current?.positionMs == p.positionMs
        ) return
        player.play(SyncPlayer.Request(d.file, p.trackKey, p.startAtHostNs, p.positionMs))
    }

    private fun onPlayerEnded(key: String) {
        // Ignores the end of a track that is no longer the one requested to play.
        if (play?.trackKey != key) return
        play = null
        focus = null
        forceStatus = true
        maybeSendStatus()
        updateUi()
    }

    // ---- controls ----

    fun setDelay(ms: Int) = post {
        settings.delayMs = ms
        player.delayMs = settings.delayMs
        forceStatus = true
        maybeSendStatus()
        updateUi()
    }

    fun setLocalVolume(v: Float) = post {
        settings.localVolume = v
        player.setVolumes(groupVolume, settings.localVolume)
        updateUi()
    }

    // ---- status + UI (session thread) ----

    private fun statusKey(): String? = play?.trackKey ?: paused?.trackKey ?: focus

    /**
     * State precedence is: syncing, then playing or loading, then paused, then idle when nothing
     * is in focus, then ready or loading.
     */
    private fun computeStatus(now: Long): Message.Status {
        val key = statusKey()
        val d = key?.let { downloads[it] }
        val state = when {
            !clock.isSynced(now) -> "syncing"
            play != null -> if (d?.complete == true) "playing" else "loading"
            paused != null -> "paused"
            focus == null -> "idle"
            else -> if (d?.complete == true) "ready" else "loading"
        }
        // Example: a best RTT of 12_345_678 ns gives 12.345678 ms, sent rounded to 12.35.
        val syncMs = (clock.bestRttNs(now) ?: 0L) / 1_000_000.0
        return Message.Status(
            state = state,
            trackKey = key,
            bytes = d?.bytes ?: 0,
            size = d?.offer?.size ?: 0,
            rttMs = Math.round(syncMs * 100) / 100.0,
            delayMs = settings.delayMs
        )
    }

    private fun maybeSendStatus() {
        val c = conn ?: return
        val now = System.nanoTime()
        val st = computeStatus(now)
        // A first status, or any change of state or track, counts as changed.
        val changed = lastStatus?.let { it.state != st.state || it.trackKey != st.trackKey } ?: true
        val elapsed = now - lastStatusAtNs
        val due = when {
            changed -> true
            forceStatus -> true
            st.state == "loading" -> elapsed >= 1_000_000_000L   // every second while loading
            else -> elapsed >= 5_000_000_000L                    // otherwise every 5 s
        }
        if (due) {
            c.send(st)
            lastStatus = st
            lastStatusAtNs = now
            forceStatus = false
        }
    }

    /**
     * Runs every 250 ms, so status cadence and the position display are at most that stale.
     */
    private fun onTick() {
        if (conn != null) maybeSendStatus()
        updateUi()
    }

    private fun updateUi() {
        val now = System.nanoTime()
        val st = computeStatus(now)
        val d = st.trackKey?.let { downloads[it] }
        val duration = d?.offer?.durationMs ?: 0L
        val offsetNs = clock.offsetNs(now) ?: 0L
        val position = play?.let { p ->
            val elapsedNs = (now + offsetNs - p.startAtHostNs).coerceAtLeast(0)
            p.positionMs + elapsedNs / 1_000_000
        } ?: paused?.positionMs ?: 0L
        // Clamped to the duration so the UI never runs past the end when the duration is known.
        val coerced = if (duration > 0) position.coerceAtMost(duration) else position
        val rtt = clock.bestRttNs(now)
        // syncMs shows half the best RTT (8_000_000 ns gives 4.0 ms), whereas the status sent to
        // the host carries the full RTT.
        _state.value = UiState(
            phase = phase,
            partyName = partyName,
            error = error,
            // Without a connection show idle rather than a stale state.
            state = if (conn == null) "idle" else st.state,
            title = d?.offer?.title ?: "",
            artist = d?.offer?.artist ?: "",
            durationMs = duration,
            positionMs = coerced,
            downloadProgress = if (st.size > 0) (st.bytes.toFloat() / st.size).coerceIn(0f, 1f) else 0f,
            syncMs = if (rtt != null) rtt / 2_000_000.0 else null,
            delayMs = settings.delayMs,
            localVolume = settings.localVolume
        )
    }
}
