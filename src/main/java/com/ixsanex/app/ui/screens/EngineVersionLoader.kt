/*
 * Fetches the engine version string from RenrefenEngine.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.renrefen.RenrefenEngine

/** 取引擎版本号。 */
private suspend fun loadEngineVersion(): String {
    // Suspends until RenrefenEngine returns; there is no dispatcher switch here.
    return RenrefenEngine.engineVersion()
}
