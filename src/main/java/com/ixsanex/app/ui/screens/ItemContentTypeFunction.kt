package com.ixsanex.app.ui.screens

class ItemContentTypeFunction(private val items: List<Any?>) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? {
    // The item is read but no content type is assigned.
    items[index]
    // A null type puts every item in one shared reuse group.
    return null
  }
}
