// Stand-in for ML Kit's TextRecognizer (mlkit text-recognition): runs `tesseract <file> stdout` on a
// background thread and completes the Task with the recognised Text, or fails it saying why.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.util.concurrent.Executors

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        executor.execute {
            try {
                source.setResult(Text.parse(runTesseract(image.file)))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    /** Each recognition runs its own tesseract process, so a recognizer holds nothing to release. */
    fun close() {}

    private fun runTesseract(file: File): String {
        val errors = File.createTempFile("tesseract", ".err")
        try {
            val process = try {
                ProcessBuilder("tesseract", file.absolutePath, "stdout").redirectError(errors).start()
            } catch (e: Exception) {
                throw Exception("Text recognition is unavailable: cannot run tesseract (${e.message})", e)
            }
            val output = process.inputStream.bufferedReader().use { it.readText() }
            val exit = process.waitFor()
            if (exit != 0) {
                val why = errors.readText().trim().ifEmpty { "no details" }
                throw Exception("Text recognition failed: tesseract exited with code $exit: $why")
            }
            return output
        } finally {
            errors.delete()
        }
    }

    private companion object {
        val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "text-recognizer").apply { isDaemon = true } }
    }
}
