package com.telromex.telromex

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/** Ends the search field's fade out: the field is gone. */
class SearchFadeOutListener(private val activity: MainActivity) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        activity.binding.searchView.visibility = View.GONE
    }
}

/** Ends the mask's fade in while a page starts: the mask is fully shown. */
class PageStartedFadeListener(private val activity: MainActivity) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        activity.binding.maskView.alpha = 1F
    }
}

/** Ends the mask's fade out once a page finished: the mask is gone. */
class PageFinishedFadeListener(private val activity: MainActivity) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        activity.binding.maskView.visibility = View.GONE
    }
}
