/*
 * When invoked with no arguments, calls the service's wearable button press handler.
 */
package com.ralroria.guardian

internal class RefreshButtonLinkAction(private val service: GuardianService) : () -> Unit {
    override fun invoke() = service.onWearableButtonPress()
}
