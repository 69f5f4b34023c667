// Stand-in for Getui's push SDK: keeps the aliases bound for this device and logs each call.
package com.igexin.sdk

import android.content.Context
import android.util.Log

object PushManager {
    private val aliases = mutableSetOf<String>()

    fun getInstance() = this

    fun bindAlias(context: Context, alias: String) = aliases.add(alias).also { Log.i("PushManager", "bindAlias $alias: $it") }

    fun unBindAlias(context: Context, alias: String, isSelf: Boolean) =
        aliases.remove(alias).also { Log.i("PushManager", "unBindAlias $alias: $it") }
}
