/*
 * Describes one repository and derives its owner from the full name.
 */
package com.ixsanex.app.data.network

data class GitHubRepo(
    val name: String,
    val fullName: String,
    val description: String?,
    val fork: Boolean,
    val parentFullName: String?,
    val defaultBranch: String,
    val language: String? = null,
    val updatedAt: String? = null,
    val pushedAt: String? = null
) {
    /**
     * Text before the first slash, so "octo/app" gives "octo"; no slash, or one at index 0,
     * returns fullName unchanged.
     */
    val owner: String get() {
        val slash = fullName.indexOf('/')
        return if (slash > 0) fullName.substring(0, slash) else fullName
    }
}
