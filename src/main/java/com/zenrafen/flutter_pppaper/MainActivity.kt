/*
 * Bridges the Flutter UI to Android features over one MethodChannel, answering calls to bind or
 * unbind a push alias, list documents found on the device, copy a file shared by another app into
 * the cache directory, and log an analytics event. A shared file's Uri is stored in
 * otherAppFileUri by onCreate or onNewIntent and stays there until Flutter calls
 * "openFileFromApp", which copies it and clears the field. Slow file listing runs in coroutines of
 * the activity's own MainScope, which onDestroy cancels.
 */
package com.zenrafen.flutter_pppaper

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.zenrafen.flutter_pppaper.file.bean.FileDoc
import com.igexin.sdk.PushManager
import com.umeng.analytics.MobclickAgent
import fileloader.FileLoader
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URLDecoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FlutterActivity(), CoroutineScope by MainScope() {
    /** 其他App发送的文件  **/
    private var otherAppFileUri: Uri? = null
    private var methodChannel: MethodChannel? = null

    /** 通道名字  **/
    private val channelName = "com.pppaper.flutter"

    private val requestCodePermissionStorage = 0x2b

    /** 文件名需要过滤掉的  **/
    private val leftRule = "[^(a-zA-Z0-9\\u4e00-\\u9fa5.\\-_)]"


    /**
     * Drops every character outside ASCII letters, digits, the CJK range, '.', '-', '_' and
     * parentheses, so "my file (1).doc" becomes "myfile(1).doc".
     */
    private fun filterErrorWords(name: String) = name.replace(leftRule.toRegex(), "")


    /**
     * The decoded Uri only supplies the display name, and the fallback name is used when it has no
     * last path segment; the stream is still opened from the undecoded Uri.
     */
    private fun saveFile(originUrl: Uri): Map<String, String> {
        Log.i("TAG", "Uri: $originUrl")
        val uri = Uri.parse(URLDecoder.decode(originUrl.toString()))
        val fileName = uri?.lastPathSegment ?: "您的论文.doc"
        return contentResolver.openInputStream(originUrl).use { saveInputStream(it, fileName) }
    }

    /**
     * 获取多媒体的文件
     * @return 返回查询到的资源信息
     */
    private suspend fun getFileList(): List<Map<*, *>> = withContext(Dispatchers.IO) {
        val usedFiles = mutableListOf<Map<String, Any>>()
        val fileLoader = FileLoader()
        val fileDbList = mutableListOf<FileDoc>()
        // Asks the content resolver once per type from FileLoader.getTypes(), then appends the
        // results of scanFiles, without removing duplicates.
        FileLoader.getTypes().forEach {
            fileDbList.addAll(fileLoader.queryByType(it, contentResolver))
        }
        fileDbList.addAll(fileLoader.scanFiles(""))
        // Flattens each FileDoc into a string map with the four keys the Dart side reads.
        for (fileDb in fileDbList) {
            val map = hashMapOf<String, String>()
            map["fileName"] = fileDb.title
            map["filePath"] = fileDb.path
            map["fileSize"] = fileDb.size
            map["fileDate"] = fileDb.createTime
            usedFiles.add(map)
        }
        usedFiles
    }

    /**
     * 文件存入cache
     */
    fun saveInputStream(inputStream: InputStream?, fileName: String): Map<String, String> {
        // Copies the stream into cacheDir under the filtered name and returns its path and name,
        // or an empty map if any step throws, a null stream included.
        var outputStream: FileOutputStream? = null
        val cachePathDirectory = cacheDir.absolutePath + File.separator
        val map = hashMapOf<String, String>()
        try {
            val file = File(cachePathDirectory + filterErrorWords(fileName))
            // An older cached copy with the same name is deleted first, so the new file replaces
            // it.
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
            outputStream = FileOutputStream(file)
            val buffer = ByteArray(8192)
            var length = 0
            // Copies in 8192-byte chunks until read returns -1, writing only the bytes actually
            // read.
            while (inputStream!!.read(buffer).also {
                    length = it
                } != -1) {
                outputStream.write(buffer, 0, length)
            }
            map["filePath"] = file.path
            map["fileName"] = file.name
        } catch (e: Exception) {
            Log.e("", e.message, e)
        } finally {
            outputStream?.close()
        }
        return map
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // At launch a Uri is kept only when the intent carries this exact marker extra.
        if ("ouside" == intent.getStringExtra("INTENT_CHECK_FROM")) {
            //第三方打开文件。
            val originUrl = intent.data
            if (originUrl != null) {
                Log.i("TAG", "Uri: $originUrl")
                otherAppFileUri = originUrl
            }
        }
        methodChannel = MethodChannel(
            flutterEngine?.dartExecutor?.binaryMessenger, channelName
        )
        // Any method name not matched below gets notImplemented.
        methodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                //绑定别名
                "bindAlias" -> {
                    Log.i("TAG", "bindAlias: ${call.arguments}")
                    PushManager.getInstance().bindAlias(this, call.arguments.toString())
                    result.success(null)
                }
                //解绑别名
                "unBindAlias" -> {
                    Log.i("TAG", "unBindAlias: ${call.arguments}")
                    PushManager.getInstance().unBindAlias(this, call.arguments.toString(), true)
                    result.success(null)
                }
                "openFileSelect" -> {
                    // The query runs on Dispatchers.IO, then result.success is
                    // called back on the main scope.
                    launch {
                        val resultList = mutableListOf<Map<*, *>>()
                        try {
                            resultList.addAll(getFileList())
                        } catch (e: Exception) {
                            // Cancellation is rethrown so that, after onDestroy, the coroutine
                            // stops without replying instead of being logged as an error.
                            if (e is CancellationException) throw e
                            Log.e("MainActivity", e.message, e)
                        }
                        // Replies even after a failure, with an empty list.
                        result.success(resultList)
                    }
                }

                "openFileFromApp" -> {
                    //其他应用发送文件。
                    val fileOriUrl = otherAppFileUri
                    val resultList = mutableListOf<Map<String, String>>()
                    if (fileOriUrl != null) {
                        // The reply holds zero or one file map.
                        resultList.add(saveFile(fileOriUrl))
                    }
                    result.success(resultList)
                    // Cleared after replying so the same shared file is not copied again on a
                    // later call.
                    otherAppFileUri = null
                }
                "umeng" -> {
                    // Forwards the "key" and "value" arguments from the call as the event id and
                    // its attributes.
                    MobclickAgent.onEvent(
                        this,
                        call.argument<String>("key"),
                        call.argument<Map<String, String>>("value")
                    )
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val originUrl = intent.data
        if (originUrl != null) {
            Log.i("TAG", "Uri: $originUrl")
            // Unlike onCreate, any intent data is kept here, without checking the extra, replacing
            // a Uri not yet taken.
            otherAppFileUri = originUrl
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the MainScope, stopping any file query still running.
        cancel()
    }
}
