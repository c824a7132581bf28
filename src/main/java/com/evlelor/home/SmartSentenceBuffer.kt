package com.evlelor.home

/**
 * Cuts streamed text into speakable chunks and passes each, trimmed and in order, to
 * onSentenceReady. Public methods lock on the instance, so the callback runs while that lock is
 * held.
 */
class SmartSentenceBuffer(
    private val minChunkLength: Int = 12,
    private val maxChunkLength: Int = 160,
    private val onSentenceReady: (String) -> Unit
) {
    private val buffer = StringBuilder()

    // Regex to detect standard terminations: .!?\n  or Bengali period (Danda) '।'
    private val sentenceEndRegex = Regex("(?<=[.!?\n।])\\s+")

    // Regex to detect clause-level punctuation (commas, semicolons, colons, hyphens) if text is too long
    private val clauseEndRegex = Regex("(?<=[,;:-])\\s+")

    @Synchronized
    fun append(chunk: String) {
        buffer.append(chunk)
        processBuffer(force = false)
    }

    @Synchronized
    fun flush() {
        processBuffer(force = true)
    }

    @Synchronized
    fun clear() {
        buffer.clear()
    }

    private fun processBuffer(force: Boolean) {
        var text = buffer.toString()
        if (text.isEmpty()) return

        // Splits repeatedly until nothing qualifies; any remainder waits for the next append or
        // flush.
        while (true) {
            val sentenceBreakIndex = findSplitIndex(text, sentenceEndRegex)
            val clauseBreakIndex = findSplitIndex(text, clauseEndRegex)
            
            // Priority: Sentence ends > Clauses (if text is long) > Max length hard cut
            var splitIndex = -1
            
            // 1. Try finding sentence end
            if (sentenceBreakIndex != -1) {
                splitIndex = sentenceBreakIndex
            } 
            // 2. Try finding clause end if text is long enough
            else if (text.length >= minChunkLength * 2) {
                if (clauseBreakIndex != -1) {
                    splitIndex = clauseBreakIndex
                }
            }
            
            // 3. Hard limit backup if buffer exceeds max length and no natural breaks
            if (splitIndex == -1 && text.length >= maxChunkLength) {
                val subString = text.take(maxChunkLength)
                val lastSpace = subString.lastIndexOf(' ')
                // Cuts after the last space inside the first maxChunkLength characters, or
                // mid-word if none lies past minChunkLength. Example: 160 characters with a space
                // at 100 gives a 101-character chunk.
                if (lastSpace > minChunkLength) {
                    splitIndex = lastSpace + 1
                } else {
                    splitIndex = maxChunkLength
                }
            }

            // 4. Force finish on stream end
            if (splitIndex == -1 && force) {
                splitIndex = text.length
            }

            if (splitIndex > 0) {
                val chunkToSpeak = text.substring(0, splitIndex).trim()
                buffer.delete(0, splitIndex)
                text = buffer.toString()
                // Whitespace-only pieces are removed from the buffer but never emitted.
                if (chunkToSpeak.isNotBlank()) {
                    onSentenceReady(chunkToSpeak)
                }
            } else {
                break
            }
        }
    }

    private fun findSplitIndex(text: String, regex: Regex): Int {
        // The first break ending at or past minChunkLength, so a short first sentence is joined
        // to the next one. Its end includes the trailing whitespace.
        val match = regex.findAll(text).firstOrNull { it.range.last + 1 >= minChunkLength }
        if (match != null) {
            return match.range.last + 1
        }
        return -1
    }
}
