/*
 * Feeds an expandable drawer menu whose first group is a profile header and whose remaining groups
 * are the menu items, with each item's sub-items as its children. Each group position above zero
 * maps to menu item position minus one, so getGroupCount adds one while getChildrenCount,
 * getChildView and the top-level branch of getGroupView subtract one. getGroupType marks position
 * 0 as the header, and getGroupView stores that type as the view tag to decide whether a recycled
 * view fits. The header reflects the login response given at construction and forwards taps to the
 * optional callback.
 */
package de.garmemex.hitradioffh.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide

import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.login.api.LoginResponse
import de.garmemex.hitradioffh.menu.GamificationProgressView
import de.garmemex.hitradioffh.menu.api.MenuItem

import timber.log.Timber

/**
 * A null loginResponse is treated as logged out; with a null callback, taps in the header do
 * nothing.
 */
class HamburgerMenuAdapter(
        private val context: Context,
        private val menuItems: List<MenuItem>,
        private val loginResponse: LoginResponse?,
        private val callback: Callback?
) : BaseExpandableListAdapter() {

    /**
     * The two handlers taking a flag receive true only when a login response was supplied to the
     * adapter.
     */
    interface Callback {
        fun onScoreTapped(isLoggedIn: Boolean)
        fun onProfileTapped(isLoggedIn: Boolean)
        fun onLoginTapped()
        fun onLoginSettingsTapped()
        fun onRegisterTapped()
    }

    /**
     * The ordinals of these values serve both as group view types and as the tag on inflated group
     * views, so their order must agree with getGroupType and getGroupTypeCount.
     */
    enum class GroupType {
        HEADER, TOP_LEVEL_MENU
    }

    /**
     * Indexes menuItems directly without the header offset, so callers pass a position already
     * reduced by one.
     */
    override fun getChild(listPosition: Int, expandedListPosition: Int): Any {

        val subItems = menuItems[listPosition].subItems
        return if (subItems != null) subItems[expandedListPosition] else null!!
    }

    /**
     * The id is only the position inside the group, which is why hasStableIds reports false.
     */
    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        return expandedListPosition.toLong()
    }

    /**
     * A recycled row is reused as given, and the label and divider are set again on every call so
     * no earlier state remains.
     */
    override fun getChildView(listPosition: Int, expandedListPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // The first item is a separate group already. We need to reduce the index position by 1 to
        // get the data for the sub item.
        val menuItem = getChild(listPosition -1, expandedListPosition) as MenuItem?
        val label = menuItem?.label
        val itemView : View = convertView ?: layoutInflater.inflate(R.layout.hamburger_menu_item, null)

        itemView.findViewById<TextView>(R.id.expandedListItem).text = label
        Timber.d("getChildView: $label")

        // Only the last child hides its divider; for example, a group with 3 sub-items shows
        // dividers under children 0 and 1 only.
        if (!isLastChild) {
            itemView.findViewById<View>(R.id.item_divider).visibility = View.VISIBLE
        }
        else {
            itemView.findViewById<View>(R.id.item_divider).visibility = View.GONE
        }

        return itemView
    }

    override fun getChildrenCount(listPosition: Int): Int {

        // The first item is a separate group already. We need to reduce the index position by 1 to
        // get the data for the sub item.
        if (listPosition == 0) {
            // The header group never has children.
            return 0
        }
        // For example, position 2 reads menuItems[1], and a missing sub-item list counts as zero
        // children.
        val subItems = menuItems[listPosition - 1].subItems
        return subItems?.size ?: 0
    }

    /**
     * Not shifted for the header; getGroupView passes listPosition - 1 itself.
     */
    override fun getGroup(listPosition: Int): Any {
        return menuItems[listPosition]
    }

    /**
     * One extra group for the header; for example, 4 menu items give 5 groups.
     */
    override fun getGroupCount(): Int {
        return menuItems.size + 1
    }

    override fun getGroupId(listPosition: Int): Long {
        return listPosition.toLong()
    }

    /**
     * Picks the layout by group type and reuses convertView only when its tag matches that type.
     */
    override fun getGroupView(listPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = this.context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        var actualConvertView = convertView

        // Turns the ordinal from getGroupType back into the enum value.
        when (GroupType.values()[getGroupType(listPosition)]) {
            GroupType.HEADER -> {
                // The header is built and bound only when no recycled view with the header tag is
                // available; a recycled header view is returned unchanged and keeps the login
                // state it was bound with.
                if (actualConvertView == null || actualConvertView.tag != GroupType.HEADER.ordinal) {
                    actualConvertView = layoutInflater.inflate(R.layout.hamburger_menu_header, null)

                    val gamificationLock: ImageView = actualConvertView.findViewById(R.id.gamificationLock)
                    val gamificationLockUnlocked: ImageView = actualConvertView.findViewById(R.id.gamificationLockUnlocked)
                    val navDrawerProfileImage: ImageView = actualConvertView.findViewById(R.id.navdrawer_profile_image)
                    navDrawerProfileImage.setOnClickListener{
                        callback?.onProfileTapped(loginResponse != null)
                    }

                    val navDrawerUserName: TextView = actualConvertView.findViewById(R.id.user_name)

                    val gamificationProgressView: GamificationProgressView = actualConvertView.findViewById(R.id.gamificationProgress)
                    gamificationProgressView.setOnClickListener {
                        callback?.onScoreTapped(loginResponse != null)
                    }

                    // Logged out: the login and register buttons are shown and the settings button
                    // and user name are hidden.
                    if (loginResponse == null) {
                        actualConvertView.findViewById<View>(R.id.navdraver_login_container).visibility = View.VISIBLE
                        actualConvertView.findViewById<View>(R.id.navdraver_login_container_settings).visibility = View.GONE

                        actualConvertView.findViewById<View>(R.id.navdraver_register_container).visibility = View.VISIBLE
                        actualConvertView.findViewById<View>(R.id.user_name).visibility = View.GONE

                        // Zero points and zero percent are shown when nobody is logged in.
                        gamificationProgressView.setGamificationState(0, 0)

                        navDrawerProfileImage.setImageResource(R.drawable.ic_user_anonym)
                        // The anonymous icon is tinted with the progress background colour.
                        navDrawerProfileImage.setColorFilter(ContextCompat.getColor(context, R.color.mnu_progress_bg))
                        navDrawerUserName.visibility = View.INVISIBLE
                        actualConvertView.findViewById<Button>(R.id.navdrawer_login).setOnClickListener{
                            callback?.onLoginTapped()
                        }
                        actualConvertView.findViewById<Button>(R.id.navdrawer_register).setOnClickListener{
                            callback?.onRegisterTapped()
                        }
                        gamificationLock.visibility = View.VISIBLE
                        gamificationLockUnlocked.visibility = View.GONE
                        actualConvertView.findViewById<View>(R.id.filler).visibility = View.GONE
                    }
                    else {
                        // Logged in: only the settings button is wired, and the login and register
                        // containers are hidden.
                        actualConvertView.findViewById<Button>(R.id.navdrawer_login_settings).setOnClickListener{
                            callback?.onLoginSettingsTapped()
                        }
                        actualConvertView.findViewById<View>(R.id.filler).visibility = View.VISIBLE
                        actualConvertView.findViewById<View>(R.id.navdraver_login_container).visibility = View.GONE
                        actualConvertView.findViewById<View>(R.id.navdraver_login_container_settings).visibility = View.VISIBLE
                        actualConvertView.findViewById<View>(R.id.navdraver_register_container).visibility = View.GONE
                        navDrawerUserName.visibility = View.VISIBLE
                        navDrawerUserName.text = loginResponse.firstname
                        // A missing or blank medium picture URL shows the tinted no-photo
                        // placeholder.
                        if (loginResponse.profilepictures?.medium.isNullOrBlank()) {
                            navDrawerProfileImage.setColorFilter(ContextCompat.getColor(context, R.color.mnu_progress_bg))
                            navDrawerProfileImage.setImageResource(R.drawable.ic_user_no_photo)
                        } else {
                            // Glide loads the picture URL into the profile image view for this
                            // context.
                            Glide
                                .get(context)
                                .requestManagerRetriever
                                .get(context)
                                .load(loginResponse.profilepictures?.medium)
                                .into(navDrawerProfileImage)
                            // The tint is cleared so the loaded photo is not coloured over.
                            navDrawerProfileImage.colorFilter = null
                        }
                        // Without a gamification object the header falls back to zero progress and
                        // the locked icon.
                        if (loginResponse.gamification == null) {
                            Timber.d("getGroupView: gamification object is empty in API JSON response")

                            gamificationProgressView.setGamificationState(0, 0)

                            gamificationLock.visibility = View.VISIBLE
                            gamificationLockUnlocked.visibility = View.GONE
                        }
                        else {
                            gamificationProgressView.setGamificationState(loginResponse.gamification.points, loginResponse.gamification.percent)
                            // Only exactly 100 percent shows the unlocked icon; 99 still shows the
                            // locked one.
                            if (loginResponse.gamification.percent == 100) {
                                gamificationLock.visibility = View.GONE
                                gamificationLockUnlocked.visibility = View.VISIBLE
                            }
                            else {
                                gamificationLock.visibility = View.VISIBLE
                                gamificationLockUnlocked.visibility = View.GONE
                            }
                        }

                    }
                    // The tag lets later calls recognise this view as a header and reuse it.
                    actualConvertView.tag = GroupType.HEADER.ordinal
                }
            }

            GroupType.TOP_LEVEL_MENU -> {

                // Top-level rows are reused whenever the tag matches, and their content is rebound
                // below on every call.
                if (actualConvertView == null || actualConvertView.tag != GroupType.TOP_LEVEL_MENU.ordinal) {
                    actualConvertView = layoutInflater.inflate(R.layout.hamburger_menu_group_item, null)
                    actualConvertView.tag = GroupType.TOP_LEVEL_MENU.ordinal
                }
                // Group positions start at 1 here, so menu item n - 1 is read. The next line hides
                // the divider only on the final group; for example, with 3 menu items groupCount
                // is 4, so position 3 has no divider.
                val menuItem = getGroup(listPosition - 1) as MenuItem?

                actualConvertView!!.findViewById<View?>(R.id.group_item_divider)?.visibility = if (listPosition < groupCount - 1) View.VISIBLE else View.GONE

                val label = menuItem?.label
                actualConvertView!!.findViewById<TextView>(R.id.listTitle).text = label
                Timber.d("getGroupView: $label")

                // The title colour is reset on every call because a recycled view may still carry
                // the highlight colour from an expanded group.
                actualConvertView!!.findViewById<TextView>(R.id.listTitle).setTextColor(ContextCompat.getColor(context, R.color.mnu_fg))
                val groupIndicatorView = actualConvertView!!.findViewById<ImageView>(R.id.groupIndicator)

                // The indicator appears only for items with at least one sub-item; INVISIBLE keeps
                // its space in the layout, so titles stay aligned.
                if (menuItem?.subItems?.isNotEmpty() == true) {
                    groupIndicatorView.visibility = View.VISIBLE

                    // An expanded group shows the up arrow and a highlighted title.
                    if (isExpanded) {
                        groupIndicatorView.setImageResource(R.drawable.hamburger_menu_up)
                        actualConvertView!!.findViewById<TextView>(R.id.listTitle).setTextColor(ContextCompat.getColor(context, R.color.mnu_high))
                    }
                    else {
                        groupIndicatorView.setImageResource(R.drawable.hamburger_menu_down)
                    }
                }
                else {
                    groupIndicatorView.visibility = View.INVISIBLE
                }
            }

        }

        // Both branches assign a view before this point.
        return actualConvertView!!
    }

    /**
     * Position 0 is the header; every other position is a top-level menu group.
     */
    override fun getGroupType(groupPosition: Int): Int {
        if (groupPosition == 0) {
            return GroupType.HEADER.ordinal
        }
        return GroupType.TOP_LEVEL_MENU.ordinal
    }

    /**
     * Returns the number of enum values, so each group type gets its own recycling pool.
     */
    override fun getGroupTypeCount(): Int {
        return GroupType.values().size
    }

    /**
     * False because ids are plain positions, not tied to menu items.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Every child row can be selected.
     */
    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return true
    }
}
