// Stand-in for ML Kit's Latin-script TextRecognizerOptions (mlkit text-recognition): selects the
// Latin recogniser, here tesseract's English data.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
