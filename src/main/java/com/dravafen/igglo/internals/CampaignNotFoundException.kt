/*
 * An ApiException subclass that adds no state, so this failure can be caught by type.
 */
package com.dravafen.igglo.internals

import retrofit2.Response

class CampaignNotFoundException(response: Response<*>, errorBody: String) : ApiException(response, errorBody)
