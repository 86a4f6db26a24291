/*
 * Runs a runner attempt with flag true and captures any failure with the gate's pending count.
 * Also reads a file's full contents, treating a file that is absent as a result rather than an
 * error.
 */
package unnamed

import java.io.FileNotFoundException

suspend fun runRetry(runner: RetryRunner): AlertTextPair {
    val result = try {
        runner.attempt(true)
    } catch (e: Throwable) {
        TaskFailure(runner.gate().pendingCount(), e)
    }
    return AlertTextPair(result, true)
}

// Reads the file; if opening fails while the file exists, tries once more.
suspend fun readSource(source: FileSource): FileCheckResult {
    try {
        // use closes the stream even when reading throws.
        return java.io.FileInputStream(source.file).use { fileInputStream ->
            StreamReader.readAll(fileInputStream)
        }
    } catch (e: FileNotFoundException) {
        if (source.file.exists()) {
            return try {
                java.io.FileInputStream(source.file).use { fileInputStream ->
                    StreamReader.readAll(fileInputStream)
                }
            } catch (e2: Exception) {
                // A second not-found error is rethrown, wrapped with the parent directory. Other
                // errors rethrow unchanged.
                if (e2 is FileNotFoundException) throw FileErrors.wrapNotFound(source.file.parent, e2) else throw e2
            }
        }
        // When the file does not exist, the result is FileCheckResult(true).
        return FileCheckResult(true)
    }
}
