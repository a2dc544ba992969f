package com.ralroria.guardian

/**
 * Wake-phrase recognition.
 *
 * Recognition is a subsequence match, not equality: the phrase's words must appear in order inside what was
 * heard, close together, and any hypothesis in the candidate list matching is enough.
 */
object PhraseMatcher {
    fun anyMatches(heard: List<String>?, phrase: String): Boolean =
        heard?.any { matches(it, phrase) } ?: false

    fun matches(heard: String, phrase: String): Boolean {
        val target = words(phrase)
        // A phrase of only punctuation or spaces yields no words and must never match everything.
        if (target.isEmpty()) return false
        val said = words(heard)
        // Require the phrase's words within (phrase length + 1) heard words, counted from the first word.
        val span = target.size + 1
        for (start in said.indices) {
            // Every occurrence of the first word is tried as a start, so an early false start
            // cannot hide a later match.
            if (said[start] != target[0]) continue
            var ti = 1
            var si = start + 1
            while (ti < target.size && si < said.size && si - start < span) {
                // Extra heard words inside the span are skipped; only the order of the phrase's
                // words matters.
                if (said[si] == target[ti]) ti++
                si++
            }
            if (ti == target.size) return true
        }
        return false
    }

    /** Lowercase, turn punctuation into spaces, drop apostrophes and split on whitespace. */
    fun words(s: String): List<String> {
        var t = s.lowercase().map { if (it.isLetterOrDigit() || it.isWhitespace() || it == '\'') it else ' ' }.joinToString("")
        t = t.replace("'", "") // "don't" -> "dont"
        return t.split(Regex("""\s+""")).filter { it.isNotEmpty() }
    }
}
