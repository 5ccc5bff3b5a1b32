/*
 * Returns non-empty lines. Queued extra lines come first, exactly as given, then reader lines with
 * characters at or below space trimmed from both ends. hasNextLine buffers one line in currentLine
 * and nextLineNotNull hands it out and clears it.
 */
package com.alravo.core.utils

import java.io.BufferedReader
import java.util.Queue

internal class TrimmedLineReader(
    private val extraLines: Queue<String>,
    private val reader: BufferedReader
) {
    /**
     * Holds the peeked line between the two calls; null means nothing is buffered.
     */
    private var currentLine: String? = null

    fun hasNextLine(): Boolean {
        if (currentLine != null) {
            return true
        }
        if (extraLines.isNotEmpty()) {
            currentLine = extraLines.poll()
            return true
        }
        // Lines that trim to empty are skipped, so the loop ends only on a non-empty line or at
        // end of input.
        while (true) {
            currentLine = reader.readLine()
            currentLine?.let { line ->
                val start: Int
                var end: Int
                var startFound = false
                var i = 0
                end = line.length - 1
                // For "  ab \t", i moves forward to 2, then end moves back to 3, which gives "ab".
                while (i <= end) {
                    val c = line[if (!startFound) i else end]
                    val match = c <= ' '
                    if (!startFound) {
                        if (!match) {
                            startFound = true
                        } else {
                            i++
                        }
                    } else {
                        if (!match) {
                            break
                        }
                        end--
                    }
                }
                start = i
                currentLine = line.subSequence(start, end + 1).toString()
                if ((currentLine?.length ?: 0) > 0) {
                    return true
                }
            } ?: return false
        }
    }

    /** The next line; only to be called after [hasNextLine] answered true. */
    fun nextLineNotNull(): String {
        // At end of input currentLine stays null and the !! below throws.
        hasNextLine()
        val line = currentLine!!
        currentLine = null
        return line
    }
}
