// Stand-in for the app's REST server, for tests and local runs: seed loading, JSON helpers and generated PNG images.
package com.valnovia.stubserver

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.time.LocalDate
import java.util.zip.CRC32
import java.util.zip.Deflater

/** A file kept by the server: an upload or a generated seed image. */
class Upload(val fileName: String, val contentType: String, val bytes: ByteArray)

/** Ends a request with this status and JSON body. */
internal class ApiError(val code: Int, val body: JSONObject) : RuntimeException(body.optString("message"))

internal fun fail(code: Int, message: String): Nothing = throw ApiError(code, JSONObject().put("message", message))

/** 422 for one field: {"message": text, "other.<field>": text}. */
internal fun invalid(field: String, text: String): Nothing =
    throw ApiError(422, JSONObject().put("message", text).put("other.$field", text))

/** Collects validation errors; throwIfAny() answers 422 {"message": first error, "other.<field>": error, ...}. */
internal class Invalid {
    private val errors = LinkedHashMap<String, String>()
    fun add(field: String, text: String) {
        if (!errors.containsKey(field)) errors[field] = text
    }
    fun check(ok: Boolean, field: String, text: String) {
        if (!ok) add(field, text)
    }
    fun throwIfAny() {
        if (errors.isEmpty()) return
        val body = JSONObject().put("message", errors.values.first())
        for ((field, text) in errors) body.put("other.$field", text)
        throw ApiError(422, body)
    }
}

internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONArray?.ints(): List<Int> =
    if (this == null) emptyList() else (0 until length()).map { optInt(it) }

/** A deep copy (the store's records are never handed out directly in answers). */
internal fun JSONObject.copy(): JSONObject = JSONObject(toString())

internal object StubSeed {
    /** "@today", "@today+3", "@today-2", "@month+0/05" (day 5 of this month), "@month+1/20"; any rest is kept. */
    private val DATE_TOKEN = Regex("^@(today|month)([+-]\\d+)?(?:/(\\d{1,2}))?(.*)$")

    fun seedPath(): String = System.getProperty("stub.seed") ?: "stubs/server/seed.json"

    fun load(today: LocalDate): JSONObject {
        val file = File(seedPath())
        if (!file.isFile) throw IllegalStateException("stub server seed not found: ${file.absolutePath} (set -Dstub.seed)")
        return resolve(JSONObject(file.readText(Charsets.UTF_8)), today) as JSONObject
    }

    /** Replaces the date tokens in every string of the seed by yyyy-MM-dd dates relative to [today]. */
    private fun resolve(value: Any?, today: LocalDate): Any? = when (value) {
        is JSONObject -> {
            val out = JSONObject()
            val keys = value.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                out.put(k, resolve(value.opt(k), today))
            }
            out
        }
        is JSONArray -> {
            val out = JSONArray()
            for (i in 0 until value.length()) out.put(resolve(value.opt(i), today))
            out
        }
        is String -> resolveDate(value, today)
        else -> value
    }

    fun resolveDate(s: String, today: LocalDate): String {
        val m = DATE_TOKEN.matchEntire(s) ?: return s
        val offset = m.groupValues[2].let { if (it.isEmpty()) 0L else it.toLong() }
        val date = if (m.groupValues[1] == "today") today.plusDays(offset) else {
            val first = today.withDayOfMonth(1).plusMonths(offset)
            first.withDayOfMonth(m.groupValues[3].ifEmpty { "1" }.toInt().coerceIn(1, first.lengthOfMonth()))
        }
        return date.toString() + m.groupValues[4]
    }

    /** Every non-empty string under an "image" key anywhere in [value]. */
    fun imageNames(value: Any?, into: MutableSet<String> = LinkedHashSet()): Set<String> {
        when (value) {
            is JSONObject -> {
                val keys = value.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = value.opt(k)
                    if (k == "image" && v is String && v.isNotEmpty()) into.add(v) else imageNames(v, into)
                }
            }
            is JSONArray -> for (i in 0 until value.length()) imageNames(value.opt(i), into)
        }
        return into
    }
}

/** A minimal PNG encoder (RGB, 8 bit), so no imaging library is needed. */
internal object Png {
    /** A [size]x[size] picture: a colour taken from [name], with a lighter diagonal band. */
    fun forName(name: String, size: Int = 48): ByteArray {
        val h = name.hashCode()
        val r = 60 + (h and 0x7f)
        val g = 60 + ((h shr 8) and 0x7f)
        val b = 60 + ((h shr 16) and 0x7f)
        val raw = ByteArrayOutputStream()
        for (y in 0 until size) {
            raw.write(0) // filter: none
            for (x in 0 until size) {
                val light = Math.abs(x - y) < size / 6
                raw.write(if (light) (r + 255) / 2 else r)
                raw.write(if (light) (g + 255) / 2 else g)
                raw.write(if (light) (b + 255) / 2 else b)
            }
        }
        val ihdr = ByteArrayOutputStream()
        DataOutputStream(ihdr).apply {
            writeInt(size); writeInt(size)
            writeByte(8); writeByte(2); writeByte(0); writeByte(0); writeByte(0)
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk(out, "IHDR", ihdr.toByteArray())
        chunk(out, "IDAT", deflate(raw.toByteArray()))
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun deflate(data: ByteArray): ByteArray {
        val d = Deflater()
        d.setInput(data)
        d.finish()
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (!d.finished()) out.write(buf, 0, d.deflate(buf))
        d.end()
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        val crc = CRC32()
        crc.update(typeBytes)
        crc.update(data)
        val d = DataOutputStream(out)
        d.writeInt(data.size)
        d.write(typeBytes)
        d.write(data)
        d.writeInt(crc.value.toInt())
    }
}
