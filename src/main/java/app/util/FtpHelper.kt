package app.util

import app.core.SyLog
import app.progress.FtpManager
import java.io.File
import java.io.FileInputStream
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply

/**
 * Synchronous FTP over commons-net, for use on a worker thread (FtpManager is the asynchronous
 * one). Every call answers false on failure instead of throwing.
 */
class FtpHelper(
    private val host: String,
    private val port: Int,
    private val userId: String,
    private val password: String,
    private val encoding: String,
    private val workDir: String,
    private val activeMode: Boolean
) {
    private val client = FTPClient()

    /** Connects, logs in and, when workDir is given, changes into it. */
    fun connect(): Boolean = attempt("connect") {
        client.setAutodetectUTF8(false)
        client.controlEncoding = encoding
        client.connectTimeout = 10 * 1000
        client.connect(host, port)
        if (!FTPReply.isPositiveCompletion(client.replyCode) || !client.login(userId, password)) {
            disconnect()
            return@attempt false
        }
        if (activeMode) client.enterLocalActiveMode() else client.enterLocalPassiveMode()
        client.setFileType(FTP.BINARY_FILE_TYPE)
        workDir.isBlank() || client.changeWorkingDirectory(workDir)
    }

    fun isDirectory(path: String): Boolean = FtpManager.checkWorkingDirectory(client, path)

    /** Creates every prefix of the path, e.g. "/a/b" makes "/a" then "/a/b". */
    fun makeDirs(path: String): Boolean = attempt("makeDirs") {
        var prefix = if (path.startsWith("/")) "" else "."
        path.split('/').filter { it.isNotEmpty() }.forEach {
            prefix += "/$it"
            client.makeDirectory(prefix)
        }
        isDirectory(path)
    }

    fun changeDirectory(path: String): Boolean = attempt("changeDirectory") { client.changeWorkingDirectory(path) }

    fun deleteFile(name: String): Boolean = attempt("deleteFile") { client.deleteFile(name) }

    /** Stores the file under remoteName, or under its own name when remoteName is null. */
    fun uploadFile(file: File, remoteName: String?): Boolean = attempt("uploadFile") {
        FileInputStream(file).use { client.storeFile(remoteName ?: file.name, it) }
    }

    fun disconnect() {
        try {
            if (client.isConnected) {
                client.logout()
                client.disconnect()
            }
        } catch (e: Exception) {
            SyLog.warn("ftp disconnect: $e")
        }
    }

    private inline fun attempt(what: String, block: () -> Boolean): Boolean = try {
        block()
    } catch (e: Exception) {
        SyLog.warn("ftp $what fail: $e")
        false
    }
}
