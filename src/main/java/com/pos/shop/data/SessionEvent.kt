/*
 * A closed set of session signals, so a when over it needs only these two cases.
 */
package com.pos.shop.data

sealed interface SessionEvent {
    data object LoggedOut : SessionEvent
    data object PasswordChangeRequired : SessionEvent
}
