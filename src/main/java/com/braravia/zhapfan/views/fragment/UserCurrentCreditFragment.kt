/*
 * Shows the user's credit balance and expiry, lists the credit packs they can buy, and starts a
 * purchase of the pack they pick. Creating the view hides the scroll view and the proceed button,
 * underlines the "more" link and requests the balance. When the balance arrives, the pack list is
 * requested. Either outcome of that request builds the pack rows and reveals the scroll view.
 * Tapping a row selects it alone and shows the proceed button, and proceeding posts the chosen
 * package id. Balance, expiry, the available packs and the purchase result are all copied into
 * SingletonUtil.
 */
package com.braravia.zhapfan.views.fragment

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.DateTimeUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.viewmodels.model.CreditPackage
import com.braravia.zhapfan.viewmodels.model.PurchaseCreditPackage
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

class UserCurrentCreditFragment : BaseFragment() {

    private var gson: Gson? = null
    /**
     * Holds the host activity only between onAttach and onDetach. The purchase callbacks cast it
     * to BaseActivity, so they need a BaseActivity host that is still attached.
     */
    private var mContext: FragmentActivity? = null

    private var creditSv: ScrollView? = null
    private var balanceAmountTv: TextView? = null
    private var balanceExpiryTv: TextView? = null
    private var balanceMoreTv: TextView? = null
    private var allPacksLl: LinearLayout? = null
    private var proceedBtnTv: TextView? = null

