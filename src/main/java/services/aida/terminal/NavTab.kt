/*
 * Enumerates four tabs, each carrying a label equal to its name.
 */
package services.aida.terminal

enum class NavTab(val label: String) { Charge("Charge"), Sales("Sales"), Products("Products"), Account("Account") }
