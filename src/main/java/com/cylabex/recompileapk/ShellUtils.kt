/*
 * Runs a command string through a fresh su or sh process and reports only its exit status, since
 * the merged output is read and then discarded.
 */
package com.cylabex.recompileapk

object ShellUtils {

    class CommandResult(val result: Int)

    /**
     * Runs command in a new shell, su when isRoot and sh otherwise, and waits for it.
     * result is the shell's exit status: 0 means success.
     */
    fun execCommand(command: String, isRoot: Boolean): CommandResult {
        val process = ProcessBuilder(if (isRoot) "su" else "sh").redirectErrorStream(true).start()
        process.outputStream.bufferedWriter().use {
            it.write(command)
            // Without the trailing exit the shell would keep waiting for input and waitFor would
            // not return.
            it.write("\nexit\n")
        }
        // The output is read to its end so that a full pipe cannot stall the shell.
        process.inputStream.use { it.readBytes() }
        return CommandResult(process.waitFor())
    }
}
