/*
 * Chooses what the resolve screen shows for each ResolveUiState handed in by an animated content
 * transition. A Detail state goes to ShareDetailScreen with its session and files, every cloud
 * view model and two remembered back callbacks. Loading shows LoadingContent, and any other state
 * shows ResolveInputContent with the current link and password text. The link, pwd and pwdEdited
 * holders are shared with the caller. The input callbacks write into them, and reading their
 * values during composition makes this content recompose when they change.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.ixsanex.app.ui.resolve.ShareDetailScreen
import com.ixsanex.app.ui.viewmodel.BaiduCloudViewModel
import com.ixsanex.app.ui.viewmodel.BookmarkViewModel
import com.ixsanex.app.ui.viewmodel.C139CloudViewModel
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel
import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel
import com.ixsanex.app.ui.viewmodel.Pan123CloudViewModel
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel
import com.ixsanex.app.ui.viewmodel.ResolveUiState
import com.ixsanex.app.ui.viewmodel.ResolveViewModel
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel
import com.ixsanex.app.ui.viewmodel.XunleiCloudViewModel

internal class ResolveScreenAnimatedContent(
    private val viewModel: ResolveViewModel,
    private val quarkCloudViewModel: QuarkCloudViewModel,
    private val xunleiCloudViewModel: XunleiCloudViewModel,
    private val baiduCloudViewModel: BaiduCloudViewModel,
    private val c139CloudViewModel: C139CloudViewModel,
    private val ucCloudViewModel: UCCoudViewModel,
    private val pan123CloudViewModel: Pan123CloudViewModel,
    private val pan115CloudViewModel: Pan115CloudViewModel,
    private val guangyaCloudViewModel: GuangYaCloudViewModel,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val link: MutableState<String>,
    private val pwd: MutableState<String>,
    private val pwdEdited: MutableState<Boolean>,
    private val bookmarkViewModel: BookmarkViewModel,
    private val onOpenBookmarks: () -> Unit
) : Function4<AnimatedContentScope, ResolveUiState, Composer, Int, Unit> {
    /**
     * Runs once per displayed state. During a transition, the outgoing and incoming states may
     * both be composed, each through its own call.
     */
    override fun invoke(scope: AnimatedContentScope, state: ResolveUiState, composer: Composer, changed: Int) {
        sourceInformation(composer, "C:ResolveScreen.kt#gqbu53")
        if (isTraceInProgress()) {
            traceEventStart(
                192092234,
                changed,
                -1,
                "com.ixsanex.app.ui.screens.ResolveScreen.<anonymous>.<anonymous> (ResolveScreen.kt:211)"
            )
        }
        // Each branch opens its own replace group, so switching between Detail, Loading and input
        // replaces the previous branch's slots rather than reusing them.
        when (state) {
            is ResolveUiState.Detail -> {
                composer.startReplaceGroup(-1038979870)
                sourceInformation(composer, "226@9390L27,228@9496L28,212@8707L835")
                // Session and files are taken from the Detail state itself, so the detail screen
                // always matches the state being animated in.
                val session = state.session
                val files = state.files
                composer.startReplaceGroup(-1038958822)
                sourceInformation(composer, "CC(remember):ResolveScreen.kt#9igjgp")
                // The back-to-input callback is rebuilt only when the ResolveViewModel instance
                // changes, which keeps a stable lambda across recompositions.
                val backInvalid = composer.changedInstance(viewModel)
                var onBack: Any? = composer.rememberedValue()
                if (backInvalid || onBack === Composer.Companion.Empty) {
                    val action = object : Function0<Unit> {
                        override fun invoke() {
                            viewModel.backToInput()
                        }
                    }
                    composer.updateRememberedValue(action)
                    onBack = action
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1038955429)
                sourceInformation(composer, "CC(remember):ResolveScreen.kt#9igjgp")
                // The second callback calls navigateBack instead of backToInput. It is remembered
                // in its own group, so both actions stay independent.
                val backHomeInvalid = composer.changedInstance(viewModel)
                var onBackHome: Any? = composer.rememberedValue()
                if (backHomeInvalid || onBackHome === Composer.Companion.Empty) {
                    val action = object : Function0<Unit> {
                        override fun invoke() {
                            viewModel.navigateBack()
                        }
                    }
                    composer.updateRememberedValue(action)
                    onBackHome = action
                }
                composer.endReplaceGroup()
                // The casts hold because each remembered slot only ever receives the matching
                // Function0 written just above.
                ShareDetailScreen(
                    session,
                    files,
                    viewModel,
                    quarkCloudViewModel,
                    xunleiCloudViewModel,
                    baiduCloudViewModel,
                    c139CloudViewModel,
                    ucCloudViewModel,
                    pan123CloudViewModel,
                    pan115CloudViewModel,
                    guangyaCloudViewModel,
                    scrollBehavior,
                    onBack as Function0<Unit>,
                    onBackHome as Function0<Unit>,
                    null,
                    composer,
                    0,
                    0,
                    16384
                )
                composer.endReplaceGroup()
            }
            is ResolveUiState.Loading -> {
                composer.startReplaceGroup(-1038952497)
                sourceInformation(composer, "230@9588L16")
                // Loading ignores all the view models and text holders and shows only the loading
                // content.
                LoadingContent(composer, 0)
                composer.endReplaceGroup()
            }
            else -> {
                // Covers every state that is neither Detail nor Loading, including the plain input
                // state.
                composer.startReplaceGroup(-1038950461)
                sourceInformation(
                    composer,
                    "236@9845L13,238@9925L97,242@10058L132,247@10225L12,231@9629L740"
                )
                // Reading link.value here subscribes this content to link changes, so typing
                // recomposes the field with the new text.
                val linkValue = link.value
                composer.startReplaceGroup(-1038944276)
                sourceInformation(composer, "CC(remember):ResolveScreen.kt#9igjgp")
                // Keyed on the link holder object, not its text, so the setter survives ordinary
                // typing and is rebuilt only if a different holder is passed.
                val linkInvalid = composer.changed(link)
                var onLinkChange: Any? = composer.rememberedValue()
                if (linkInvalid || onLinkChange === Composer.Companion.Empty) {
                    val action = object : Function1<String, Unit> {
                        override fun invoke(newValue: String) {
                            link.value = newValue
                        }
                    }
                    composer.updateRememberedValue(action)
                    onLinkChange = action
                }
                composer.endReplaceGroup()
                val pwdValue = pwd.value
                composer.startReplaceGroup(-1038941632)
                sourceInformation(composer, "CC(remember):ResolveScreen.kt#9igjgp")
                // Also keyed on pwdEdited, because the callback writes both holders.
                val pwdInvalid = composer.changed(pwd) or composer.changed(pwdEdited)
                var onPwdChange: Any? = composer.rememberedValue()
                if (pwdInvalid || onPwdChange === Composer.Companion.Empty) {
                    val action = object : Function1<String, Unit> {
                        override fun invoke(newValue: String) {
                            pwd.value = newValue
                            // Marks the password as typed by the user. Any edit, even one that
                            // leaves it empty, sets the flag to true.
                            pwdEdited.value = true
                        }
                    }
                    composer.updateRememberedValue(action)
                    onPwdChange = action
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1038937341)
                sourceInformation(composer, "CC(remember):ResolveScreen.kt#9igjgp")
                // Clearing touches all three holders, so a change to any of them rebuilds this
                // action.
                val clearInvalid = composer.changed(link) or composer.changed(pwd) or composer.changed(pwdEdited)
                var onClear: Any? = composer.rememberedValue()
                if (clearInvalid || onClear === Composer.Companion.Empty) {
                    val action = object : Function0<Unit> {
                        override fun invoke() {
                            // Resets link and password to empty and pwdEdited back to false,
                            // returning the input to its untouched state.
                            link.value = ""
                            pwd.value = ""
                            pwdEdited.value = false
                        }
                    }
                    composer.updateRememberedValue(action)
                    onClear = action
                }
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1038932117)
                sourceInformation(composer, "CC(remember):ResolveScreen.kt#9igjgp")
                // Clears only the password text. pwdEdited is left as it was, unlike the full
                // clear above.
                val clearPwdInvalid = composer.changed(pwd)
                var onClearPwd: Any? = composer.rememberedValue()
                if (clearPwdInvalid || onClearPwd === Composer.Companion.Empty) {
                    val action = object : Function0<Unit> {
                        override fun invoke() {
                            pwd.value = ""
                        }
                    }
                    composer.updateRememberedValue(action)
                    onClearPwd = action
                }
                composer.endReplaceGroup()
                // The flags move the caller's change bits for state (mask 0x70) into the
                // third-parameter slot (0x380), because state is ResolveInputContent's third
                // argument. For example, changed 0x20 becomes 0x100.
                ResolveInputContent(
                    viewModel,
                    scrollBehavior,
                    state,
                    linkValue,
                    onLinkChange as Function1<String, Unit>,
                    pwdValue,
                    onPwdChange as Function1<String, Unit>,
                    onClear as Function0<Unit>,
                    onClearPwd as Function0<Unit>,
                    bookmarkViewModel,
                    onOpenBookmarks,
                    composer,
                    (changed shl 3) and 0x380,
                    0
                )
                composer.endReplaceGroup()
            }
        }
        // Closes the trace section opened at the start; it is reached after every branch.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
