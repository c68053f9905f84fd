package dev.sollemex.plugin.js

/** Signals that a plugin was denied permission for a requested operation. */
internal class JsPermissionException(message: String) : Exception(message)
