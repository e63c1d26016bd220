/*
 * Turns a strftime-style pattern into a SimpleDateFormat pattern before the superclass is built,
 * so the formatter accepts strftime codes. toJavaPattern walks the pattern, swaps each known
 * %-code for its Java letters, and gathers all other characters into quoted literal runs that are
 * flushed between codes.
 */
package Utils

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A date format that takes a strftime pattern such as "%Y-%m-%d %H:%M".
 */
class STRFTime(pattern: String, locale: Locale) : SimpleDateFormat(toJavaPattern(pattern), locale) {
    companion object {
        private val conversions = mapOf(
            'a' to "EEE", 'A' to "EEEE", 'b' to "MMM", 'B' to "MMMM", 'd' to "dd", 'e' to "d",
            'H' to "HH", 'I' to "hh", 'j' to "DDD", 'm' to "MM", 'M' to "mm", 'p' to "a",
            'S' to "ss", 'y' to "yy", 'Y' to "yyyy", 'Z' to "zzz", 'z' to "Z", '%' to "%"
        )

        fun toJavaPattern(pattern: String): String {
            val out = StringBuilder()
            var literal = StringBuilder()
            fun flush() {
                if (literal.isNotEmpty()) out.append("'").append(literal.toString().replace("'", "''")).append("'")
                literal = StringBuilder()
            }
            var i = 0
            while (i < pattern.length) {
                // For "%d%%x" the result is "dd'%x'". Here %d becomes dd, %% adds one literal
                // percent sign, and an unknown code or a trailing % stays as literal text.
                val conversion = if (pattern[i] == '%' && i + 1 < pattern.length) conversions[pattern[i + 1]] else null
                if (conversion != null && conversion != "%") {
                    flush()
                    out.append(conversion)
                    i += 2
                } else {
                    literal.append(pattern[i])
                    i += if (conversion == "%") 2 else 1
                }
            }
            flush()
            return out.toString()
        }
    }
}
