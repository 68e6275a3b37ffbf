// Stand-in for the Google Places SDK's AutocompleteSessionToken
// (com.google.android.libraries.places:places): one autocomplete session.
package com.google.android.libraries.places.api.model

import java.util.UUID

class AutocompleteSessionToken private constructor(val id: String) {

    companion object {
        @JvmStatic
        fun newInstance() = AutocompleteSessionToken(UUID.randomUUID().toString())
    }
}
