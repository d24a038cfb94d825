/*
 * Enumerates the nine screens the register can be on, from Lock to Payments.
 */
package services.aida.terminal

enum class Screen { Lock, Signup, Products, TapSetup, Till, Receipts, Receipt, Settings, Payments }
