/*
 * Maps the move list's entries to a per-index content-type lookup that yields null.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

// Entries have no content type.
internal val quarkMoveStepItemContentType: (List<ShareFile>) -> (Int) -> Any? =
    { entries ->
        { index ->
            entries[index]
            null
        }
    }
