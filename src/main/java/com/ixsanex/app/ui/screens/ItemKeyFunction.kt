/*
 * Adapts a two-argument key function into an index-only lookup over items.
 */
package com.ixsanex.app.ui.screens

class ItemKeyFunction(
  private val key: (Int, Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? = key(index, items[index])
}
