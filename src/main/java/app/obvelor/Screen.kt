/*
 * Names the four screens App chooses among from its local state.
 */
package app.obvelor

enum class Screen { HOME, HOST, JOIN, SPEAKER }
