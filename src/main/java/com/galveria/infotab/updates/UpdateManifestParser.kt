/*
 * Turns an update manifest JSON string into an UpdateRelease and rejects anything outside one
 * exact shape. readFields reads a single top-level object into a map, refusing duplicate keys and
 * any content after it. string and number then pull typed values, and number accepts only plain
 * non-negative integers. parse requires exactly nine keys, checks each value's range or pattern,
 * and passes the APK URL and manifest URL to UpdateUrls.sameOrigin. Any UpdateException passes
 * through unchanged, and every other failure becomes UpdateException(InvalidManifest).
 */
package com.galveria.infotab.updates

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.io.StringReader
import kotlin.io.use

object UpdateManifestParser {
    @Throws(UpdateException::class)
    fun parse(json: String, manifestUrl: String, maxApkBytes: Long): UpdateRelease {
        return try {
            val fields = readFields(json)
            // Set equality means a missing key or an extra key fails, while key order does not
            // matter.
            require(fields.keys == setOf(
                "schemaVersion",
                "applicationId",
                "versionCode",
                "versionName",
                "minSdk",
                "apkUrl",
                "sizeBytes",
                "sha256",
                "releaseNotes"
            ))
            require(number(fields, "schemaVersion") == 1L)
            val applicationId = string(fields, "applicationId")
            // Needs at least two dot-separated segments that each start with a letter, so
            // "com.example" passes and "app" fails.
            require(applicationId.matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")))
            val versionCode = number(fields, "versionCode")
            require(versionCode > 0L)
            val versionName = string(fields, "versionName")
            require(versionName.isNotBlank() && versionName.length <= 80)
            val minSdk = number(fields, "minSdk")
            // Keeping the value within Int range makes the later toInt lossless.
            require(minSdk in 1L..Int.MAX_VALUE.toLong())
            val sizeBytes = number(fields, "sizeBytes")
            // If maxApkBytes is below 1, no size can pass.
            require(sizeBytes in 1L..maxApkBytes)
            val sha256 = string(fields, "sha256")
            // Only lowercase hex is accepted, so an uppercase digest fails.
            require(sha256.matches(Regex("[0-9a-f]{64}")))
            val releaseNotes = string(fields, "releaseNotes")
            require(releaseNotes.length <= 4000)
            val apkUrl = string(fields, "apkUrl")
            // The result is not used, so only an exception thrown here can stop the parse.
            UpdateUrls.sameOrigin(apkUrl, manifestUrl)
            UpdateRelease(
                applicationId = applicationId,
                versionCode = versionCode,
                versionName = versionName,
                minSdk = minSdk.toInt(),
                apkUrl = apkUrl,
                sizeBytes = sizeBytes,
                sha256 = sha256,
                releaseNotes = releaseNotes
            )
        } catch (error: UpdateException) {
            throw error
        } catch (e: Exception) {
            // Failed require calls, malformed JSON and numbers too large for Long all end up here.
            throw UpdateException(UpdateError.InvalidManifest)
        }
    }

    @Throws(IOException::class)
    private fun readFields(json: String): Map<String, JsonElement> =
        JsonReader(StringReader(json)).use { reader ->
            val fields = linkedMapOf<String, JsonElement>()
            // Strict mode rejects lenient syntax such as comments or unquoted names.
            reader.strictness = Strictness.STRICT
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // put returns the previous value, so a repeated key makes this fail.
                require(fields.put(name, JsonParser.parseReader(reader)) == null)
            }
            reader.endObject()
            // Content after the closing brace, such as a second object, fails here.
            require(reader.peek() == JsonToken.END_DOCUMENT)
            fields
        }

    private fun string(fields: Map<String, JsonElement>, name: String): String {
        val value = fields.getValue(name)
        require(value.isJsonPrimitive && value.asJsonPrimitive.isString)
        return value.asString
    }

    private fun number(fields: Map<String, JsonElement>, name: String): Long {
        val value = fields.getValue(name)
        require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber)
        // Compares the number's text, so "-1", "1.0", "1e3" and "01" all fail.
        require(value.asString.matches(Regex("0|[1-9][0-9]*")))
        return value.asString.toLong()
    }
}
