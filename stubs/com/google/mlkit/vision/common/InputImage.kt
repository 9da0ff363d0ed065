// Stand-in for ML Kit's InputImage (mlkit vision-common): the image to recognise, held as a temp
// file that the TextRecognizer stand-in hands to Debian's tesseract.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import java.io.File
import java.io.IOException

class InputImage private constructor(internal val file: File) {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
            val file = tempFile(".img")
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            return InputImage(file)
        }

        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees in setOf(0, 90, 180, 270)) { "Rotation must be 0, 90, 180 or 270, not $rotationDegrees" }
            val upright = if (rotationDegrees == 0) bitmap else Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true
            )
            // The upright image goes into a temp file that is kept until the JVM exits, while ML
            // Kit keeps the bitmap and its rotation in memory.
            val file = tempFile(".png")
            file.outputStream().use {
                if (!upright.compress(Bitmap.CompressFormat.PNG, 100, it)) throw IOException("Cannot encode the bitmap as PNG")
            }
            return InputImage(file)
        }

        private fun tempFile(suffix: String): File = File.createTempFile("mlkit-input", suffix).apply { deleteOnExit() }
    }
}
