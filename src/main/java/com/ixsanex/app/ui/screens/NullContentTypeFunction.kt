package com.ixsanex.app.ui.screens

// Default content type for list items: none.
private val NullContentTypeFunction: (Any?) -> Any? = { null }
