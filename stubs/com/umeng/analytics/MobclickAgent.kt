// Stand-in for Umeng's analytics SDK: logs each event.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    /**
     * Only logs; Umeng's SDK records the event.
     */
    fun onEvent(context: Context, eventId: String?, map: Map<String, String>?) {
        Log.i("MobclickAgent", "onEvent $eventId $map")
    }
}
