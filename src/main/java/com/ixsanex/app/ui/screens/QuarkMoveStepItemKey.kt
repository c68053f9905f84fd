package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

// Adapts an indexed key function to a per-index key lookup over the entries.
internal val quarkMoveStepItemKey: ((Int, ShareFile) -> Any, List<ShareFile>) -> (Int) -> Any =
    { key, entries ->
        { index -> key(index, entries[index]) }
    }
