package com.eldetor.eldetor_app

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertNull
import org.junit.Test

const val CHANNEL_ID = 0x44754A75

private fun le(bytes: Int, value: Long) =
    ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array().copyOf(bytes)

/** An APK signing block holding [pairs] (ID to value), an empty central directory, and the EOCD. */
fun signedApk(vararg pairs: Pair<Int, String>, magic: String = "APK Sig Block 42"): ByteArray {
    val body = pairs.fold(ByteArray(0)) { acc, (id, value) ->
        val v = value.toByteArray()
        acc + le(8, 4L + v.size) + le(4, id.toLong()) + v
    }
    val size = body.size + 24L
    val block = le(8, size) + body + le(8, size) + magic.toByteArray()
    return block + le(4, 0x06054b50) + ByteArray(12) + le(4, block.size.toLong()) + le(2, 0)
}

fun apkFile(bytes: ByteArray): File =
    File.createTempFile("channel", ".apk").apply { deleteOnExit(); writeBytes(bytes) }

class ApkChannelReaderTest {
    @Test
    fun malformedFilesAnswerNull() {
        val good = signedApk(CHANNEL_ID to "store")
        // no EOCD
        assertNull(ApkChannelReader.read(apkFile(good.copyOf(good.size - 22))))
        // a wrong magic
        assertNull(ApkChannelReader.read(apkFile(signedApk(CHANNEL_ID to "store", magic = "APK Sig Block 41"))))
        // a pair whose length runs past the pairs, into the block's footer
        assertNull(ApkChannelReader.read(apkFile(good.copyOf().also { le(8, 19).copyInto(it, 8) })))
    }
}
