/*
 * Lets the user pick a door-delivery building from a spinner and type a unit or address, then
 * saves that choice with coordinates looked up through the Places SDK. onCreate parses a JSON list
 * of Location objects from the intent extra "data". It flattens the door-delivery entries into two
 * parallel dropdown lists whose indices match spinner positions. Typing in the address field
 * triggers an autocomplete request one second after the last change. Saving writes the address
 * into the chosen LocationName, fetches the place for selectedPlaceId to get latitude and
 * longitude, then stores the selection in SingletonUtil and returns RESULT_OK, first asking for
 * confirmation when orders already exist.
 */
package com.braravia.zhapfan.views.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.helpers.widget.CustomSpinner
import com.braravia.zhapfan.viewmodels.model.Location
import com.braravia.zhapfan.viewmodels.model.LocationName
import com.braravia.zhapfan.views.adapter.PickupLocationLVAdapter
import com.braravia.zhapfan.views.adapter.SearchAddressResultAdapter
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

import qiu.niorgai.StatusBarCompat

/**
 * The screen reads and writes shared selection state in SingletonUtil, so a saved location here
 * becomes the one read back as selectedLocation the next time this screen opens.
 */
class CustomDeliverAddressActivity : BaseActivity() {
    private var buildingEt: EditText? = null
    private var buildingSpinner: CustomSpinner? = null
    var addressEt: EditText? = null
    private var saveBtnTv: TextView? = null
    private var searchResultTv: TextView? = null
    /**
     * Place ID passed to fetchPlace when Save is tapped; within this class only its initial value
     * is assigned.
     */
    var selectedPlaceId = ""
    private var selectedLocation: LocationName? = null
    private var searchResultRv: RecyclerView? = null
    var searchAddressResultAdapter: SearchAddressResultAdapter? = null
    var mResult: java.lang.StringBuilder? = null
    private var dropdownTextList: ArrayList<String>? = null
    /**
     * Parallel to dropdownTextList: the entry at index k describes spinner item k, with "id"
     * holding "locationIndex-listIndex" into mLocationList and "name" holding the building name.
     */
    private var dropdownFullList: ArrayList<HashMap<String, String>>? = null
    /**
     * Spinner state: -1 means nothing chosen yet, -2 means the first automatic selection callback
     * has been consumed, and zero or more is the chosen index into both dropdown lists.
     */
    private var selectedItemPosition = -1
    /**
     * Debounce timer for autocomplete; each text change cancels the pending one, so only the last
     * edit within a second triggers a request.
     */
    private var mCountDownTimer: CountDownTimer? = null
    /**
     * Starts null but is replaced by an empty list in onCreate before any use, and by the parsed
     * JSON when "data" is present.
     */
    private var mLocationList: List<Location>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        StatusBarCompat.setStatusBarColor(
                this,
                ContextCompat.getColor(
                        this,
                        R.color.color_status_bar
                ),
                1
        )
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_custom_deliver_address)

        val contentView = findViewById<View>(
                android.R.id.content
        )
        setupToolBar(
                this,
                contentView,
                true,
                false,
                false,
                "",
                getString(
                        R.string.custom_deliver_address
                )
        ) { onBackPressed() }

        // Created once and captured by both the autocomplete callback and the save listener.
        val placesClient = Places.createClient(this)
        buildingEt = findViewById(
                R.id.editText_building
        )
        buildingSpinner = findViewById(
                R.id.spinner_building
        )
        addressEt = findViewById(
                R.id.editText_address
        )
        saveBtnTv = findViewById(
                R.id.textView_save
        )
        searchResultRv = findViewById(
                R.id.search_result_rv
        )

        // The building field cannot take focus, so a tap opens the spinner through its click
        // listener instead of the keyboard, and its text only comes from spinner selections.
        buildingEt?.setClickable(true)
        buildingEt?.setFocusable(false)
        buildingEt?.setFocusableInTouchMode(false)
        buildingEt?.setOnClickListener {
            if(buildingSpinner != null) {
                buildingSpinner!!.performClick()
            }
        }

        // Save stays hidden until the address field has non-blank text, which onTextChanged
        // re-evaluates on each edit.
        saveBtnTv?.setVisibility(View.INVISIBLE)

        addressEt?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val addressStr = addressEt?.getText().toString()
                // The trim drops every character up to a space, so input such as "   " counts as
                // empty and keeps Save hidden.
                saveBtnTv?.setVisibility(
                    if(addressStr.trim { it <= ' ' }.isNotEmpty()) View.VISIBLE else View.INVISIBLE
                )
            }

            // Typing "abc" quickly restarts the timer three times, so only one prediction request
            // is sent, for "abc", about one second after the last key.
            override fun afterTextChanged(s: Editable) {
                // get address data for every second and show dropdown list
                if (mCountDownTimer != null) mCountDownTimer!!.cancel()
                mCountDownTimer = object : CountDownTimer((1000 * 1).toLong(), 1000) {
                    override fun onTick(l: Long) {}
                    override fun onFinish() {
                        // When no view has focus at the moment the timer fires, no request is made
                        // and the result list is hidden.
                        if (currentFocus != null) {
                            searchResultRv?.setVisibility(View.VISIBLE);

                            // A new session token is created for every debounced query, so
                            // consecutive queries do not share a session.
                            val token = AutocompleteSessionToken.newInstance()

                            // Use the builder to create a FindAutocompletePredictionsRequest.
                            // Location bias SW point: LatLng(-33.880490, 151.184363)
                            // Location bias NE point: LatLng(-33.858754, 151.229596)
                            var bounds: RectangularBounds = RectangularBounds.newInstance(
                                    LatLng(-33.880490, 151.184363),
                                    LatLng(-33.858754, 151.229596)
                            )

                            // Predictions are biased toward the rectangle above and restricted to
                            // the country code "my", using the address text as it reads when the
                            // timer fires.
                            val request =
                                    FindAutocompletePredictionsRequest.builder()
                                            .setLocationBias(bounds)
                                            .setCountry("my")
                                            .setSessionToken(token)
                                            .setQuery(addressEt?.getText().toString())
                                            .build()
                            placesClient.findAutocompletePredictions(request)
                                    .addOnSuccessListener { response: FindAutocompletePredictionsResponse ->
                                        mResult = java.lang.StringBuilder()
                                        for (prediction in response.autocompletePredictions) {
                                            mResult!!.append(" ").append(
                                                            """
                            ${prediction.getFullText(null)}

                            """.trimIndent()
                                                    )
                                        }
                                        // Each successful response replaces the adapter and layout
                                        // manager, so the list always shows only the latest
                                        // predictions; a failure hides the list instead.
                                        searchAddressResultAdapter = SearchAddressResultAdapter(
                                                this@CustomDeliverAddressActivity,
                                                response.autocompletePredictions
                                        )

                                        searchResultRv?.setAdapter(searchAddressResultAdapter)
                                        searchResultRv?.setLayoutManager(
                                                LinearLayoutManager(
                                                        applicationContext,
                                                        RecyclerView.VERTICAL,
                                                        false
                                                )
                                        )
                                    }
                                    .addOnFailureListener { exception: Exception ->
                                        searchResultRv?.setVisibility(View.GONE)
                                    }
                        } else {
                            searchResultRv?.setVisibility(View.GONE);
                        }
                    }
                }.start()
            }
        })

        saveBtnTv?.setOnClickListener {
            val placeFields =
                listOf(Place.Field.ID, Place.Field.ADDRESS, Place.Field.LAT_LNG)

            // Construct a request object, passing the place ID and fields array.
            val request = FetchPlaceRequest.newInstance(selectedPlaceId, placeFields)
            // Nothing happens on Save unless a building has been chosen, that is, unless
            // selectedItemPosition is zero or more.
            if (selectedItemPosition >= 0) {
                val positionStr = dropdownFullList?.get(selectedItemPosition)?.get("id");
                val addressStr = addressEt?.getText().toString()

                if(!StringUtil.isNullOrEmpty(positionStr)) {
                    // For an id of "2-5", parts is ["2", "5"], so the entry is list item 5 of
                    // location 2 in mLocationList.
                    val parts = positionStr!!.split("-")
                    if(parts.size == 2) {
                        val locationPosition = parts[0].toInt()
                        val locationListPosition = parts[1].toInt()
                        var selectedLocationName: LocationName? = null
                        if(mLocationList != null) {
                            if(mLocationList!![locationPosition] != null) {
                                selectedLocationName = mLocationList!![locationPosition].list?.get(locationListPosition)
                            }
                        }
                        if(selectedLocationName != null) {
                            // The typed address is written into the LocationName held in
                            // mLocationList before the place fetch, so it stays changed even if
                            // the fetch fails.
                            selectedLocationName.unit_no = addressStr
                        }
                        // The success path continues only when the fetched place has coordinates;
                        // a failed fetch shows a single-button error dialog and saves nothing.
                        placesClient.fetchPlace(request).addOnSuccessListener { response: FetchPlaceResponse ->
                            if(response.place.latLng != null) {
                                if(selectedLocationName != null) {
                                    // Coordinates arrive as doubles and are narrowed to float to
                                    // fit the LocationName fields.
                                    selectedLocationName.latitude = response.place.latLng!!.latitude.toFloat()
                                }
                                if(selectedLocationName != null) {
                                    selectedLocationName.longitude = response.place.latLng!!.longitude.toFloat()
                                }
                                // With orders already cached, changing location goes through a
                                // confirmation dialog whose positive action clears the order
                                // history before storing the selection.
                                if(CacheManagerUtil.getOrderCount(this) > 0) {
                                    if(selectedLocationName != null) {
                                        promptDialog(
                                            {
                                                dismissDoubleButtonDialog()
                                                // clear order history
                                                CacheManagerUtil.clearOrderHistory(this)

                                                // set request location
                                                SingletonUtil.getInstance()?.setmSelectedLocation(
                                                    selectedLocationName
                                                )
                                                // The two indices let later code find the same entry
                                                // in the location list again.
                                                SingletonUtil.getInstance()?.locationPosition = locationPosition
                                                SingletonUtil.getInstance()?.locationListPosition = locationListPosition

                                                setResult(RESULT_OK)
                                                onBackPressed()
                                                onBackPressed()
                                                },
                                            selectedLocationName
                                        )
                                    }

                                } else {
                                    // set request location
                                    SingletonUtil.getInstance()?.setmSelectedLocation(
                                        selectedLocationName
                                    )
                                    // Same storing steps as the dialog path, but without clearing
                                    // order history, because no orders exist.
                                    SingletonUtil.getInstance()?.locationPosition = locationPosition
                                    SingletonUtil.getInstance()?.locationListPosition = locationListPosition
                                    setResult(RESULT_OK)
                                    onBackPressed()
                                }
                            }
                        }.addOnFailureListener { exception: Exception ->
                            promptSingleButtonDialog(this, getString(R.string.error), getString(R.string.error_desc),
                                { dismissSingleButtonDialog() }, getString(R.string.OK))
                        }
                    }
                }
            }
        }

        // The previously saved location is read here so the matching building can be preselected
        // below.
        selectedLocation = SingletonUtil.getInstance()?.getmSelectedLocation()
        mLocationList = ArrayList()
        dropdownFullList = ArrayList()
        dropdownTextList = ArrayList()
        // Expected to hold a JSON array of Location objects; when it is null or empty,
        // mLocationList stays an empty list and the spinner has no items.
        val data = intent.getStringExtra("data")

        if(!StringUtil.isNullOrEmpty(data)) {
            // Convert from json to list
            val type: Type =
                object : TypeToken<List<Location?>?>() {}.getType()
            // TypeToken keeps the generic List<Location> type, so Gson builds Location objects
            // rather than untyped maps.
            mLocationList = Gson().fromJson(data, type)
        }

        // Both list and name are dereferenced with !!, so each Location needs a non-null list and
        // each LocationName a non-null name.
        for(locationIndex in mLocationList!!.indices) {
            for(locationListIndex in mLocationList!![locationIndex].list!!.indices) {
                val locationName = mLocationList!![locationIndex].list!![locationListIndex]
                val buildingNameStr = locationName.name!!
                val isDoorDelivery = locationName.is_door_delivery == 1
                // Only entries whose is_door_delivery equals 1 become spinner items, so spinner
                // positions skip the other entries.
                if(isDoorDelivery) {
                    val map: HashMap<String, String> = HashMap()
                    map["id"] = locationIndex.toString() + "-" + locationListIndex
                    map["name"] = buildingNameStr
                    dropdownFullList?.add(map)
                    dropdownTextList?.add(buildingNameStr)
                    // If the saved location has a unit number and matches, for example, the third
                    // door-delivery entry added, selectedItemPosition becomes 2.
                    if(selectedLocation != null && !StringUtil.isNullOrEmpty(selectedLocation?.unit_no) && locationName.id == selectedLocation?.id) {
                        selectedItemPosition = dropdownTextList?.size?.minus(1) ?: 0
                    }
                }
            }
        }


        // The adapter uses dropdownTextList directly, so spinner position k lines up with
        // dropdownFullList index k used when saving.
        val adapter = ArrayAdapter(this, R.layout.spinner_style, dropdownTextList!!)
        buildingSpinner?.setAdapter(adapter)
        buildingSpinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    parentView: AdapterView<*>?,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
            ) {
                // Starting from -1, the first callback only switches the state to -2 and
                // re-selects PickupLocationLVAdapter.locArea. Only later callbacks record the
                // position and fill the building field. When a building was preselected (zero or
                // more), the first callback records it at once.
                if(selectedItemPosition != -2 && selectedItemPosition < 0) {
                    if(selectedItemPosition == -1) {
                        selectedItemPosition = -2
                        buildingSpinner?.setSelection(PickupLocationLVAdapter.locArea)
                    }

                } else {
                    selectedItemPosition = position
                    buildingEt?.setText(dropdownTextList!![selectedItemPosition])
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })

        // When a previous building matched, the address field is refilled with the saved unit
        // number, unless PickupLocationLVAdapter.addressRemoval is "Remove", in which case the
        // field is cleared.
        if (selectedItemPosition >= 0) {
            buildingSpinner?.setSelection(PickupLocationLVAdapter.locArea)
            if(selectedLocation != null && !StringUtil.isNullOrEmpty(selectedLocation?.unit_no)) {
                if(PickupLocationLVAdapter.addressRemoval === "Remove") addressEt?.getText()?.clear() else addressEt?.setText(
                    selectedLocation?.unit_no
                )
            }

        } else {
            // Both branches select the same spinner index; they differ only in whether the address
            // field is touched.
            buildingSpinner?.setSelection(PickupLocationLVAdapter.locArea)
        }
    }

    @Override
    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling and replaces the exit transition with R.anim.exit
        // and no enter animation; Save also goes through this override.
        overridePendingTransition(0, R.anim.exit)
    }

    // show dialog
    private fun promptDialog(onClickListener: View.OnClickListener, locationName: LocationName) {
        // The dialog shows the chosen building's name together with the number of dishes in
        // SingletonUtil, or 0 when that list is null. Its negative button only dismisses it, so
        // the location is not changed.
        promptDoubleButtonDialog(
            this,
            getString(
                R.string.dialog_change_location_title
            ),
            onClickListener, { dismissDoubleButtonDialog() },
                getString(
                    R.string.dialog_change_location_option_1
                ),
                getString(
                    R.string.dialog_change_location_option_2
                ),
            locationName.name,
                getString(
                    R.string.dialog_change_location_content
                ),
            false,
            false,
                if(SingletonUtil.getInstance()?.dishesList != null) SingletonUtil.getInstance()?.dishesList?.size!! else 0,
            null
        )
    }
}
