/*
 * Refreshes card status on the till or settings screen, and loyalty status only on the till.
 */
package services.aida.terminal

internal suspend fun refreshRegisterStatus(model: RegisterModel) {
    if (model.screen == Screen.Till || model.screen == Screen.Settings) model.refreshCardStatus {}
    if (model.screen == Screen.Till) model.refreshLoyaltyStatus()
}
