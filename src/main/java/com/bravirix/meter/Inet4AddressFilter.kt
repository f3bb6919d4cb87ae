package com.bravirix.meter

import java.net.Inet4Address

/** Predicate used to retain only IPv4 addresses from a list of address values. */
val isInet4Address: (Any?) -> Boolean = { it is Inet4Address }
