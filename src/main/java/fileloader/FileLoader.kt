/*
 * Finds documents in two independent ways, each giving FileDoc values: queryByType asks
 * MediaStore's external files for paths ending in a dot plus the given extension, while scanFiles
 * walks a folder under external storage, subfolders included, and keeps files whose lowercased
 * extension is in getTypes.
 */
package fileloader

import android.content.ContentResolver
import android.os.Environment
import android.provider.MediaStore
import com.zenrafen.flutter_pppaper.file.bean.FileDoc
import java.io.File

/** 文档: size 为字节数, createTime 为修改时间 (秒) **/
class FileLoader {
    fun queryByType(type: String, contentResolver: ContentResolver): List<FileDoc> {
        val list = mutableListOf<FileDoc>()
        contentResolver.query(
            MediaStore.Files.getContentUri("external"), arrayOf("_data", "_display_name", "_size", "date_modified"),
            "_data LIKE ?", arrayOf("%.$type"), null
        )?.use {
            // Columns are read by their index in the projection, so the title comes from
            // _display_name and the path from _data; a null cursor leaves the list empty.
            while (it.moveToNext()) list.add(FileDoc(it.getString(1), it.getString(0), it.getString(2), it.getString(3)))
        }
        return list
    }

    fun scanFiles(path: String) = File(Environment.getExternalStorageDirectory(), path).walk()
        .filter { it.isFile && it.extension.lowercase() in getTypes() }
        .map { FileDoc(it.name, it.path, it.length().toString(), (it.lastModified() / 1000).toString()) }.toList()

    companion object {
        fun getTypes() = listOf("doc", "docx", "pdf", "txt")
    }
}
