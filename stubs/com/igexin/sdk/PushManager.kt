// Stand-in for Getui's push SDK: logs each alias bound or unbound for this device.
package com.igexin.sdk

import android.content.Context
import android.util.Log

object PushManager {
    fun getInstance() = this

    /**
     * Only logs; Getui's SDK binds the alias for push delivery.
     */
    fun bindAlias(context: Context, alias: String) = Log.i("PushManager", "bindAlias $alias")

    fun unBindAlias(context: Context, alias: String, isSelf: Boolean) = Log.i("PushManager", "unBindAlias $alias")
}
