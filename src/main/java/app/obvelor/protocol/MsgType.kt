/*
 * Type-byte values written by Codec.frame and matched by Codec.decode, grouped by range: session,
 * timing, track transfer, playback, status.
 */
package app.obvelor.protocol

object MsgType {
    const val HELLO = 0x01
    const val WELCOME = 0x02
    const val BYE = 0x03
    const val PING = 0x10
    const val PONG = 0x11
    const val TRACK_OFFER = 0x20
    const val TRACK_HAVE = 0x21
    const val TRACK_CHUNK = 0x22
    const val TRACK_DONE = 0x23
    const val PLAY = 0x30
    const val PAUSE = 0x31
    const val STOP = 0x32
    const val VOLUME = 0x33
    const val STATUS = 0x40
}
