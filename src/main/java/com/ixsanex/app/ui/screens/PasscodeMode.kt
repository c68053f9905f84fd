/*
 * Lists four passcode modes; no behaviour is attached to them here.
 */
package com.ixsanex.app.ui.screens

enum class PasscodeMode {
    OPTIONAL,
    REQUIRED,
    REQUIRED_OR_AUTO,
    SERVER_GENERATED,
}
