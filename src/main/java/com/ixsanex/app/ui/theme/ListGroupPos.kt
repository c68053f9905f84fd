/*
 * Positions a row can take within a grouped list, including a lone row.
 */
package com.ixsanex.app.ui.theme

internal enum class ListGroupPos { FIRST, MIDDLE, LAST, SINGLE }
