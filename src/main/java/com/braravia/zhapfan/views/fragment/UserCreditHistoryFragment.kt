/*
 * Fetches a credit history list with a token-authorized GET request and shows it in a
 * RecyclerView, or a placeholder layout when there is nothing to show. onCreateView hides both
 * views and starts the request. The ApiClient listener then parses the body into the
 * creditHistoryData field, and loadData picks which view becomes visible. A failed request goes
 * straight to the placeholder. The activity stored in onAttach and cleared in onDetach is used to
 * build the request, so the fragment must be attached when onCreateView runs.
 */
package com.braravia.zhapfan.views.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braravia.zhapfan.R
import com.braravia.zhapfan.viewmodels.model.CreditHistoryData
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.adapter.CreditHistoryItemAdapter
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class UserCreditHistoryFragment : BaseFragment() {
    private var itemRv: RecyclerView? = null
    private var noItemLl: LinearLayout? = null

    private var mContext: FragmentActivity? = null

    private var creditHistoryData: ArrayList<CreditHistoryData>? = null
    private var creditHistoryItemAdapter: CreditHistoryItemAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_user_credit_history, container, false)

        itemRv = view.findViewById(R.id.credit_history_item_rv)
        noItemLl = view.findViewById(R.id.credit_history_no_item_ll)

        // Both stay hidden until a response arrives, so neither the list nor the empty layout
        // shows while loading.
        itemRv?.visibility = View.GONE
        noItemLl?.visibility = View.GONE

        getCreditHistoryData()

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast assumes the host is a FragmentActivity, and the stored reference is later
        // passed to RequestController to build the request.
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    fun getCreditHistoryData() {
        ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
            }

            override fun onSuccess(response: String?) {
                creditHistoryData = ArrayList<CreditHistoryData>()

                // Parsing into a JsonArray first means a response whose top level is not an array
                // gives no list here, before the typed conversion, as a "null" body does.
                val jsonArray: JsonArray? = try { Gson().fromJson(response, JsonArray::class.java) } catch (e: Exception) { null }
                // A null jsonArray becomes a null string here, and Gson returns null for a null
                // input, so creditHistoryData ends up null and loadData shows the placeholder.
                val creditHistoryJson: String? = jsonArray?.toString()

                val type: Type = object : TypeToken<ArrayList<CreditHistoryData?>?>() {}.type
                creditHistoryData = Gson().fromJson(creditHistoryJson, type)

                loadData()
            }

            override fun onFailure(response: String?) {
                itemRv?.visibility = View.GONE
                // creditHistoryData is left as it was, and only the visibility changes.
                noItemLl?.visibility = View.VISIBLE
            }
        }).callApiRequest(
            activity,
            RequestController.GETRequestWithToken(
                mContext!!,
                requireContext().getString(
                    R.string.api_credit_history,
                    getString(R.string.api_base_url)
                )
            )
        )
    }

    private fun loadData() {
        // For example, a body of "[]" parses to a list of size 0 and takes the else branch, just
        // like a null list.
        if (creditHistoryData != null && creditHistoryData!!.size > 0) {
            itemRv?.visibility = View.VISIBLE
            noItemLl?.visibility = View.GONE

            // A new adapter and layout manager are created on every call and replace any earlier
            // ones.
            creditHistoryItemAdapter = CreditHistoryItemAdapter(requireContext(), creditHistoryData!!)
            itemRv?.layoutManager = LinearLayoutManager(activity)
            itemRv?.adapter = creditHistoryItemAdapter
        } else {
            itemRv?.visibility = View.GONE
            noItemLl?.visibility = View.VISIBLE
        }
    }
}
