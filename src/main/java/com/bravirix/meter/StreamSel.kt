/*
 * Lists three fixed stream selections: EBU, ATSC and MOMENTARY.
 */
package com.bravirix.meter

enum class StreamSel { EBU, ATSC, MOMENTARY }
