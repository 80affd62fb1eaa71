package com.briridor.virtuososdk.manifestparsing

/**
 * Collects read lines and adds them to the original manifest lines list
 * 
 * @param line The read line to process
 * @param originalManifestLines Mutable list to collect manifest lines
 */
internal fun appendReadLine(line: String, originalManifestLines: MutableList<String>) {
    // Lines are appended in arrival order, and empty or duplicate lines are kept.
    originalManifestLines.add(line)
}
