/*
 * Collects image paths under /uploads/ for a listing page parsed by jsoup. gallery gathers
 * candidates from two places: an imagesArray literal in inline scripts, and gallery or cover img
 * tags. Every candidate must pass uploadPath, which keeps only plain paths. photoArray finds the
 * script array by bracket matching. literalStrings then decodes it, and a JSON parse serves as the
 * fallback.
 */
package ru.zalvafen.app.data

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

object ListingImages {
    /**
     * Returns the still-encoded path or null. For example, " uploads/a.jpg " becomes
     * /uploads/a.jpg, while /uploads/ and /uploads//a.jpg fail on an empty segment.
     */
    fun uploadPath(raw: String): String? {
        val value = raw.trim().let { if (it.startsWith("uploads/")) "/$it" else it }
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        // Rejecting a scheme, host, query and fragment leaves only a bare path, so a value such as
        // //host/uploads/x cannot pass.
        if (uri.isAbsolute || uri.rawAuthority != null || uri.rawQuery != null || uri.rawFragment != null) return null
        val path = uri.path ?: return null
        if (!path.startsWith("/uploads/")) return null
        // These checks run on the decoded path, so percent-encoded dots or backslashes are caught
        // as well.
        if (path.any { it == '\\' || it < ' ' }) return null
        if (path.split('/').drop(1).any { it.isEmpty() || it == "." || it == ".." }) return null
        return uri.rawPath
    }

    fun elementImage(element: Element?): String {
        if (element == null) return ""
        // src is preferred over data-src only when src yields a valid upload path.
        return sequenceOf("src", "data-src").map(element::attr).firstNotNullOfOrNull(::uploadPath) ?: ""
    }

    fun gallery(doc: Document): List<String> {
        val declared = doc.select("script").flatMap { script ->
            val text = script.data()
            // range.last is the index of the opening bracket, which is the start position
            // photoArray expects.
            val start = Regex("""\b(?:const|let|var)\s+imagesArray\s*=\s*\[""").find(text)?.range?.last
            start?.let { photoArray(text, it) }.orEmpty().mapNotNull(::uploadPath)
        }
        val visible = doc.select(".item-gallery img, img.cover-image")
            .map(::elementImage)
            .filter(String::isNotBlank)
        // distinct keeps first occurrences, so script entries stay ahead of page images.
        return (declared + visible).distinct()
    }

    // Находит конец массива '["a", "b"]' с учётом кавычек и обратных слэшей и разбирает его содержимое.
    private fun photoArray(text: String, start: Int): List<String>? {
        var depth = 0
        var quote: Char? = null
        var escaped = false
        // Scanning begins on the opening bracket, so depth is 1 after the first character, and
        // brackets inside quoted strings are ignored.
        for (index in start until text.length) {
            val char = text[index]
            if (quote != null) {
                if (escaped) escaped = false
                else if (char == '\\') escaped = true
                else if (char == quote) quote = null
                continue
            }
            when (char) {
                '"', '\'' -> quote = char
                '[' -> depth++
                ']' -> {
                    depth -= 1
                    if (depth == 0) {
                        val raw = text.substring(start, index + 1)
                        // The JSON parse runs only when the hand parser rejects the text, and it
                        // keeps only the string elements.
                        return literalStrings(raw)
                            ?: runCatching { Json.parseToJsonElement(raw) as? JsonArray }.getOrNull()
                                ?.mapNotNull { element ->
                                    (element as? JsonPrimitive)?.takeIf { it.isString }?.content
                                }
                    }
                }
            }
        }
        // Without a matching closing bracket there is no result, and gallery treats this as an
        // empty list.
        return null
    }

    // Разбирает массив строковых литералов JavaScript вручную; при любой другой записи возвращает null.
    private fun literalStrings(raw: String): List<String>? {
        val result = mutableListOf<String>()
        var index = skipSpaces(raw, 1)
        while (index < raw.length) {
            // A closing bracket here ends the list, which covers both an empty array and a
            // trailing comma.
            if (raw[index] == ']') return result.takeIf { index == raw.lastIndex }
            val quote = raw[index++]
            if (quote != '\'' && quote != '"') return null
            val value = StringBuilder()
            var closed = false
            while (index < raw.length) {
                val char = raw[index++]
                when {
                    char == quote -> {
                        closed = true
                        break
                    }
                    char != '\\' -> value.append(char)
                    // A backslash as the last character cannot start an escape, so parsing fails.
                    index >= raw.length -> return null
                    else -> {
                        when (val escape = raw[index++]) {
                            '\\', '\'', '"', '/' -> value.append(escape)
                            'b' -> value.append('\b')
                            'f' -> value.append('\u000C')
                            'n' -> value.append('\n')
                            'r' -> value.append('\r')
                            't' -> value.append('\t')
                            'u', 'x' -> {
                                // For example, \x2F reads two hex digits and appends a slash,
                                // while any non-hex digit returns null.
                                val hexDigits = if (escape == 'u') 4 else 2
                                if (index + hexDigits > raw.length) return null
                                val code = raw.substring(index, index + hexDigits).toIntOrNull(16) ?: return null
                                value.append(code.toChar())
                                index += hexDigits
                            }
                            else -> return null
                        }
                    }
                }
            }
            if (!closed) return null
            result += value.toString()
            index = skipSpaces(raw, index)
            if (index >= raw.length) return null
            // Each string must be followed by either a comma or the final bracket, with nothing
            // after that bracket.
            when (raw[index++]) {
                ',' -> index = skipSpaces(raw, index)
                ']' -> return result.takeIf { index == raw.length }
                else -> return null
            }
        }
        return null
    }

    private fun skipSpaces(raw: String, from: Int): Int {
        var index = from
        while (index < raw.length && raw[index].isWhitespace()) index++
        return index
    }
}
