/*
 * Keeps app-wide mutable state in one lazily created instance, reached through getInstance or
 * instance. Callers read and write its properties directly. The companion also turns a credit JSON
 * response into display strings stored on that instance, and addDishesList re-orders the dish list
 * after every add.
 */
package com.braravia.zhapfan.helpers.util

import com.braravia.zhapfan.viewmodels.model.CreditPackage
import com.braravia.zhapfan.viewmodels.model.Dishes
import com.braravia.zhapfan.viewmodels.model.LocationName
import com.braravia.zhapfan.viewmodels.model.PaymentMethod
import com.braravia.zhapfan.viewmodels.model.PurchaseCreditPackage
import com.braravia.zhapfan.viewmodels.model.SplashDetails
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlin.jvm.JvmStatic

class SingletonUtil {

    companion object {

        private var singletonUtil: SingletonUtil? = null

        @JvmStatic
        fun getInstance() : SingletonUtil? {
            if(singletonUtil == null) {
                singletonUtil = SingletonUtil()
            }
            return singletonUtil
        }

        /**
         * Java callers see this as instance() because of the JvmName; it just delegates to
         * getInstance.
         */
        val instance: SingletonUtil?
            @JvmName("instance") get() = getInstance()

        /**
         * Both the balance and expiry keys must be present, since asString is called on each
         * lookup. For example, {"balance":"","expiry":""} stores amount "0" and expiry "-", while
         * a non-empty expiry is first passed through DateTimeUtil.convertDateYearToString.
         */
        @JvmStatic
        fun updateUserCreditBalance(response: String?){
            val credit = Gson().fromJson(response, JsonObject::class.java)
            var balance = credit["balance"].asString
            var expiry = credit["expiry"].asString

            if (StringUtil.isNullOrEmpty(balance)){
                balance = "0"
            }
            if(StringUtil.isNullOrEmpty(expiry)){
                expiry = "-"
            }
            else{
                expiry = DateTimeUtil.convertDateYearToString(expiry)
            }
            getInstance()?.userBalanceAmount = balance
            getInstance()?.userBalanceExpiry = expiry
        }

        @JvmStatic
        fun clearUserCreditBalance(){
            getInstance()?.userBalanceAmount = "0"
            getInstance()?.userBalanceExpiry = ""
        }
    }

    var splashDetails: SplashDetails? = null
    var isNotification = false
    /**
     * Java reads this through getmHomeFragmentCount, and the private setter limits changes to the
     * plus and minus methods.
     */
    @get:JvmName("getmHomeFragmentCount")
    var mHomeFragmentCount = 0
        private set
    var loginFragmentCount = 0
    var settingFragmentCount = 0
    var mOrderFragmentCount = 0
    var isRequesting = false
    var isFromPaymentToCredit = false
    var dishesList: MutableList<Dishes>? = null
    var isMenuTimeOut = false

    var purchaseCreditPackage: PurchaseCreditPackage? = null
    var creditPackageList:ArrayList<CreditPackage>? = null
    var selectedCreditPackageIndex = 0

    var isPaymentActive = false
    var selectedPaymentMethod: PaymentMethod? = null

    var mSelectedLocation: LocationName? = null
    var locationListPosition: Int = 0
    var locationPosition: Int = 0

    var userBalanceAmount: String = ""
    var userBalanceExpiry: String = ""

    var appleSignInAuthId: String = ""
    /**
     * These default to a single space, so StringUtil.isNullOrEmpty reports them as non-empty until
     * they are set.
     */
    var appleFirstName = " "
    var appleLastName = " "
    var appleSubID = " "
    var applephoneNum = " "

    var mSelectedVoteLocation: LocationName? = null
    var voteLocationListPosition: Int = 0
    var voteLocationPosition: Int = 0

    /**
     * The counters have no bounds, so each plus needs a matching minus or the count drifts and can
     * drop below zero.
     */
    fun plusHomeFragmentCount(){
        this.mHomeFragmentCount++
    }
    fun minusHomeFragmentCount(){
        this.mHomeFragmentCount--
    }

    fun plusLoginFragmentCount(){
        this.loginFragmentCount++
    }
    fun minusLoginFragmentCount(){
        this.loginFragmentCount--
    }

    fun plusSettingFragmentCount(){
        this.settingFragmentCount++
    }
    fun minusSettingFragmentCount(){
        this.settingFragmentCount--
    }

    fun plusOrderFragmentCount(){
        this.mOrderFragmentCount++
    }
    fun minusOrderFragmentCount(){
        this.mOrderFragmentCount--
    }

    fun getmOrderFragmentCount() = mOrderFragmentCount
    fun setmOrderFragmentCount(count: Int) { mOrderFragmentCount = count }
    fun getmSelectedLocation() = mSelectedLocation
    fun setmSelectedLocation(location: LocationName?) { mSelectedLocation = location }
    fun getmSelectedVoteLocation() = mSelectedVoteLocation
    fun setmSelectedVoteLocation(location: LocationName?) { mSelectedVoteLocation = location }

    /**
     * A null dish is not added, but the list is still created and reversed. With more than one
     * entry, every dish needs a non-null template_type or the !! throws. Sorting ascending while
     * ignoring case and then reversing gives descending order: types b, A, c end up as c, b, A.
     */
    fun addDishesList(dishes: Dishes?){
        if(dishesList == null){
            dishesList = ArrayList()

        }
        dishes?.let { dishesList?.add(it) }

        if (dishesList?.size!! > 1){
            dishesList?.sortWith { first, second ->
                first.template_type!!.compareTo(second.template_type!!, ignoreCase = true)
            }
        }
        dishesList?.reverse()
    }

    /**
     * Removes the first equal entry, and does nothing when the list is null or the dish is absent.
     */
    fun removeDishesList(dishes: Dishes?){
        dishesList?.remove(dishes)
    }


}
