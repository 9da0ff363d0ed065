// Stand-in for ML Kit's Text (mlkit text-recognition): tesseract's output as the whole text, its
// paragraphs (separated by blank lines) as blocks and their non-blank lines as lines.
package com.google.mlkit.vision.text

class Text internal constructor(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock internal constructor(val text: String, val lines: List<Line>)

    class Line internal constructor(val text: String)

    internal companion object {
        fun parse(output: String): Text {
            val text = output.replace("\u000C", "\n").trim()
            val blocks = text.split(Regex("\\n\\s*\\n")).mapNotNull { paragraph ->
                val lines = paragraph.lines().map { it.trim() }.filter { it.isNotEmpty() }
                if (lines.isEmpty()) null else TextBlock(lines.joinToString("\n"), lines.map(::Line))
            }
            return Text(text, blocks)
        }
    }
}