    /**
     * Keeps only packs whose is_available is 1. Its indexes match creditPackageViews and
     * selectedCreditPackageIndex because both lists are filled in the same loop.
     */
    private var creditPackages: ArrayList<CreditPackage>? = null
    private var creditPackageViews: ArrayList<View>? = null
    private var userBalance: String = "0"
    private var userBalanceExpiry: String = ""
    /**
     * A value of -1 means no pack is chosen, and the proceed click does nothing until a row tap
     * sets a real index.
     */
    private var selectedCreditPackageIndex: Int = -1

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_user_current_credit, container, false)

        creditSv = view.findViewById(R.id.credit_full_sv)
        balanceAmountTv = view.findViewById(R.id.balance_amount_tv)
        balanceMoreTv = view.findViewById(R.id.balance_more_tv)
        balanceExpiryTv = view.findViewById(R.id.balance_expiry_tv)
        allPacksLl = view.findViewById(R.id.value_packs_credit_ll)
        proceedBtnTv = view.findViewById(R.id.proceed_button_tv)

        // Stays hidden until setupDataWithView runs after the package request answers. The proceed
        // button stays hidden until a row is tapped.
        creditSv?.visibility = View.INVISIBLE

        proceedBtnTv?.visibility = View.INVISIBLE

        // Must exist before setupView, because every response callback parses with it. While it is
        // null, the parse results are null and the fallback values below apply.
        gson = Gson()
        setupView()
        return view
    }

    private fun setupView() {
        // Underlines the link's existing text from index 0 to its full length, keeping the text
        // unchanged.
        var content = balanceMoreTv?.text.toString()
        val spanString = SpannableString(content)
        val spanLen: Int = content.length
        spanString.setSpan(UnderlineSpan(), 0, spanLen, 0)

        balanceMoreTv?.setText(spanString, TextView.BufferType.SPANNABLE)
        balanceMoreTv?.setOnClickListener {

            // Builds the FAQ address from the base_url resource and opens it in a web view page
            // titled with credit_about_title.
            val faqsUrl: String = "${getString(R.string.base_url)}/faqs?credit&app"
            openSettingNewFragmentPage(
                SettingWebViewFragment.newInstance(
                    faqsUrl,
                    requireContext().getString(R.string.credit_about_title)
                )
            )
        }

        //call API => user current credit
        getUserCreditBalance(true)
    }

    /**
     * Fetches the balance and, when needGettingCreditPackage is true, chains the package request
     * after it. Passing false only refreshes the balance text and the shared values.
     */
    fun getUserCreditBalance(needGettingCreditPackage: Boolean) {

        val client = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {

            }

            override fun onSuccess(response: String?) {
                val responseJson: JsonObject? = gson?.fromJson(response, JsonObject::class.java)
                // A missing key falls back to "", which the next step turns into a display value.
                // For example, a null balance becomes "" and then "0", while an empty expiry
                // becomes "-".
                userBalance = responseJson?.get("balance")?.asString ?: ""
                userBalanceExpiry = responseJson?.get("expiry")?.asString ?: ""

                //check empty or not
                userBalance =
                    if (StringUtil.isNullOrEmpty(userBalance)) "0" else userBalance
                // A non-empty expiry is reformatted by DateTimeUtil before it is shown and shared.
                userBalanceExpiry =
                    if (StringUtil.isNullOrEmpty(userBalanceExpiry)) "-" else DateTimeUtil.convertDateYearToString(
                        userBalanceExpiry
                    )

                // Stores the display-ready values, not the raw response fields.
                SingletonUtil.getInstance()?.userBalanceAmount = userBalance
                SingletonUtil.getInstance()?.userBalanceExpiry = userBalanceExpiry

                //setup view with result
                balanceAmountTv?.setText(userBalance)
                balanceExpiryTv?.setText(getString(R.string.credit_expiry, userBalanceExpiry))

                // The balance failure callback does nothing. If the balance call fails, the
                // package list is never requested and the scroll view stays invisible.
                if (needGettingCreditPackage) {
                    getCreditPackage()
                }
            }

            override fun onFailure(response: String?) {

            }
        })
        client.callApiRequest(
            activity,
            RequestController.GETRequestWithToken(
                requireContext(),
                requireContext().getString(R.string.api_credit_balance, requireContext().getString(R.string.api_base_url))
            )
        )
    }

    private fun getCreditPackage() {

        val client = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
            }

            override fun onSuccess(response: String?) {
                val responseJson: JsonObject? = gson?.fromJson(response, JsonObject::class.java)

                // When the key is absent, Kotlin's toString on the null array gives the text
                // "null". Gson then parses that text to a null list, which adds no packs.
                val packageArray: JsonArray? = responseJson?.get("credit_package")?.asJsonArray
                val packageString = packageArray.toString()
                if (!StringUtil.isNullOrEmpty(packageString)) {
                    // Starts a fresh list on each response so that repeated calls do not add
                    // duplicate packs.
                    creditPackages = ArrayList<CreditPackage>()
                    val type = object : TypeToken<ArrayList<CreditPackage>>() {}.getType()
                    val listPackages: ArrayList<CreditPackage>? =
                        gson?.fromJson<ArrayList<CreditPackage>>(packageString, type)
                    listPackages?.forEach {
                        if (it.is_available == 1) {
                            creditPackages?.add(it)
                        }
                    }
                    //enter to singleton for sharing
                    SingletonUtil.getInstance()?.creditPackageList = creditPackages
                }
                // Runs on both success and failure so the screen is always revealed once the
                // request ends. Without any packs, the list area is simply empty.
                setupDataWithView()
            }

            override fun onFailure(response: String?) {
                setupDataWithView()
            }
        })

        client.callApiRequest(
            activity,
            RequestController.GETRequest(
                "${requireContext().getString(R.string.api_credit_package_list, getString(R.string.api_base_url))}"
            )
        )
    }

    private fun setupDataWithView() {
        creditSv?.visibility = View.VISIBLE

        //forloop => put allcreditpackage here
        creditPackageViews = ArrayList<View>()
        allPacksLl?.removeAllViews()
        for (i in 0 until (creditPackages?.size ?: 0)) {
            val creditPackage = creditPackages!!.get(i)
            // Inflated without a parent, so the row's layout params are built and set by hand
            // below.
            val packView = layoutInflater.inflate(R.layout.content_credit_value_pack_item, null)
            val packDescTv = packView.findViewById<TextView>(R.id.packs_desc_tv)
            val packValueTv = packView.findViewById<TextView>(R.id.packs_value_tv)
            val packOriPriceTv = packView.findViewById<TextView>(R.id.packs_ori_price_tv)
            val packFinalPriceTv = packView.findViewById<TextView>(R.id.packs_final_price_tv)

            //actual logic
            packView.isActivated = false
            packDescTv.setText(creditPackage.name)
            packValueTv.setText(getString(R.string.credits_data, creditPackage.value))
            // Compares promo_price as text against "0.00". For example, with normal "10.00" and
            // promo "8.00", the row shows 10.00 struck through and 8.00 as the final price. With
            // promo "0.00", only 10.00 is shown and the original-price view is removed from the
            // layout.
            if (creditPackage.promo_price != "0.00") {
                val priceString = creditPackage.normal_price
                val spanString = SpannableString(priceString)
                val strikethroughSpan = StrikethroughSpan()
                spanString.setSpan(strikethroughSpan, 0, priceString!!.length, 0)
                packOriPriceTv.setText(spanString, TextView.BufferType.SPANNABLE)
                packFinalPriceTv.setText(creditPackage.promo_price)
                packOriPriceTv.visibility = View.VISIBLE
            } else {
                packFinalPriceTv.setText(creditPackage.normal_price)
                packOriPriceTv.visibility = View.GONE
            }
            packFinalPriceTv.visibility = View.VISIBLE

            val linearParam =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            // Adds the margin_small_8 dimension above and below each row. Each row fills the
            // parent's width.
            linearParam.setMargins(
                0,
                resources.getDimensionPixelOffset(R.dimen.margin_small_8),
                0,
                resources.getDimensionPixelOffset(R.dimen.margin_small_8)
            )
            packView.layoutParams = linearParam

            allPacksLl?.addView(packView)

            creditPackageViews?.add(packView)
        }

        //setup clickable
        for (i in 0 until creditPackageViews!!.size) {
            // Each listener captures its own index i. A tap activates that row and deactivates
            // every other row, so at most one row is activated at a time.
            creditPackageViews!!.get(i).setOnClickListener { v: View ->
                v.isActivated = true
                proceedBtnTv?.visibility = View.VISIBLE
                selectedCreditPackageIndex = i
                for (j in 0 until creditPackageViews!!.size) {
                    if (j != i) {
                        creditPackageViews!!.get(j).isActivated = false
                    }
                }
            }

        }

        // Ignores clicks until a row has set a non-negative index.
        proceedBtnTv?.setOnClickListener {
            if (selectedCreditPackageIndex >= 0) {
                //Proceed to purchase
                purchaseCreditPackage()
            }
        }
    }

    private fun purchaseCreditPackage() {

        // Looks up the pack by the index recorded on the last row tap.
        val selectedPackage = creditPackages?.get(selectedCreditPackageIndex)
        val client = ApiClient(object : ApiClient.onResponseListener {
            // Shows a progress dialog that cannot be cancelled, with an empty message, while the
            // purchase request runs.
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()

                // Parses the response into PurchaseCreditPackage and stores it, together with the
                // chosen index, in SingletonUtil before opening CreditPaymentFragment.
                val purchase = gson?.fromJson(response, PurchaseCreditPackage::class.java)
                //singleton
                SingletonUtil.getInstance()?.selectedCreditPackageIndex = selectedCreditPackageIndex
                SingletonUtil.getInstance()?.purchaseCreditPackage = purchase

                openSettingNewFragmentPage(CreditPaymentFragment())
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()
                try {
                    // Reads the error body as a map of strings. A dialog appears only if the map
                    // has a "title" key. Any parse error is caught and ignored, so an unreadable
                    // failure only dismisses the progress dialog.
                    val type = object : TypeToken<Map<String, String>>() {}.type
                    val map: Map<String, String>? = gson?.fromJson<Map<String, String>>(response, type)
                    if (map != null && map.containsKey("title")) {
                        val baseActivity = mContext as BaseActivity
                        baseActivity.promptSingleButtonDialog(
                            mContext,
                            map.get("title"),
                            map.get("message"),
                            { (mContext as BaseActivity).dismissSingleButtonDialog() },
                            getString(R.string.OK)
                        )
                    }
                } catch (e: Exception) {
                }
            }
        })
        val params: HashMap<String, String> = HashMap()
        // Sends the chosen package's id as text in the POST body under the key package_id.
        params.put("package_id", selectedPackage?.id.toString());
        client.callApiRequest(
            mContext,
            RequestController.POSTRequestWithToken(
                mContext!!,
                getString(R.string.api_purchase_credit_package, requireContext().getString(R.string.api_base_url)),
                params
            )
        )
    }

}
