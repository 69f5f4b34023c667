/*
 * Drives MainActivity through Robolectric by sending calls on the "com.pppaper.flutter" channel as
 * the Dart side would. It then checks the replies, the copied files and the log lines of the push
 * and analytics stubs. send dispatches a call and returns its Reply at once, and await idles the
 * main looper for handlers that answer later. Media imitates MediaStore's provider with an
 * in-memory table, and each new Media takes over the "media" authority.
 */
package com.zenrafen.flutter_pppaper

import android.content.*
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.Looper
import io.flutter.plugin.common.*
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

class Reply(var value: Any? = "no reply") : MethodChannel.Result {
    // Stores the reply; the initial "no reply" is the marker that await waits to see changed.
    override fun success(result: Any?) = run { value = result }
    // Turned into a success with the text "notImplemented", so tests compare it like any other
    // reply.
    override fun notImplemented() = success("notImplemented")
}

fun MainActivity.send(method: String, arguments: Any? = null) = Reply().also {
    // The messenger calls the handler on this thread, so a handler that answers at once has filled
    // the Reply before it is returned.
    flutterEngine!!.dartExecutor.binaryMessenger.send("com.pppaper.flutter", MethodCall(method, arguments), it)
}

/** Idles the main looper until the reply comes, two seconds at the most. */
fun Reply.await() = apply {
    // Each round runs pending main-looper tasks, then sleeps 10 ms; once value leaves the marker,
    // the remaining rounds skip both.
    for (i in 1..200) if (value == "no reply") shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** MediaStore's files; a query runs [onQuery] first. */
    class Media(val onQuery: () -> Unit = {}) : ContentProvider() {
        // Columns carry no types, so the integers the tests insert come back through getString as
        // "5" and "7".
        val db = SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE files (_data, _display_name, _size, date_modified)") }
        // Registered for the "media" authority that MediaStore's URIs use, so MediaStore queries
        // reach this table.
        init { ShadowContentResolver.registerProviderInternal("media", this) }
        override fun onCreate() = true
        // The URI is ignored: every query reads the files table, with the caller's where clause
        // and args applied by SQLite.
        override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
            onQuery().let { db.query("files", columns, where, args, null, null, order) }
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun getType(uri: Uri) = null
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
    }

    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Writes five bytes, the expected "fileSize" of "5", after creating any missing folders.
     */
    private fun file(name: String) = File(Environment.getExternalStorageDirectory(), name).apply { parentFile!!.mkdirs(); writeText("paper") }

    private fun shared(name: String) = Intent(Intent.ACTION_VIEW, Uri.fromFile(file(name)))

    @Test
    fun receivesADocumentFromOutsideOrANewIntentOnce() {
        // Without the INTENT_CHECK_FROM extra, a file shared at launch gives an empty list.
        assertEquals(listOf<Any>(), start(shared("b.pdf")).get().send("openFileFromApp").value)
        val controller = start(shared("my paper(1).doc").putExtra("INTENT_CHECK_FROM", "ouside"))
        val activity = controller.get()
        assertEquals("com.zenrafen.flutter_pppaper", activity.packageName)
        // The copy is expected in cacheDir, with the space dropped from its name.
        val copy = File(activity.cacheDir, "mypaper(1).doc")
        assertEquals(listOf(mapOf("filePath" to copy.path, "fileName" to copy.name)), activity.send("openFileFromApp").value)
        assertEquals("paper", copy.readText())
        // Once the copy is made, no descriptor of this process may still point at the shared file
        // or its copy.
        assertEquals(listOf<String>(), File("/proc/self/fd").listFiles()!!.map { it.canonicalPath }.filter { "paper(1)" in it })
        // A second call gives nothing: a shared file is handed over only once.
        assertEquals(listOf<Any>(), activity.send("openFileFromApp").value)
        // A new intent counts even without the extra, giving exactly one entry.
        controller.newIntent(shared("c.pdf"))
        assertEquals(1, (activity.send("openFileFromApp").value as List<*>).size)
    }

    @Test
    fun listsMediaStoreThenStorageOrNothingOnAnError() {
        Media().db.execSQL("INSERT INTO files VALUES ('/m/a.doc', 'a.doc', 5, 7), ('/m/c.png', 'c.png', 5, 7)")
        val pdf = file("sub/d.pdf")
        // Not a document type, so the storage scan skips it, as the MediaStore row for c.png is
        // skipped.
        file("f.jpg")
        val activity = start().get()
        // MediaStore results come before storage results, and both dates are in seconds.
        assertEquals(listOf(
            mapOf("fileName" to "a.doc", "filePath" to "/m/a.doc", "fileSize" to "5", "fileDate" to "7"),
            mapOf("fileName" to "d.pdf", "filePath" to pdf.path, "fileSize" to "5", "fileDate" to "${pdf.lastModified() / 1000}")
        ), activity.send("openFileSelect").await().value)
        // Its query throws, and the whole listing then answers an empty list rather than just the
        // storage files.
        Media { error("no media") }
        assertEquals(listOf<Any>(), activity.send("openFileSelect").await().value)
    }

    @Test
    fun handsAliasesAndEventsOnAndNothingElse() {
        start().get().apply {
            send("bindAlias", "user-1")
            send("unBindAlias", "user-1")
            send("umeng", mapOf("key" to "open", "value" to mapOf("from" to "home")))
            // Any other method name is answered with notImplemented.
            assertEquals("notImplemented", send("share").value)
        }
        // Only the two alias calls reach the push log, in call order; the umeng map arrives as an
        // event id plus its value map.
        assertEquals(listOf("bindAlias user-1", "unBindAlias user-1"), ShadowLog.getLogsForTag("PushManager").map { it.msg })
        assertEquals(listOf("onEvent open {from=home}"), ShadowLog.getLogsForTag("MobclickAgent").map { it.msg })
    }

    @Test
    fun neverAnswersAListingAfterClosing() {
        val closed = CountDownLatch(1)
        Media { closed.await() }
        val controller = start()
        // send must return while the query is still blocked, so the listing runs off this thread;
        // otherwise the latch could never be released.
        val reply = controller.get().send("openFileSelect")
        shadowOf(Looper.getMainLooper()).idle()
        // Destroying before the query ends must suppress the answer, so await runs its full time
        // and the marker stays.
        controller.destroy()
        closed.countDown()
        assertEquals("no reply", reply.await().value)
    }
}

// The start: Robolectric starts MainActivity as Android does, and this plays the Dart side: it calls
// each method on "com.pppaper.flutter" and prints the replies. An example, not a test.
@RunWith(RobolectricTestRunner::class)
class FlutterSide {
    @Test
    fun run() {
        // -Dstorage points external storage at a real folder to list.
        System.getProperty("storage")?.let { ShadowEnvironment.setExternalStorageDirectory(File(it).toPath()) }
        // -Dshare opens the app with that file as a share from outside; otherwise it starts as if
        // from the launcher.
        val intent = System.getProperty("share")?.let {
            Intent(Intent.ACTION_VIEW, Uri.fromFile(File(it))).putExtra("INTENT_CHECK_FROM", "ouside")
        } ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val event = mapOf("key" to "open", "value" to mapOf("from" to "example"))
        for ((method, arguments) in listOf("openFileFromApp" to null, "openFileSelect" to null,
            "bindAlias" to "user-1", "unBindAlias" to "user-1", "umeng" to event, "share" to null)) {
            // await lets the asynchronous listing finish before its reply is printed.
            println("$method: ${activity.send(method, arguments).await().value}")
        }
    }
}
