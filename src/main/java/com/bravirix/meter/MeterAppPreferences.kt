/*
 * Reads a JSON string, returning null for absent or JSON-null keys.
 */
package com.bravirix.meter

import org.json.JSONObject

internal fun JSONObject.optStringOrNull(key: String): String? {
    return if (has(key) && !isNull(key)) optString(key) else null
}
