// Stand-in for ML Kit's TextRecognition (mlkit text-recognition): hands out TextRecognizers that run
// Debian's tesseract, since ML Kit's native OCR cannot run on the JVM.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
