package com.braravia.zhapfan.views.activity

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.viewmodels.model.Dishes
import com.braravia.zhapfan.viewmodels.model.Message
import com.braravia.zhapfan.views.adapter.OnboardingViewPagerAdapter
import com.braravia.zhapfan.views.fragment.BaseFragment
import com.facebook.login.LoginManager

/*
 * BaseActivity extends from androidx.fragment.app.FragmentActivity. It holds one dialog of each
 * kind (single, double, triple button, progress); a new prompt of a kind replaces the one shown.
 */
open class BaseActivity : FragmentActivity() {

    // Request code of LoginActivity, read by the fragments that start it
    val LOGIN_REQUEST = 101

    /**
     * One dialog of each kind; prompting that kind again dismisses the shown one first, so dialogs
     * never stack.
     */
    private var mSingleButtonDialog: Dialog? = null
    private var mDoubleButtonDialog: Dialog? = null
    private var mTripleButtonDialog: Dialog? = null
    private var mProgressDialog: ProgressDialog? = null

    /**
     * The activity tool bar is the fragments' one with no date line, count-down or pre-order
     * label. No screen turns on the search field, so enableSearch and searchText change nothing.
     */
    fun setupToolBar(context: Context, view: View, isImageShown: Boolean, enableButton: Boolean, enableSearch: Boolean, searchText: String, toolbarTitle: String, imageOnClickListener: View.OnClickListener) {
        // A new BaseFragment is used only for its tool bar code and is never added to a fragment
        // manager.
        BaseFragment().setupToolBar(context, view, isImageShown, false, false, null, toolbarTitle, imageOnClickListener)
        if (enableButton) {
            // The secondary button is only ever shown here, never hidden; the layout sets its
            // default.
            view.findViewById<View>(R.id.textView_secondary_btn)?.visibility = View.VISIBLE
        }
    }

    fun promptSingleButtonDialog(context: Context?, title: String?, description: String?, onOkayClick: View.OnClickListener, okayTitle: String) {
        dismissSingleButtonDialog()
        mSingleButtonDialog = buildDialog(context, R.layout.dialog_single_button, true, title, null, description, null, okayTitle to onOkayClick)
    }

    fun promptSingleButtonDialogWithoutCancelable(context: Context?, title: String?, description: String?, onOkayClick: View.OnClickListener, okayTitle: String) {
        dismissSingleButtonDialog()
        mSingleButtonDialog = buildDialog(context, R.layout.dialog_single_button, false, title, null, description, null, okayTitle to onOkayClick)
    }

    /**
     * subText is the highlighted line above the description (a location name or a share code).
     * hasSubText, isAppUpdate, eventSubEventId and eventName do not change what is shown.
     */
    fun promptDoubleButtonDialog(context: Context?, title: String, positiveClick: View.OnClickListener, negativeClick: View.OnClickListener, positiveTitle: String, negativeTitle: String, subText: String?, description: String?, hasSubText: Boolean, isAppUpdate: Boolean, eventSubEventId: Int, eventName: String?) {
        dismissDoubleButtonDialog()
        mDoubleButtonDialog = buildDialog(context, R.layout.dialog_double_button, true, title, subText, description, null, positiveTitle to positiveClick, negativeTitle to negativeClick)
    }

    fun promptDoubleButtonDialogWithoutCancelable(context: Context?, title: String, positiveClick: View.OnClickListener, negativeClick: View.OnClickListener, positiveTitle: String, negativeTitle: String, subText: String?, description: String?, hasSubText: Boolean, isAppUpdate: Boolean, eventSubEventId: Int, eventName: String?) {
        dismissDoubleButtonDialog()
        mDoubleButtonDialog = buildDialog(context, R.layout.dialog_double_button, false, title, subText, description, null, positiveTitle to positiveClick, negativeTitle to negativeClick)
    }

    // Shares the double button dialog, so it is closed with dismissDoubleButtonDialog
    fun promptDeleteAllDialog(context: Context?, title: String, firstClick: View.OnClickListener, secondClick: View.OnClickListener, firstTitle: String, secondTitle: String, description: String?) {
        dismissDoubleButtonDialog()
        mDoubleButtonDialog = buildDialog(context, R.layout.dialog_double_button, true, title, null, description, null, firstTitle to firstClick, secondTitle to secondClick)
    }

