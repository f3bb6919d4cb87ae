package com.bravirix.meter

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import org.junit.Assert.assertTrue

/** Test helpers: a 16-bit WAV written from a sample function, and stubs/MeterServer.java on it. */
internal object StubServer {
    const val RATE = 48000

    /** [sample] gives channel c (0 until [channels]) at time t in seconds, full scale ±1. */
    fun wav(file: File, frames: Int, channels: Int = 2, sample: (Int, Double) -> Double): File {
        val bytes = frames * 2 * channels
        // 44 header bytes: the 12-byte RIFF header, the 24-byte fmt chunk and the 8-byte data
        // chunk header.
        val b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort()).putInt(RATE).putInt(RATE * 2 * channels).putShort((2 * channels).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(bytes)
        // Frames are interleaved channel by channel. Samples must stay within ±1, because toShort
        // wraps larger values instead of clipping them.
        for (i in 0 until frames) for (c in 0 until channels) b.putShort((sample(c, i.toDouble() / RATE) * 32767).roundToInt().toShort())
        return file.apply { writeBytes(b.array()) }
    }

    /** Starts the stub with [args] after the WAV and name, and waits until it listens. */
    fun start(wav: File, name: String, vararg args: String): Process {
        // The arguments are part of the name so different runs keep separate logs. The old log is
        // deleted so its "command port" line cannot end the wait.
        val log = File(wav.parentFile, "$name-${args.joinToString("")}.log").apply { delete() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(listOf(java, "stubs/MeterServer.java", wav.path, name) + args)
            .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).redirectOutput(log).start()
        // Kills the stub when the test JVM exits, even if the test never stops it.
        Runtime.getRuntime().addShutdownHook(Thread { p.destroyForcibly() })
        val until = System.currentTimeMillis() + 30_000
        while (!(log.exists() && log.readText().contains("command port")) && p.isAlive && System.currentTimeMillis() < until) Thread.sleep(100)
        assertTrue("stub $name did not start: ${if (log.exists()) log.readText() else ""}", p.isAlive && log.readText().contains("command port"))
        return p
    }
}
