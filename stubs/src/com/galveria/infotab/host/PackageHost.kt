package com.galveria.infotab.host

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.KeyStore

/**
 * The host's part of app updates, which Robolectric's package manager cannot play by itself:
 * [install] gives the installed app its signing certificate (the build's update key,
 * target/stubs/update.p12, which also signs the stand-in's update APK) and the install permission.
 * The two shadows below let the platform's own APK parser (getPackageArchiveInfo) verify and
 * report an APK's signers on the JVM; register them with @Config(shadows = [...]).
 */
object PackageHost {
    fun install(context: Context, canRequestInstalls: Boolean) {
        val keys = KeyStore.getInstance("PKCS12")
        val store = File(File(System.getProperty("kiosk.keystore", "target/stubs/server.p12")).parentFile, "update.p12")
        FileInputStream(store).use { keys.load(it, "changeit".toCharArray()) }
        val certificate = keys.getCertificate("update")
        val packages = shadowOf(context.packageManager)
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo =
            SigningInfo(3, listOf(Signature(certificate.encoded)), listOf(certificate.publicKey), null)
        packages.setCanRequestPackageInstalls(canRequestInstalls)
    }
}

/** Android maps APK regions with its own DirectByteBuffer constructor; the JVM maps them with FileChannel. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    @RealObject
    private lateinit var source: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(source, "mFd")
        val position = ReflectionHelpers.getField<Long>(source, "mFilePosition") + offset
        val region = FileInputStream(fd).channel.map(FileChannel.MapMode.READ_ONLY, position, size.toLong())
        Class.forName("android.util.apk.DataDigester", false, digester.javaClass.classLoader).getMethod("consume", ByteBuffer::class.java)
            .apply { isAccessible = true }.invoke(digester, region)
    }
}

/** Robolectric's ShadowSigningInfo hides the signers the parser found; this lets SigningInfo run its own code. */
@Implements(SigningInfo::class)
class RealSigningInfo
