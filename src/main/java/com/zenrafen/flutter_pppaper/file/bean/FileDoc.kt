/*
 * Carries one found document's name, path, size and time, all as plain strings.
 */
package com.zenrafen.flutter_pppaper.file.bean

data class FileDoc(val title: String, val path: String, val size: String, val createTime: String)
