/*
 * Raised for malformed wire data, such as bad frame lengths or bad hex.
 */
package app.obvelor.protocol

class ProtocolException(message: String) : Exception(message)
