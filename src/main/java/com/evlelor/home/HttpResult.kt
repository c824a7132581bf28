package com.evlelor.home

/** Result of [Http.request]. */
class HttpResult(val status: Int, val body: String, val type: String)
