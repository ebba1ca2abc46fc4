/*
 * Tests the update rules: manifest parsing, version assessment, APK identity matching, update file
 * storage, the HTTP client's redirect policy and the view model's state transitions. The fixtures
 * share one body. Its lowercase SHA-256 hex and byte count go into both the UpdateRelease and the
 * manifest builder, so a file holding exactly those bytes verifies and any other content fails
 * integrity. The HTTP client is fed hand-built HttpURLConnection answers, so no network is
 * touched. The view model runs with an UnconfinedTestDispatcher installed as Main, which is reset
 * in finally so later tests keep the real dispatcher.
 */
package com.galveria.infotab.updates

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric runs these too: on the plain JVM, coroutines probe android.os.Build and break later Robolectric tests.
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val body = "apk bytes".toByteArray()
    /**
     * The digest is written as lowercase hex; the parser rejects the uppercase form.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
    private val manifestUrl = "https://updates.example/updates/latest.json"
    /**
     * The fields in order are application id, version code, version name, min SDK, APK URL, size,
     * digest and empty release notes, matching the manifest built below.
     */
    private val release = UpdateRelease("com.galveria.infotab", 12, "0.9.0", 26, "https://updates.example/updates/a.apk", body.size.toLong(), sha, "")

    /**
     * The check passes only if the block throws UpdateException with that category. fail throws
     * AssertionError, which escapes this catch, and any other exception escapes too.
     */
    private fun failsWith(expected: UpdateError, block: () -> Unit) = try {
        block(); fail("expected $expected")
    } catch (e: UpdateException) {
        assertEquals(expected, e.category)
    }

    /**
     * Builds the manifest from raw JSON values in a fixed order. A null removes a field and any
     * other value replaces or adds one, so each case differs from the valid manifest in a single
     * way; for example, "versionCode" to "\"12\"" turns the number into a string.
     */
    private fun manifest(vararg changes: Pair<String, String?>): String {
        val fields = linkedMapOf("schemaVersion" to "1", "applicationId" to "\"com.galveria.infotab\"", "versionCode" to "12",
            "versionName" to "\"0.9.0\"", "minSdk" to "26", "apkUrl" to "\"https://updates.example/updates/a.apk\"",
            "sizeBytes" to "${body.size}", "sha256" to "\"$sha\"", "releaseNotes" to "\"Notes\"")
        changes.forEach { (name, value) -> if (value == null) fields.remove(name) else fields[name] = value }
        return fields.entries.joinToString(", ", "{", "}") { "\"${it.key}\": ${it.value}" }
    }

    @Test
    fun manifestParserAcceptsExactFieldsAndRejectsTheRest() {
        // The last argument is 1000, which is why a sizeBytes of 1001 below is rejected.
        assertEquals(release.copy(releaseNotes = "Notes"), UpdateManifestParser.parse(manifest(), manifestUrl, 1000))
        // The rejected cases are: a missing or an extra field, another schema, a version code
        // written as a string, with a leading zero or equal to zero, a fractional minSdk, an
        // oversize file, an uppercase digest, another application id, a blank version name,
        // trailing data, a duplicate key, a non-object and a trailing comma.
        listOf(
            manifest("releaseNotes" to null), manifest("extra" to "1"), manifest("schemaVersion" to "2"),
            manifest("versionCode" to "\"12\""), manifest("versionCode" to "012"), manifest("versionCode" to "0"),
            manifest("minSdk" to "26.0"), manifest("sizeBytes" to "1001"), manifest("sha256" to "\"${sha.uppercase()}\""),
            manifest("applicationId" to "\"infotab\""), manifest("versionName" to "\" \""),
            manifest() + "{}", manifest().replace("{", "{\"minSdk\": 26, "), "[]", "{\"schemaVersion\": 1,}",
        ).forEach { failsWith(UpdateError.InvalidManifest) { UpdateManifestParser.parse(it, manifestUrl, 1000) } }
        // The APK URL must keep the manifest's scheme, host and port, so another host, an explicit
        // other port and plain http are all untrusted.
        listOf("https://other.example/a.apk", "https://updates.example:8443/a.apk", "http://updates.example/a.apk")
            .forEach { failsWith(UpdateError.UntrustedUrl) { UpdateManifestParser.parse(manifest("apkUrl" to "\"$it\""), manifestUrl, 1000) } }
    }

    @Test
    fun assessComparesVersionThenSdkAndRefusesAnotherApp() {
        assertEquals(UpdatePhase.Available, release.assess("com.galveria.infotab", 11, 26).phase)
        // Version comes first: an equal version code is UpToDate even though minSdk 99 exceeds the
        // device.
        assertEquals(UpdatePhase.UpToDate, release.copy(minSdk = 99).assess("com.galveria.infotab", 12, 26).phase)
        // Incompatible arises only for a newer version whose minSdk is above the device's.
        assertEquals(UpdatePhase.Incompatible, release.assess("com.galveria.infotab", 11, 25).phase)
        // A release for another application id throws instead of yielding a phase.
        failsWith(UpdateError.InvalidManifest) { release.assess("com.example.infotab", 11, 26) }
    }

    @Test
    fun requireMatchingUpdateNeedsSameAppHigherVersionSameSignersAndSdk() {
        val installed = ApkIdentity("com.galveria.infotab", 11, "0.8.2", 26, setOf("a"))
        val candidate = ApkIdentity("com.galveria.infotab", 12, "0.9.0", 26, setOf("a"))
        requireMatchingUpdate(installed, candidate, release, 26)
        // Each triple breaks one rule. In order: another app, a version code unlike the release,
        // an installed version that is not lower, a version name unlike the release, another
        // signer, an extra signer, both sides unsigned, and a minSdk above the device's 26 even
        // when the release agrees.
        listOf(
            Triple(installed, candidate.copy(applicationId = "com.other.app"), release),
            Triple(installed, candidate.copy(versionCode = 13), release),
            Triple(installed.copy(versionCode = 12), candidate, release),
            Triple(installed, candidate.copy(versionName = "0.9.1"), release),
            Triple(installed, candidate.copy(signerDigests = setOf("b")), release),
            Triple(installed, candidate.copy(signerDigests = setOf("a", "b")), release),
            Triple(installed.copy(signerDigests = emptySet()), candidate.copy(signerDigests = emptySet()), release),
            Triple(installed, candidate.copy(minSdk = 30), release.copy(minSdk = 30)),
        ).forEach { (i, c, r) ->
            try { requireMatchingUpdate(i, c, r, 26); fail("accepted $c") } catch (_: IllegalArgumentException) { }
        }
    }

    @Test
    fun fileStoreCleansUpReusesOnlyMatchingFilesAndChecksSpace() {
        val dir = folder.newFolder("updates")
        val name = { code: Int -> "update-$code-$sha.apk" }
        listOf(name(11), name(12), name(13), "${name(13)}-123.part", "notes.txt").forEach { File(dir, it).writeText("x") }
        // The arguments are the folder, a size limit, a reserve and a free-space supplier
        // returning 10_000 bytes.
        val store = UpdateFileStore(dir, 1000, 100) { 10_000 }
        // cleanup(12) removed the files for versions 11 and 12 and the partial download, but kept
        // version 13 and the unrelated file.
        store.cleanup(12)
        assertEquals(setOf(name(13), "notes.txt"), dir.list()!!.toSet())

        assertNull(store.completed(release) {})
        // "apk bytez" has the same 9-byte length as the body, so only the digest check can catch
        // it.
        File(dir, name(12)).writeText("apk bytez")
        assertNull(store.completed(release) {})
        // A completed file that fails verification is deleted, not just ignored.
        assertFalse(File(dir, name(12)).exists())
        val progress = mutableListOf<Long>()
        // save writes to the versioned name and reports bytes written; the last report equals the
        // full size.
        val saved = store.save(release, ByteArrayInputStream(body), body.size.toLong(), { progress += it }) {}
        assertEquals(File(dir, name(12)), saved)
        assertEquals(body.size.toLong(), progress.last())
        assertEquals(saved, store.completed(release) {})

        // Wrong content with an unknown length of -1, and the right content declared as 5 bytes,
        // both fail integrity. The listing after shows that neither leaves a file behind.
        failsWith(UpdateError.Integrity) { store.save(release.copy(versionCode = 14), ByteArrayInputStream("apk bytez".toByteArray()), -1, {}) {} }
        failsWith(UpdateError.Integrity) { store.save(release.copy(versionCode = 14), ByteArrayInputStream(body), 5, {}) {} }
        assertEquals(setOf(name(12), name(13), "notes.txt"), dir.list()!!.toSet())
        // Free space must reach size plus the 100-byte reserve: 108 free bytes fail, 109 pass.
        failsWith(UpdateError.InsufficientSpace) { UpdateFileStore(dir, 1000, 100) { 100L + body.size - 1 }.requireSpace(release) }
        UpdateFileStore(dir, 1000, 100) { 100L + body.size }.requireSpace(release)
        // A size limit of 5, below the release's 9 bytes, counts as an invalid manifest rather
        // than a space problem.
        failsWith(UpdateError.InvalidManifest) { UpdateFileStore(dir, 5, 100) { 10_000 }.requireSpace(release) }
    }

    /**
     * Each fake connection answers with a fixed status, an optional Location header and the shared
     * body.
     */
    private fun answer(url: URI, status: Int, location: String? = null) = object : HttpURLConnection(url.toURL()) {
        override fun getResponseCode() = status
        override fun getHeaderField(name: String?) = if (name == "Location") location else null
        override fun getInputStream() = ByteArrayInputStream(body)
        override fun getContentLengthLong() = body.size.toLong()
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }

    @Test
    fun httpClientFollowsOnlySameOriginRedirects() {
        val asked = mutableListOf<String>()
        // Every requested URI is recorded. Answers depend on the path: a relative redirect, a
        // redirect to another host, a redirect to the same host with port 443 written out, and
        // otherwise 200.
        val client = UpdateHttpClient { uri ->
            asked += uri.toString()
            when (uri.path) {
                "/a.apk" -> answer(uri, 302, "/b.apk")
                "/b.apk" -> answer(uri, 301, "https://evil.example/c.apk")
                "/d.apk" -> answer(uri, 307, "https://updates.example:443/e.apk")
                else -> answer(uri, 200)
            }
        }
        // The handler returns the number of bytes it read, paired with the length the client
        // passed in.
        val read = { address: String -> runBlocking { client.read(address, manifestUrl, "*/*") { input, length -> input.readBytes().size.toLong() to length } } }
        // Port 443 is https's default, so the redirect to e.apk counts as same-origin and its body
        // is read.
        assertEquals(body.size.toLong() to body.size.toLong(), read("https://updates.example/d.apk"))
        // The relative hop to b.apk is followed, but b.apk's redirect leaves the host, so the read
        // fails.
        failsWith(UpdateError.UntrustedUrl) { read("https://updates.example/a.apk") }
        assertEquals(listOf("https://updates.example/d.apk", "https://updates.example:443/e.apk", "https://updates.example/a.apk", "https://updates.example/b.apk"), asked)
        failsWith(UpdateError.UntrustedUrl) { read("https://evil.example/a.apk") }
        // A start URL on another host is refused before any request, so the count stays at four.
        assertEquals(4, asked.size)
    }

    private class FakeSource(val onCheck: suspend () -> UpdateCheckResult, val onDownload: suspend ((Long) -> Unit) -> File) : UpdateSource {
        override suspend fun check() = onCheck()
        override suspend fun download(release: UpdateRelease, onProgress: (Long) -> Unit) = onDownload(onProgress)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun viewModelCancelReturnsToAvailableAndErrorsKeepTheReleaseForRetry() {
        // The unconfined dispatcher runs launched coroutines eagerly, so state can be asserted
        // straight after each call.
        val main = UnconfinedTestDispatcher()
        Dispatchers.setMain(main)
        try {
            var failure: Exception? = UpdateException(UpdateError.InsufficientSpace)
            var hang = false
            val apk = File("update.apk")
            // The fake download throws the pending failure if one is set, reports 4 bytes, and
            // suspends until cancelled when hang is set. Otherwise it returns the file.
            val model = UpdateViewModel(FakeSource({ UpdateCheckResult(UpdatePhase.Available, release) }) { progress ->
                failure?.let { throw it }
                progress(4)
                if (hang) awaitCancellation()
                apk
            })
            // The model checks on construction, so the available release is already in state.
            assertEquals(UpdateState(UpdatePhase.Available, release), model.state.value)
            model.download()
            assertEquals(UpdateState(UpdatePhase.Error, release, error = UpdateError.InsufficientSpace), model.state.value)
            failure = IOException()
            model.download()
            // A plain IOException during download maps to Storage, and the release stays in state
            // for a retry.
            assertEquals(UpdateState(UpdatePhase.Error, release, error = UpdateError.Storage), model.state.value)
            failure = null
            hang = true
            model.download()
            assertEquals(UpdateState(UpdatePhase.Downloading, release, progressBytes = 4), model.state.value)
            model.cancelDownload()
            // advanceUntilIdle lets the cancelled job finish before the state is read.
            main.scheduler.advanceUntilIdle()
            assertEquals(UpdateState(UpdatePhase.Available, release), model.state.value)
            hang = false
            model.download()
            // The size in Ready is 9 bytes, the release size, not the last progress value of 4.
            assertEquals(UpdateState(UpdatePhase.Ready, release, apk, body.size.toLong()), model.state.value)

            val offline = UpdateViewModel(FakeSource({ throw IOException() }) { apk })
            // An IOException during the check gives Network with no release, and a later download
            // stays in Error.
            assertEquals(UpdateState(UpdatePhase.Error, error = UpdateError.Network), offline.state.value)
            offline.download()
            assertEquals(UpdatePhase.Error, offline.state.value.phase)
        } finally {
            Dispatchers.resetMain()
        }
    }
}
