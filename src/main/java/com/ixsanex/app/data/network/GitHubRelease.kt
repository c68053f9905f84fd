/*
 * Describes one release and its assets; prerelease and draft default to false.
 */
package com.ixsanex.app.data.network

data class GitHubRelease(
    val tagName: String,
    val name: String?,
    val publishedAt: String?,
    val assets: List<GitHubAsset>,
    val prerelease: Boolean = false,
    val draft: Boolean = false
)
