/*
 * Installs a process-wide handler that writes a crash report to app-private storage. It then
 * passes the exception on to the handler that was installed before it.
 */
package com.ralriren.app

import android.app.Application
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 全局 Application：安装未捕获异常处理器。
 *
 * 捕获所有未被处理的异常并写到 app 私有目录下的 `crash/last_crash.txt`，
 * 落盘后再交回原先的默认处理器，不吞异常。
 */
class RalrirenApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        installCrashHandler()
    }

    private fun installCrashHandler() {
        // The previous handler is captured before being replaced so it can be chained, and if it
        // is null nothing further runs after logging.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // 落盘失败不能挡住主流程
            runCatching { writeCrashLog(thread, throwable) }
            prev?.uncaughtException(thread, throwable)
        }
    }

    private fun writeCrashLog(thread: Thread, throwable: Throwable) {
        val dir = File(filesDir, "crash")
        dir.mkdirs()
        // The fixed name and PrintWriter's truncating open mean each crash overwrites the previous
        // report.
        val file = File(dir, "last_crash.txt")
        PrintWriter(file).use { out ->
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            out.println("time: ${fmt.format(Date())}")
            out.println("thread: ${thread.name}")
            out.println("app: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            out.println("device: ${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            out.println()
            throwable.printStackTrace(out)
        }
    }
}
