package com.eldetor.eldetor_app

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 读取 APK v2/v3 签名区块（APK Signing Block）中的渠道 ID。
 *
 * 约定：渠道 ID 作为一条自定义 ID-Value 对嵌入签名区块，运行时由本类原样读出。
 *
 * 格式（小端）：
 * ```
 *   APK                → ... | 签名区块 | ZIP Central Directory | ZIP EOCD | ...
 *   签名区块           → u64 block_size(不含自身)
 *                        | 若干 u64 pair( pair_len + u32 id + value[pair_len-4] )
 *                        | u64 block_size | u128 "APK Sig Block 42"
 * ```
 * 校验项：EOCD 签名 0x06054b50 与注释长度、签名区块尾部 MAGIC、block_size 范围、
 * 各 pair 长度不越界、ID 命中。任一不符即返回 null。
 */
object ApkChannelReader {
    private const val CHANNEL_ID = 0x44754A75
    private const val EOCD_SIG = 0x06054b50
    private const val EOCD_MIN = 22
    private val MAGIC = "APK Sig Block 42".toByteArray(Charsets.US_ASCII)

    /** [off,off+len) → 小端 ByteBuffer。 */
    private fun bytes(f: RandomAccessFile, off: Long, len: Int): ByteBuffer {
        val b = ByteArray(len)
        f.seek(off)
        f.readFully(b)
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
    }

    private fun read(f: RandomAccessFile): String? {
        val size = f.length()
        if (size < EOCD_MIN) return null

        // 定位 EOCD：从尾部向前找签名 0x06054b50，且 comment_len 恰好延伸到文件末尾
        val n = minOf(size, EOCD_MIN + 65535L).toInt()
        // The EOCD is 22 bytes plus a comment of at most 65535 bytes, so this tail always contains
        // it. For a 100-byte file, n = 100 and the whole file is read.
        val tail = bytes(f, size - n, n)
        // Scans from the end backwards. A match also needs comment_len to end exactly at the file
        // end, so signature-like bytes inside a comment do not count.
        val hit = (n - EOCD_MIN downTo 0).firstOrNull {
            tail.getInt(it) == EOCD_SIG &&
                (tail.getShort(it + 20).toInt() and 0xffff) == n - EOCD_MIN - it
        } ?: return null
        // Offset 16 of the EOCD is the central directory start, read as an unsigned 32-bit value.
        val cdOff = tail.getInt(hit + 16).toLong() and 0xffffffffL // central dir 起点
        // Room is needed for the 24-byte footer plus the 8-byte leading block_size.
        if (cdOff < 32) return null

        // 签名区块尾部魔数
        val foot = bytes(f, cdOff - 24, 24)
        // Footer layout: the trailing 8-byte block_size, then the 16-byte magic.
        if (!foot.array().copyOfRange(8, 24).contentEquals(MAGIC)) return null
        val blockSize = foot.getLong(0)
        // block_size excludes its own leading 8-byte field.
        val blockStart = cdOff - blockSize - 8
        // The 16 MiB cap keeps the toInt conversions and the allocation bounded. 24 is the
        // smallest size that still holds the footer.
        if (blockSize < 24 || blockSize > 16 * 1024 * 1024 || blockStart < 0) return null

        val body = bytes(f, blockStart, 8 + blockSize.toInt())
        // Offsets are in body, which starts with the 8-byte size. With blockSize = 24, pairsEnd =
        // 8 and there are no pairs.
        val pairsEnd = (blockSize - 16).toInt() // 键值对区域终点
        var pos = 8
        // Each pair needs at least an 8-byte length and a 4-byte ID.
        while (pos + 12 <= pairsEnd) {
            val pairLen = body.getLong(pos)
            // pairLen covers the ID plus the value and must fit after its own length field. One
            // bad pair rejects the whole block.
            if (pairLen < 4 || pairLen > pairsEnd - pos - 8) return null
            val id = body.getInt(pos + 8)
            if (id == CHANNEL_ID) {
                val vlen = (pairLen - 4).toInt()
                // The first matching pair wins, and its value is decoded as UTF-8.
                return String(body.array(), pos + 12, vlen, Charsets.UTF_8)
            }
            pos += 8 + pairLen.toInt()
        }
        return null
    }

    /**
     * APK 中的渠道 ID。
     *
     * 读不到或无渠道 ID 时返回 null；异常不外抛。涉及文件 IO，勿在主线程调用。
     */
    fun read(apk: File): String? =
        try {
            // use closes the file even when read throws.
            RandomAccessFile(apk, "r").use { f -> read(f) }
        } catch (_: Exception) {
            null
        }
}
