package com.dravafen.igglo.util

import ah.g0_2
import ll.a_2
import ol.f_2
import ol.y_2

internal interface RemoteApi {
    @f_2
    fun fetchResource(@y_2 resource: String): a_2<g0_2>
}
