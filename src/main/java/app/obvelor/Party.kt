package app.obvelor

import android.content.Context
import app.obvelor.ble.SpeakerClient
import app.obvelor.library.Library
import app.obvelor.service.PartyService
import app.obvelor.session.HostSession
import app.obvelor.session.SpeakerSession
import app.obvelor.util.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide wiring. Holds the shared settings, library and BLE client and the
 * current party role, which is torn down by [stopAll].
 */
object Party {

    /**
     * Set by init from ObveLorApp; reading settings, library or client before that throws.
     */
    private lateinit var app: Context

    val settings: Settings by lazy { Settings(app) }
    val library: Library by lazy { Library(app) }

    // Created once and reused by every speaker session.
    val client: SpeakerClient by lazy { SpeakerClient(app) }

    private val _role = MutableStateFlow<Role>(Role.None)
    val role: StateFlow<Role> = _role.asStateFlow()

    fun init(context: Context) {
        app = context.applicationContext
    }

    /** This phone's party name. */
    fun partyName(): String = "${settings.name}'s party"

    /** Start hosting (idempotent). Any other role is stopped first. */
    fun startHosting(): HostSession {
        // A repeat call returns the running host session instead of starting a second one.
        role.value.let { if (it is Role.Hosting) return it.session }
        stopAll()

        val session = HostSession(app, settings, library, partyName())
        // The role is published before the service starts and the session runs, so observers see
        // Hosting first.
        _role.value = Role.Hosting(session)
        PartyService.start(app, hosting = true)
        session.start()
        return session
    }

    /** Become (or stay) a speaker. Reuses ONE SpeakerClient for the process lifetime. */
    fun speaker(): SpeakerSession {
        role.value.let { if (it is Role.Speaker) return it.session }
        stopAll()
        val session = SpeakerSession(app, settings, client)
        _role.value = Role.Speaker(session)
        return session
    }

    fun join(host: SpeakerClient.FoundHost) {
        // Joining reuses an existing speaker session; any host session is ended first.
        val session = speaker()
        PartyService.start(app, hosting = false)
        session.connect(host)
    }

    /**
     * Also stops PartyService when the role is already None.
     */
    fun stopAll() {
        when (val r = role.value) {
            is Role.Hosting -> r.session.end()
            is Role.Speaker -> r.session.close()
            Role.None -> Unit
        }
        _role.value = Role.None
        PartyService.stop(app)
    }

    sealed class Role {
        data object None : Role()
        data class Hosting(val session: HostSession) : Role()
        data class Speaker(val session: SpeakerSession) : Role()
    }
}
