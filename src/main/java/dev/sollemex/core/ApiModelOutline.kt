/*
 * Holds stateless helpers that each pass their arguments unchanged to one Android framework,
 * AndroidX or Material component call and return that call's result, if it has one. Nothing is
 * stored between calls, so the methods can be used in any order and from any caller that holds the
 * target objects. Most of them set or read a view property such as a tooltip, shadow colour, focus
 * highlight, autofill flag, handwriting hook or keyboard cluster. The others build a framework
 * object or forward a callback such as autofill structure or a long click.
 */
package dev.sollemex.core

import android.content.Context
import android.content.res.TypedArray
import android.content.res.loader.ResourcesLoader
import android.graphics.Region
import android.util.AttributeSet
import android.util.FloatProperty
import android.view.View
import android.view.ViewStructure
import android.view.accessibility.AccessibilityNodeInfo
import android.view.autofill.AutofillId
import android.view.inputmethod.EditorInfo

import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.textfield.TextInputLayout

object ApiModelOutline {
    /**
     * Each call returns a new, empty loader with no providers added.
     */
    fun createResourcesLoader(): ResourcesLoader {
        return ResourcesLoader()
    }

    /**
     * The value comes back boxed as Any? because the property is typed for any target, so callers
     * must cast it to Float.
     */
    fun readFloatProperty(property: FloatProperty<Any?>, target: Any?): Any? {
        return property.get(target)
    }

    /**
     * Returns the name the property was constructed with.
     */
    fun getFloatPropertyName(property: FloatProperty<*>): String {
        return property.name
    }

    fun noOp() {
    }

    fun writeFloatProperty(property: FloatProperty<Any?>, target: Any?, value: Float) {
        // Calls the primitive float setter, so the value is not boxed on the way in.
        property.setValue(target, value)
    }

    fun setBottomBarAmbientShadowColor(bar: BottomAppBar, color: Int) {
        // The colour is a packed ARGB int, e.g. 0x80000000 for half-transparent black.
        bar.outlineAmbientShadowColor = color
    }

    fun setBottomBarSpotShadowColor(bar: BottomAppBar, color: Int) {
        bar.outlineSpotShadowColor = color
    }

    fun setDragHandleTooltip(view: BottomSheetDragHandleView, text: CharSequence?) {
        // Passing null removes the tooltip from the handle.
        view.tooltipText = text
    }

    fun setExtendedFabTooltip(button: ExtendedFloatingActionButton, text: CharSequence?) {
        button.tooltipText = text
    }

    fun setFabTooltip(button: FloatingActionButton, text: CharSequence?) {
        button.tooltipText = text
    }

    fun setCheckableButtonTooltip(button: CheckableImageButton, text: CharSequence?) {
        button.tooltipText = text
    }

    fun setNavItemDefaultFocusHighlight(view: NavigationBarItemView, enabled: Boolean) {
        view.isDefaultFocusHighlightEnabled = enabled
    }

    fun setSearchBarHandwritingOffsets(bar: SearchBar, left: Float, top: Float, right: Float, bottom: Float) {
        // The four offsets widen the area that starts handwriting on the bar beyond its own
        // bounds, one per edge.
        bar.setHandwritingBoundsOffsets(left, top, right, bottom)
    }

    fun setSearchBarHandwritingCallback(bar: SearchBar, task: Runnable?) {
        bar.setHandwritingDelegatorCallback(task)
    }

    fun setTextInputImportantForAutofill(layout: TextInputLayout, flags: Int) {
        // Flags are the View.IMPORTANT_FOR_AUTOFILL_* constants, passed through unchanged.
        layout.importantForAutofill = flags
    }

    fun provideTextInputAutofillStructure(layout: TextInputLayout, info: ViewStructure, flags: Int) {
        // Calls the layout's own implementation directly, so the structure is filled exactly as
        // the framework would fill it for this layout.
        layout.onProvideAutofillStructure(info, flags)
    }

    fun provideTextInputVirtualAutofillStructure(layout: TextInputLayout, info: ViewStructure, flags: Int) {
        layout.onProvideAutofillVirtualStructure(info, flags)
    }

    fun getAutofillId(layout: TextInputLayout): AutofillId? {
        return layout.autofillId
    }

    fun performDragHandleLongClick(view: BottomSheetDragHandleView, x: Float, y: Float): Boolean {
        // The coordinates are in the view's own space, and the return value tells whether the long
        // click was handled.
        return view.performLongClick(x, y)
    }

    fun setAppBarKeyboardCluster(layout: AppBarLayout, enabled: Boolean) {
        layout.setKeyboardNavigationCluster(enabled)
    }

    fun getTooltipText(button: ExtendedFloatingActionButton): CharSequence? {
        return button.tooltipText
    }

    fun setContentMimeTypes(info: EditorInfo, types: Array<String?>?) {
        // A null array means the editor declares no rich content MIME types.
        info.contentMimeTypes = types
    }

    fun saveStyleableAttributeData(
        pager: ViewPager2,
        context: Context,
        styleable: IntArray,
        set: AttributeSet?,
        array: TypedArray,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        // The TypedArray should come from the same styleable, AttributeSet and defaults passed
        // alongside it, because all six are forwarded to the pager together.
        pager.saveAttributeDataForStyleable(context, styleable, set, array, defStyleAttr, defStyleRes)
    }

    fun createTouchDelegateInfo(map: Map<Region, View>): AccessibilityNodeInfo.TouchDelegateInfo {
        // Each Region key is mapped to the view that should receive touches falling inside that
        // region.
        return AccessibilityNodeInfo.TouchDelegateInfo(map)
    }
}