    /**
     * When isShowItem is true, the dish names of orderingItem are listed one a line.
     */
    fun promptTripleButtonDialog(context: Context?, title: String, subText: String?, description: String?, firstClick: View.OnClickListener, secondClick: View.OnClickListener, thirdClick: View.OnClickListener, firstTitle: String, secondTitle: String, thirdTitle: String, isShowItem: Boolean, orderingItem: List<Dishes>?, eventName: String?) {
        dismissTripleButtonDialog()
        // Each dish shows dish_name, else name, else an empty line. There is no item list when
        // isShowItem is false or orderingItem is null.
        val items = if (isShowItem) orderingItem?.joinToString("\n") { it.dish_name ?: it.name ?: "" } else null
        mTripleButtonDialog = buildDialog(context, R.layout.dialog_triple_button, true, title, subText, description, items, firstTitle to firstClick, secondTitle to secondClick, thirdTitle to thirdClick)
    }

    fun promptAPIDialog(context: Context?, message: Message) {
        // A null title hides the title row; the OK button only closes the dialog.
        promptSingleButtonDialog(context, null, message.message, View.OnClickListener {
            dismissSingleButtonDialog()
        }, getString(R.string.OK))
    }

    /**
     * Walks through the three dashboard tabs.
     */
    fun promptOnboardingDialog(context: Context?) {
        // Falls back to the activity when no context is given. It is not stored, so the dismiss
        // methods never close it.
        val dialog = Dialog(context ?: this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_onboarding)
        val titles = listOf("Pick your dishes", "Check out your order", "Manage your account")
        val images = listOf(R.mipmap.img_icon_nav_dishes, R.mipmap.img_icon_nav_order, R.mipmap.img_icon_nav_menu)
        val viewPager = dialog.findViewById<ViewPager>(R.id.viewPager_onboarding)
        viewPager.adapter = OnboardingViewPagerAdapter(dialog.context, titles, images)
        val button = dialog.findViewById<TextView>(R.id.textView_dialog_button_1)
        button.text = getString(R.string.OK)
        button.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    fun dismissSingleButtonDialog() {
        mSingleButtonDialog?.dismiss()
        mSingleButtonDialog = null
    }

    fun dismissDoubleButtonDialog() {
        mDoubleButtonDialog?.dismiss()
        mDoubleButtonDialog = null
    }

    fun dismissTripleButtonDialog() {
        mTripleButtonDialog?.dismiss()
        mTripleButtonDialog = null
    }

    fun showNonCancelableProgressDialogWithCustomMessage(message: String) {
        dismissProgressDialog()
        // Indeterminate and not cancelable: it stays until dismissProgressDialog is called.
        mProgressDialog = ProgressDialog.show(this, "", message, true, false)
    }

    fun dismissProgressDialog() {
        mProgressDialog?.dismiss()
        mProgressDialog = null
    }

    // Facebook Sign-Up Method: a sign-up that did not finish leaves no Facebook session behind
    fun failFacebookRegister(context: Context?) {
        LoginManager.getInstance().logOut()
    }

    // Lets a web page resize above the keyboard
    fun enableKeyboardAdjustHeight() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    fun disableKeyboardAdjustHeight() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * Text views left with no text are hidden. Buttons 1 to n take the given titles and listeners.
     */
    private fun buildDialog(context: Context?, layoutId: Int, isCancelable: Boolean, title: String?, subText: String?, description: String?, items: String?, vararg buttons: Pair<String, View.OnClickListener>): Dialog {
        val dialog = Dialog(context ?: this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layoutId)
        // When not cancelable, back and outside touches leave it open; only a button listener can
        // close it.
        dialog.setCancelable(isCancelable)
        setDialogText(dialog.findViewById(R.id.textView_dialog_title), title)
        setDialogText(dialog.findViewById(R.id.textView_dialog_sub_text), subText)
        setDialogText(dialog.findViewById(R.id.textView_dialog_description), description)
        setDialogText(dialog.findViewById(R.id.textView_dialog_items), items)
        val buttonIds = listOf(R.id.textView_dialog_button_1, R.id.textView_dialog_button_2, R.id.textView_dialog_button_3)
        // Takes at most three buttons, matched in order to buttonIds. Layout buttons beyond those
        // given keep their layout text.
        buttons.forEachIndexed { index, button ->
            val buttonTV = dialog.findViewById<TextView>(buttonIds[index])
            buttonTV.text = button.first
            // The dialog is not dismissed on click; the caller's listener must do that.
            buttonTV.setOnClickListener(button.second)
        }
        dialog.show()
        return dialog
    }

    private fun setDialogText(textView: TextView?, text: String?) {
        textView?.text = text
        // Both null and empty text hide the view.
        textView?.visibility = if (StringUtil.isNullOrEmpty(text)) View.GONE else View.VISIBLE
    }
}
