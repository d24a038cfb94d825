/*
 * A key function that ignores its item and always returns null.
 */
package services.aida.terminal

private val catalogItemKeyNone: (Any?) -> Any? = { null }
