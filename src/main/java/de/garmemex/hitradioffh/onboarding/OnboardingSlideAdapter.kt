/*
 * Drives a fixed three-page onboarding pager in which the adapter position alone decides each
 * page's content, with no backing data list. Pages 0 and 1 show a title, a body and a next button.
 * Page 2 hides those and shows the login/register button, the continue-without-login link and,
 * when the constructor flag is set, a do-not-show-again checkbox. Every tap is forwarded to the
 * callback. The context saved in onCreateViewHolder is what Glide uses in bind, and since holders
 * are recycled, each bind branch resets the visibility and listeners of all views it shares with
 * the other branches.
 */
package de.garmemex.hitradioffh.onboarding

import android.content.Context
import android.content.res.Configuration
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.checkbox.MaterialCheckBox

import de.garmemex.hitradioffh.R

/**
 * showDoNotShowAgainCheckbox is read only while binding page 2, where it picks between the
 * checkbox variant and the plain variant; callback receives onNext, onContinueWithoutLogin,
 * onLoginRegisterTapped and onDoNotShowAgain.
 */
class OnboardingSlideAdapter(
    val showDoNotShowAgainCheckbox: Boolean,
    val callback: OnboardingCallback
) : RecyclerView.Adapter<OnboardingSlideAdapter.OnboardingSlideViewHolder>() {

    /**
     * Set in onCreateViewHolder and read in bind for Glide; RecyclerView creates a holder before
     * binding it, so the lateinit is assigned before it is read.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnboardingSlideViewHolder {
        // Overwritten by each new holder with its parent's context.
        context = parent.context
        return OnboardingSlideViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.onboarding_slide, parent, false)
        )
    }

    override fun onBindViewHolder(holder: OnboardingSlideViewHolder, position: Int) {
        // The position is the whole model: bind maps 0, 1 and 2 to pages.
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        // Fixed page count that matches the three branches in bind; since the when has no else,
        // any extra position would leave its views as inflated or as last bound.
        return 3
    }

    /**
     * Inner so bind can read the adapter's context, callback and showDoNotShowAgainCheckbox.
     */
    inner class OnboardingSlideViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val backgroundImage = view.findViewById<ImageView>(R.id.imageViewOnboardingSlide)
        private val textViewTitle = view.findViewById<TextView>(R.id.textViewTitle)
        private val textViewBody = view.findViewById<TextView>(R.id.textViewBody)
        private val buttonNext = view.findViewById<Button>(R.id.buttonNext)
        /**
         * background is shown on pages 0 and 1, backgroundFull on page 2; after any bind exactly
         * one of them is visible.
         */
        private val background = view.findViewById<View>(R.id.background)
        private val backgroundFull = view.findViewById<View>(R.id.backgroundFull)

        // Slide 3 elements
        private val textViewContinueWithoutLogin =
            view.findViewById<TextView>(R.id.textViewContinueWithoutLogin)
        private val buttonLoginRegister = view.findViewById<Button>(R.id.buttonLoginRegister)
        private val textViewPage3Title = view.findViewById<TextView>(R.id.textViewPage3Title)
        private val textViewPage3Body = view.findViewById<TextView>(R.id.textViewPage3Body)
        private val imageViewPage3LockWithStars =
            view.findViewById<ImageView>(R.id.imageViewPage3LockWithStars)

        // Slide 3 "do not show again" elements
        private val textViewDoNotShowAgain =
            view.findViewById<TextView>(R.id.textViewDoNotShowAgain)
        private val checkboxDoNotShowAgain =
            view.findViewById<MaterialCheckBox>(R.id.checkboxDoNotShowAgain)

        /**
         * Each branch sets every shared view explicitly because a recycled holder keeps its old
         * state, e.g. a holder last bound at 2 still has buttonLoginRegister visible with a
         * listener, so branch 0 must hide it and clear the listener.
         */
        fun bind(position: Int) {
            when (position) {
                0 -> {
                    textViewTitle.visibility = View.VISIBLE
                    textViewBody.visibility = View.VISIBLE
                    textViewTitle.text = textViewTitle.context.getString(R.string.onboarding_welcome_title)
                    textViewBody.text = textViewBody.context.getString(R.string.onboarding_welcome_body)
                    // The drawable is chosen from the orientation at bind time, so the landscape
                    // or portrait image only switches when the holder is bound again.
                    Glide.get(context).requestManagerRetriever.get(context).load(
                        if (backgroundImage.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                            R.drawable.onboard_android_seite1_land
                        else R.drawable.onboard_android_seite1_portrait
                    ).fitCenter().centerCrop().into(backgroundImage)
                    buttonNext.visibility = View.VISIBLE
                    // The lambda captures position, so onNext receives 0 from this page.
                    buttonNext.setOnClickListener { callback.onNext(position) }
                    background.visibility = View.VISIBLE
                    backgroundFull.visibility = View.GONE
                    textViewContinueWithoutLogin.visibility = View.GONE
                    // Clearing listeners on hidden views keeps a recycled holder from still
                    // holding page 2 callbacks.
                    textViewContinueWithoutLogin.setOnClickListener(null)
                    buttonLoginRegister.visibility = View.GONE
                    buttonLoginRegister.setOnClickListener(null)
                    textViewPage3Title.visibility = View.GONE
                    textViewPage3Body.visibility = View.GONE
                    imageViewPage3LockWithStars.visibility = View.GONE
                    textViewDoNotShowAgain.visibility = View.GONE
                    checkboxDoNotShowAgain.visibility = View.GONE
                    // Removing the listener first means a checked state left on a recycled holder
                    // cannot reach onDoNotShowAgain.
                    checkboxDoNotShowAgain.setOnCheckedChangeListener(null)
                    textViewDoNotShowAgain.visibility = View.GONE
                }
                1 -> {
                    textViewTitle.visibility = View.VISIBLE
                    textViewBody.visibility = View.VISIBLE
                    textViewTitle.text = textViewTitle.context.getString(R.string.onboarding_page2_title)
                    textViewBody.text = textViewBody.context.getString(R.string.onboarding_page2_body)
                    Glide.get(context).requestManagerRetriever.get(context).load(
                        if (backgroundImage.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                            R.drawable.onboard_android_seite2_land
                        else R.drawable.onboard_android_seite2_portrait
                    ).fitCenter().centerCrop().into(backgroundImage)
                    buttonNext.visibility = View.VISIBLE
                    // Here onNext receives 1, which lets the callback advance from the second
                    // page.
                    buttonNext.setOnClickListener { callback.onNext(position) }
                    background.visibility = View.VISIBLE
                    backgroundFull.visibility = View.GONE
                    textViewContinueWithoutLogin.visibility = View.GONE
                    textViewContinueWithoutLogin.setOnClickListener(null)
                    buttonLoginRegister.visibility = View.GONE
                    buttonLoginRegister.setOnClickListener(null)
                    textViewPage3Title.visibility = View.GONE
                    textViewPage3Body.visibility = View.GONE
                    imageViewPage3LockWithStars.visibility = View.GONE
                    textViewDoNotShowAgain.visibility = View.GONE
                    checkboxDoNotShowAgain.visibility = View.GONE
                    checkboxDoNotShowAgain.setOnCheckedChangeListener(null)
                    textViewDoNotShowAgain.visibility = View.GONE
                }
                // Last page: the title, the body and the next button are replaced by the page 3
                // views on the full background.
                2 -> {
                    textViewTitle.visibility = View.GONE
                    textViewBody.visibility = View.GONE
                    Glide.get(context).requestManagerRetriever.get(context).load(
                        if (backgroundImage.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                            R.drawable.onboard_android_seite3_land
                        else R.drawable.onboard_android_seite3_portrait
                    ).fitCenter().centerCrop().into(backgroundImage)
                    buttonNext.visibility = View.GONE
                    textViewTitle.visibility = View.GONE
                    textViewBody.visibility = View.GONE
                    background.visibility = View.GONE
                    backgroundFull.visibility = View.VISIBLE
                    textViewContinueWithoutLogin.visibility = View.VISIBLE
                    // Bound on every page-2 bind, since branches 0 and 1 set this listener to
                    // null.
                    textViewContinueWithoutLogin.setOnClickListener { callback.onContinueWithoutLogin() }
                    val contentText = SpannableString(
                        textViewContinueWithoutLogin.context.getString(
                            R.string.onboarding_continue_without_login
                        )
                    )
                    // Underlines the whole string: the span runs from 0 to its length, e.g. 0 to
                    // 25 for a 25-character string, with flags 0.
                    contentText.setSpan(UnderlineSpan(), 0, contentText.length, 0)
                    textViewContinueWithoutLogin.text = contentText
                    buttonLoginRegister.visibility = View.VISIBLE
                    buttonLoginRegister.setOnClickListener { callback.onLoginRegisterTapped() }
                    textViewPage3Title.visibility = View.VISIBLE
                    textViewPage3Body.visibility = View.VISIBLE
                    imageViewPage3LockWithStars.visibility = View.VISIBLE

                    // With the flag the page uses the 3b title and body strings and shows the
                    // checkbox; without it, the 3a strings. In both cases the body string also
                    // depends on orientation.
                    if (showDoNotShowAgainCheckbox) {
                        textViewDoNotShowAgain.visibility = View.VISIBLE
                        checkboxDoNotShowAgain.visibility = View.VISIBLE
                        // Reports every change with the new state, so unchecking sends false after
                        // an earlier true.
                        checkboxDoNotShowAgain.setOnCheckedChangeListener { _, isChecked ->
                            callback.onDoNotShowAgain(isChecked)
                        }
                        textViewPage3Body.text = textViewPage3Body.context.getString(
                            if (backgroundImage.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                                R.string.onboarding_page3b_body_land
                            else
                                R.string.onboarding_page3b_body)
                        textViewPage3Title.text = textViewPage3Title.context.getString(R.string.onboarding_page3b_title)
                    } else {
                        // Needed even though this page never shows the checkbox, because the
                        // holder may come from an earlier bind that did.
                        checkboxDoNotShowAgain.visibility = View.GONE
                        checkboxDoNotShowAgain.setOnCheckedChangeListener(null)
                        textViewDoNotShowAgain.visibility = View.GONE
                        textViewPage3Title.text = textViewPage3Title.context.getString(R.string.onboarding_page3a_title)
                        textViewPage3Body.text = textViewPage3Body.context.getString(
                            if (backgroundImage.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                                R.string.onboarding_page3a_body_land
                            else
                                R.string.onboarding_page3a_body)
                    }
                }
            }
        }
    }

}
