/*
 * An exception type that carries only a message, nothing more.
 */
package services.aida.terminal

class TapUnavailable(message: String) : Exception(message)
