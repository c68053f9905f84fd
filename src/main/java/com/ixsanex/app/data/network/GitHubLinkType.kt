/*
 * Classifies a GitHub link as a direct file, a repository with an optional sub-path, or an
 * account.
 */
package com.ixsanex.app.data.network

sealed class GitHubLinkType {
    data class DirectFile(val url: String, val fileName: String) : GitHubLinkType()
    data class Repository(val owner: String, val repo: String, val subPath: String?) : GitHubLinkType()
    data class Account(val owner: String) : GitHubLinkType()
}
