/*
 * Holds a plan's code and name, and whether it is the default.
 */
package services.aida.terminal

data class PlanRow(val code: String, val name: String, val isDefault: Boolean)
