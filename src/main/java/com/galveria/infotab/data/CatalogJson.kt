/*
 * Provides the strict JSON readers and value checks used to build a catalog. Each JsonObject
 * extension looks up a key through field, tests the element's JSON type, and either returns a
 * Kotlin value or throws IllegalArgumentException naming the key. The optional readers differ in
 * whether a missing key, a JSON null, or both give null or an empty list. The unique and require*
 * functions take values that were already read and fail the same way.
 */
package com.galveria.infotab.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URI
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Compares the list with its distinct copy, so ["a","b","a"] gives 2 against 3 and fails. The
 * message names the section, not the duplicated ID.
 */
internal fun unique(ids: List<String>, field: String) =
    require(ids.distinct().size == ids.size) { "Duplicate IDs in $field" }

internal fun requireDate(value: String, field: String) =
    SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { isLenient = false }
        .let { format ->
            val position = ParsePosition(0)
            // The regex forces exactly four, two and two digits. Non-lenient parsing rejects
            // "2024-02-30", and the index check rejects any trailing text the parser stopped
            // before.
            require(value.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) &&
                format.parse(value, position) != null && position.index == value.length) {
                "$field must be a valid YYYY-MM-DD date"
            }
        }

internal fun requireHttps(value: String, field: String) =
    require(runCatching { URI(value) }.getOrNull()?.let {
        it.scheme == "https" && !it.host.isNullOrBlank() && it.userInfo == null
    } == true) { "$field must be an HTTPS URL without credentials" }

// Rejects absolute URIs, rooted paths, backslashes, queries, fragments and ".." segments.
internal fun requireRelativePath(value: String) {
    // An empty string parses but fails the blank-path test. "a/../b" fails on its ".." segment,
    // while "a..b" is allowed.
    val uri = runCatching { URI(value) }.getOrNull()
    require(uri != null && !uri.isAbsolute && uri.authority == null &&
        !value.startsWith('/') && !value.contains('\\') && uri.rawQuery == null &&
        uri.rawFragment == null &&
        uri.path.let { !it.isNullOrBlank() && !it.startsWith('/') &&
            !it.contains('\\') && it.split('/').none { segment -> segment == ".." } }) {
        "Image paths must be relative and cannot contain parent traversal"
    }
}

/**
 * Gson returns null only for a missing key. A key set to JSON null yields JsonNull, which the
 * optional readers test for.
 */
internal fun JsonObject.field(name: String): JsonElement =
    requireNotNull(get(name)) { "Missing field: $name" }

internal fun JsonObject.string(name: String): String = field(name).let {
    require(it.isJsonPrimitive && it.asJsonPrimitive.isString && it.asString.isNotBlank()) {
        "$name must be a nonempty string"
    }
    it.asString
}

/**
 * The key must exist, and only an explicit null maps to null.
 */
internal fun JsonObject.optionalString(name: String): String? =
    if (field(name).isJsonNull) null else string(name)

internal fun JsonObject.optionalStringOrAbsent(name: String): String? =
    if (!has(name)) null else optionalString(name)

internal fun JsonObject.bool(name: String): Boolean = field(name).let {
    require(it.isJsonPrimitive && it.asJsonPrimitive.isBoolean) { "$name must be boolean" }
    it.asBoolean
}

internal fun JsonObject.long(name: String): Long = field(name).let {
    require(it.isJsonPrimitive && it.asJsonPrimitive.isNumber) { "$name must be an integer" }
    try {
        // longValueExact accepts 3.0 as 3 but throws for 1.5 or for values beyond Long's range.
        // That error is rethrown as IllegalArgumentException.
        it.asBigDecimal.longValueExact()
    } catch (error: ArithmeticException) {
        throw IllegalArgumentException("$name must be a 64-bit integer", error)
    }
}

internal fun JsonObject.int(name: String): Int = long(name).let {
    require(it in Int.MIN_VALUE..Int.MAX_VALUE) { "$name exceeds integer range" }
    it.toInt()
}

internal fun JsonObject.optionalLong(name: String): Long? =
    if (field(name).isJsonNull) null else long(name)

internal fun JsonObject.optionalDouble(name: String): Double? = field(name).let {
    // This return exits optionalDouble itself, because let is inline.
    if (it.isJsonNull) return null
    require(it.isJsonPrimitive && it.asJsonPrimitive.isNumber) { "$name must be numeric" }
    it.asDouble
}

internal fun JsonObject.obj(name: String): JsonObject = field(name).let {
    require(it.isJsonObject) { "$name must be an object" }
    it.asJsonObject
}

internal fun JsonObject.optionalObj(name: String): JsonObject? =
    if (!has(name) || field(name).isJsonNull) null else obj(name)

internal fun JsonObject.objects(name: String): List<JsonObject> = field(name).let {
    require(it.isJsonArray) { "$name must be an array" }
    it.asJsonArray.map { item ->
        require(item.isJsonObject) { "$name must contain objects" }
        item.asJsonObject
    }
}

/**
 * Only a missing key gives an empty list. A JSON null still fails the array check.
 */
internal fun JsonObject.optionalObjects(name: String): List<JsonObject> =
    if (!has(name)) emptyList() else objects(name)

internal fun JsonObject.strings(name: String): List<String> = field(name).let {
    require(it.isJsonArray) { "$name must be an array" }
    it.asJsonArray.map { item ->
        require(item.isJsonPrimitive && item.asJsonPrimitive.isString && item.asString.isNotBlank()) {
            "$name must contain nonempty strings"
        }
        item.asString
    }
}

internal fun JsonObject.optionalStrings(name: String): List<String> =
    if (!has(name)) emptyList() else strings(name)
