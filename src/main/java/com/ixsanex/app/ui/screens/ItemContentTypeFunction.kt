package com.ixsanex.app.ui.screens

class ItemContentTypeFunction(private val items: List<Any?>) : (Int) -> Any? {
  override operator fun invoke(i: Int): Any? {
    // The item is read but no content type is assigned.
    items[i]
    // A null type puts every item in one shared reuse group.
    return null
  }
}
