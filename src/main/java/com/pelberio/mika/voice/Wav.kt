package com.pelberio.mika.voice

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Wraps raw PCM16 samples in a minimal RIFF/WAVE header.
 */
object Wav {
    const val RATE = 16_000
    private const val HEADER = 44

    fun encode(pcm16: ShortArray, rate: Int = RATE): ByteArray {
        val dataBytes = pcm16.size * Short.SIZE_BYTES
        // RIFF fields are little-endian; 1 s at 16 kHz is 16,000 samples, 32,000 data bytes,
        // 32,044 in all.
        val out = ByteBuffer.allocate(HEADER + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size excludes its own 8-byte prefix: 44 - 8 = 36, plus the data.
        out.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(36 + dataBytes).put("WAVE".toByteArray(Charsets.US_ASCII))
        out.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16)
            .putShort(1) // PCM
            .putShort(1) // mono
            .putInt(rate)
            .putInt(rate * 2) // byte rate (mono 16-bit)
            .putShort(2) // block align
            .putShort(16) // bits per sample
        out.put("data".toByteArray(Charsets.US_ASCII)).putInt(dataBytes)
        for (s in pcm16) out.putShort(s)
        return out.array()
    }

    /** [ms] milliseconds of silence, encoded as a WAV. */
    fun silence(ms: Int, rate: Int = RATE): ByteArray =
        encode(ShortArray(rate * ms / 1000), rate)
}
