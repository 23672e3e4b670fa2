/*
 * Resolves color and drawable resources from a Context or a Fragment, choosing between the current
 * and the deprecated Resources API by a DeviceFeatures check.
 */
package app.core

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment

object ColorResolver {
    @SuppressLint("NewApi")
    fun getColor3(ctx: Context, @ColorRes colorResId: Int): Int {
        return if(DeviceFeatures.instance.hasFallbackSupport()) {
            ctx.getColor(colorResId)
        } else {
            @Suppress("DEPRECATION")
            ctx.resources.getColor(colorResId)
        }
    }

    @SuppressLint("FragmentLiveDataObserve", "FragmentBackPressedCallback")
    fun getColor2(fm: Fragment, @ColorRes colorResId: Int): Int {
        if(fm.activity == null) { SyLog.debug("fragment activity is null. getColor() return "); return 0 }
        return getColor3(fm.requireActivity(), colorResId)
    }

    @Suppress("DEPRECATION")
    @SuppressLint("NewApi")
    fun getDrawable3(ctx: Context, @DrawableRes colorResId: Int): Drawable? {
        return if(DeviceFeatures.instance.hasLegacySupport()) {
            ctx.getDrawable(colorResId)
        }else {
            ctx.resources.getDrawable(colorResId)
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("FragmentLiveDataObserve", "FragmentBackPressedCallback")
    fun getDrawable2(fm: Fragment, @DrawableRes colorResId: Int): Drawable? {
        // Returns null when the fragment has no activity, which keeps requireActivity from
        // throwing.
        if(fm.activity == null) { SyLog.debug("fragment activity is null. getColor() return "); return null }
        return getDrawable3(fm.requireActivity(), colorResId)
    }
}
