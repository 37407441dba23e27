/*
 * Fetches the OAID in the background and shares the result with every waiting caller. queryOAID
 * queues callbacks under a lock and starts one worker thread at a time. The worker posts the
 * result to the main thread, where it is cached, handed to every queued callback, and the querying
 * flag is reset.
 */
package com.taptap.sdk.kit.internal.identifier.content

import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

internal object TapOAIDUtil {
    private const val TAG = "TapOAIDUtil"

    // 存储已查询到的 OAID
    private var oaid: String? = null

    // 异步等待队列
    private val waitingList = mutableListOf<(String?) -> Unit>()

    // 标记是否正在查询中
    private val isQuerying = AtomicBoolean(false)

    fun getOAID(): String {
        // Blocks the calling thread and bypasses both the cache and the queue.
        return OaidHelper.getOAID(TapTapKit.context)
    }

    /**
     * 可以在任意线程调用
     */
    fun queryOAID(callback: (String?) -> Unit) {
        synchronized(this) {
            // 1. 如果已有结果，直接在当前线程回调
            if (oaid != null) {
                callback(oaid)
                return
            }

            // 2. 还没有结果，加入回调队列
            waitingList.add(callback)

            // 3. 如果已经没有在查询（CAS 将 false 变为 true），开启新线程执行耗时操作
            // 如果 isQuerying 本身就是 true，说明已有线程在跑，不需要重复开启新线程
            if (!isQuerying.compareAndSet(false, true)) {
                return
            }
        }

        // Runs outside the lock so the slow lookup does not stall other callers, which keep
        // queueing in the meantime.
        thread {
            // 执行耗时的 OAID 获取
            val result = OaidHelper.getOAID(TapTapKit.context)

            // 切换到主线程回调结果
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                // Caching, dispatch and reset share one lock, so a concurrent caller either finds
                // the cached value or is queued for a later query.
                synchronized(this@TapOAIDUtil) {
                    oaid = result
                    // 4. 遍历队列，分发结果
                    waitingList.forEach { cb ->
                        cb(result)
                    }
                    // 5. 清理资源，重置状态
                    waitingList.clear()
                    isQuerying.set(false)
                }
            }
        }
    }

    fun setOAIDCertString(oaidCert: String?) {
        OaidHelper.setCertString(oaidCert)
    }
}
