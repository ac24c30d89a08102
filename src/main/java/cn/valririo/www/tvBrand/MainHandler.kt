/*
 * Drives a TV brand screen from Handler messages and keeps its queue state in shared preferences.
 * Code 1000 merges an incoming TvOperate with the last saved operate and the saved call list, then
 * refreshes the activity's H5 view. Code 1001 uploads a signed heartbeat every fifteen minutes,
 * and code 1002 removes expired numbers from the wait, prepare and call lists every 20 seconds.
 * Each loop reschedules itself only from inside its branch, so it stops once the activity is gone
 * or finishing. The activity is held weakly, and state is stored as Gson JSON under the keys
 * tv_last_tv_operate, tv_call_list and last_tv_operate_list_from_client.
 */
package cn.valririo.www.tvBrand

import android.app.AlarmManager
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import cn.valririo.www.debug.D
import cn.valririo.www.http.ApiHelper
import cn.valririo.www.http.vo.ApiRespondData
import cn.valririo.www.showScreen.ValririoApp
import cn.valririo.www.tvBrand.log.Logger
import cn.valririo.www.util.DateUtils
import cn.valririo.www.util.GsonUtil
import cn.valririo.www.util.ListUtil
import cn.valririo.www.util.Md5
import cn.valririo.www.util.PasswordUtil
import cn.valririo.www.util.SystemUtil
import cn.valririo.www.vo.TvMarkVo
import cn.valririo.www.vo.TvOperate
import com.alibaba.fastjson.JSON
import com.android.volley.Response
import com.google.gson.reflect.TypeToken
import java.lang.ref.WeakReference

class MainHandler(tvBrandActivity: TvBrandActivity?) : Handler() {
    private var tvBrandActivity: TvBrandActivity? = null
    /**
     * Held weakly so a delayed message waiting in the queue does not keep a destroyed activity
     * alive.
     */
    protected var mainActivityWrf: WeakReference<TvBrandActivity>? = null

    init {
        mainActivityWrf = WeakReference(tvBrandActivity)
    }

    /**
     * Takes the code apart from msg so the public override can pass ERROR instead of msg.what.
     */
    private fun handleMessage(msg: Message, what: Int) {
        if (mainActivityWrf != null && mainActivityWrf!!.get() != null) {
            // Refreshed on every message so handlerExpiredTvMark can dereference tvBrandActivity
            // directly, and cleared after it so only the weak reference outlives the message.
            tvBrandActivity = mainActivityWrf!!.get()
            when (what) {
                1000 -> {
                    tvBrandActivity!!.refreshH5(handleTvOperateMerge(msg.obj as TvOperate), true, 666)
                }
                1001 -> {
                    tvHeartUpload()
                    // Rescheduled after the upload attempt, and also when credentials are missing
                    // and nothing is sent.
                    sendEmptyMessageDelayed(1001, AlarmManager.INTERVAL_FIFTEEN_MINUTES)
                }
                1002 -> {
                    handlerExpiredTvMark()
                    sendEmptyMessageDelayed(1002, 20 * 1000)
                }
                else -> {

                }
            }
            tvBrandActivity = null
        }
    }

    /**
     * For operateType 1242 the incoming operate is a call: its number joins the saved call list
     * and four fields are copied onto the last saved operate, so that operate's wait and prepare
     * lists carry over. Any other type is used as is. Then every call-list entry is put in the
     * wait list and taken out of the prepare list. For example, call [A], wait [] and prepare
     * [A,B] become wait [A] and prepare [B].
     */
    private fun handleTvOperateMerge(tvOperate: TvOperate): TvOperate {
        val tvCallList: ArrayList<TvMarkVo>? = getTvCallList()
        var transferTvOperate: TvOperate  = tvOperate
        if (transferTvOperate.operateType == 1242) {
            // When nothing is saved yet, this falls back to the incoming operate, so the field
            // copies below change nothing.
            val baseTvOperate = getLastTvOperate() ?: tvOperate
            if (tvCallList != null) {
                // contains uses TvMarkVo equality, so a number already called is not stored twice.
                if (!tvCallList.contains(transferTvOperate.callTvMarkVo)) {
                    tvCallList.add(transferTvOperate.callTvMarkVo)
                }
                saveTvCallList(tvCallList)
            }
            baseTvOperate.numberName = transferTvOperate.numberName
            baseTvOperate.operateType = transferTvOperate.operateType
            baseTvOperate.clientIp = transferTvOperate.clientIp
            baseTvOperate.callTvMarkVo = transferTvOperate.callTvMarkVo
            transferTvOperate = baseTvOperate
        }
        // Lists missing from the JSON come back null, so they are created before the loop calls
        // contains on them.
        if (transferTvOperate.waitTvMarkVoList == null) {
            transferTvOperate.waitTvMarkVoList = ArrayList()
        }
        if (transferTvOperate.prepareTvMarkVoList == null) {
            transferTvOperate.prepareTvMarkVoList = ArrayList()
        }
        if (ListUtil.listIsNotNull(tvCallList) && tvCallList != null) {
            for (data in tvCallList) {
                // 如果等待表不包含这个需要等待的列表将加进去
                if (!transferTvOperate.waitTvMarkVoList.contains(data)) {
                    transferTvOperate.waitTvMarkVoList.add(data)
                }
                // 删除备餐队列中重复的元素
                if (transferTvOperate.prepareTvMarkVoList.contains(data)) {
                    transferTvOperate.prepareTvMarkVoList.remove(data)
                }
            }
        }
        return transferTvOperate
    }

    /**
     * 清除等待、备餐及呼叫列表中超时的号码
     */
    private fun handlerExpiredTvMark() {
        D.out("TvMarkFun-> handlerExpiredTvMark")
        val txo = getLastTvOperate()
        if (txo != null) {
            val waitTvMarkVoList = txo.waitTvMarkVoList
            val prepareTvMarkVoList = txo.prepareTvMarkVoList
            if (ListUtil.listIsNotNull(waitTvMarkVoList)) {
                val iterator = waitTvMarkVoList.iterator()
                while (iterator.hasNext()) {
                    val data: TvMarkVo = iterator.next()
                    // A stay time of zero or less falls back to 120. For example, with stay time 0
                    // an entry whose age reaches 130 is removed, because 130 >= 120.
                    val time: Int = if (data.waitGetTvMarkNoStayTime > 0) data.waitGetTvMarkNoStayTime else 120
                    // A called number's age is measured from callTime. Only when callTime is empty
                    // does it use dateTime.
                    if (DateUtils.getPassTimeMinutes(if (TextUtils.isEmpty(data.callTime)) data.dateTime else data.callTime) >= time) {
                        // Removing through the iterator keeps the loop from throwing
                        // ConcurrentModificationException.
                        iterator.remove()
                        // 被清除的号码若正在叫号区，同时从叫号区清除
                        txo.callTvMarkVo?.run {
                            if (numberName != null && numberName == data.numberName) {
                                txo.callTvMarkVo = null
                            }
                        }
                        Logger.info("TvMarkFun-> call remove: ${data.numberName}")
                    }
                }
            }
            if (ListUtil.listIsNotNull(prepareTvMarkVoList)) {
                val iterator = prepareTvMarkVoList.iterator()
                while (iterator.hasNext()) {
                    val data: TvMarkVo = iterator.next()
                    val time: Int = if (data.prepareTvMarkNoStayTime > 0) data.prepareTvMarkNoStayTime else 120
                    // Prepare entries are aged from dateTime only.
                    if (DateUtils.getPassTimeMinutes(data.dateTime) >= time) {
                        iterator.remove()
                        Logger.info("TvMarkFun-> prepare remove: ${data.numberName}")
                    }
                }

            }
            // Saved and pushed to the view on every tick, even when nothing expired.
            saveLastTvOperate(txo)
            // Depends on handleMessage having set tvBrandActivity just before this call.
            tvBrandActivity!!.refreshH5(txo, false, 667)
        }

        // 保存列表里面没有超时的号码
        val tvCallList: ArrayList<TvMarkVo>? = getTvCallList()
        if (ListUtil.listIsNotNull(tvCallList)) {
            val iterator = tvCallList?.iterator()
            while (iterator?.hasNext() == true) {
                val data: TvMarkVo = iterator.next()
                // Call-list entries use the prepare stay time and dateTime, not callTime.
                val time: Int = if (data.prepareTvMarkNoStayTime > 0) data.prepareTvMarkNoStayTime else 120
                if (DateUtils.getPassTimeMinutes(data.dateTime) >= time) {
                    iterator.remove()
                    Logger.info("TvMarkFun-> tvCallList remove: ${data.numberName}")
                }
            }
        }
        // Written back even when nothing was removed.
        saveTvCallList(tvCallList)
    }

    /**
     * 获取最后一个tvOperate，作为一个数据承载基础
     */
    public fun getLastTvOperate(): TvOperate? {
        val data = ValririoApp.getInstance().readSp("tv_last_tv_operate")
        // An empty value, such as the one clearLastTvOperate writes, counts as no saved operate.
        return if (TextUtils.isEmpty(data)) {
            null
        } else {
            GsonUtil.getInstance().fromJson(data, object : TypeToken<TvOperate>() {}.type) as TvOperate?
        }
    }

    /**
     * 保存当前的tvOperate到本地，作为后期数据的承载
     */
    public fun saveLastTvOperate(txo: TvOperate?) {
        ValririoApp.getInstance().saveToSp("tv_last_tv_operate", GsonUtil.getInstance().toJson(txo, TvOperate::class.java))
    }

    /**
     * 清除本地txo数据
     */
    public fun clearLastTvOperate() {
        // An empty string is used instead of removing the key; the getters treat empty as absent.
        ValririoApp.getInstance().saveToSp("tv_last_tv_operate", "")
    }

    /**
     * 获取呼叫的列表
     */
    public fun getTvCallList(): ArrayList<TvMarkVo> {
        val data = ValririoApp.getInstance().readSp("tv_call_list")
        // Gives an empty list instead of null, so callers can add to it right away.
        return if (TextUtils.isEmpty(data)) {
            ArrayList()
        } else {
            GsonUtil.getInstance().fromJson(data, object : TypeToken<ArrayList<TvMarkVo>>() {}.type) as ArrayList<TvMarkVo>
        }
    }

    /**
     * 保存呼叫的列表
     */
    public fun saveTvCallList(txos: ArrayList<TvMarkVo>?) {
        ValririoApp.getInstance().saveToSp("tv_call_list", GsonUtil.getInstance().toJson(txos, object : TypeToken<ArrayList<TvMarkVo>>() {}.type))
    }


    /**
     * 清除本地呼叫列表数据
     */
    public fun clearTvCallList() {
        ValririoApp.getInstance().saveToSp("tv_call_list", "")
    }


    private fun getLastTvOperateListFromClient(): ArrayList<TvOperate> {
        val data: String? = ValririoApp.getInstance().readSp("last_tv_operate_list_from_client")
        return if (TextUtils.isEmpty(data)) {
            ArrayList()
        } else {
            GsonUtil.getInstance().fromJson(data, object : TypeToken<ArrayList<TvOperate>>() {}.type) as ArrayList<TvOperate>
        }
    }

    /**
     * 保存客户端传递过来的数据，只保留最近的五个
     */
    public fun saveLastTvOperateListFromClient(tvOperate: TvOperate) {
        // Newest first with at most five entries. When five are held, the last one is dropped
        // before inserting at index 0. For example, [e,d,c,b,a] plus f gives [f,e,d,c,b].
        val txos: ArrayList<TvOperate> = getLastTvOperateListFromClient()
        if (txos.size >= 5) {
            txos.removeAt(txos.size - 1)
        }
        txos.add(0, tvOperate)
        ValririoApp.getInstance().saveToSp("last_tv_operate_list_from_client", GsonUtil.getInstance().toJson(txos, object : TypeToken<ArrayList<TvMarkVo>>() {}.type))
    }

    private fun tvHeartUpload() {
        val map: MutableMap<String, Any> = HashMap()
        val account: String? = ValririoApp.getInstance().readSp("account")
        // The password is stored Base64-encoded. It is only the signing key and is never put into
        // the request map.
        val password: String? = PasswordUtil.getFromBase64(ValririoApp.getInstance().readSp("password"))
        if (account != null && password != null) {
            map["account"] = account
            val clientDeviceNO = SystemUtil.getLocalDeviceUid()
            map["clientDeviceNO"] = clientDeviceNO
            // The signature covers the fastjson string of the map, which holds only account and
            // clientDeviceNO.
            val sign = Md5.encryptToMd5String(JSON.toJSONString(map), password)
            ApiHelper.post(ApiHelper.PCC_URL+"/tv/heartUpload", map, sign)
                    .setSuccessListener(Response.Listener<ApiRespondData<*>> { response ->
                        response.run {
                            // Server-side failures are only logged. Network errors go to the empty
                            // error listener and are ignored.
                            if (!isSuccess) {
                                D.out(allErrorMessage)
                            }
                        }
                    })
                    .setErrorListener(Response.ErrorListener { _ ->
                    })
        }
    }

    companion object {
        /**
         * No branch matches this code, so messages that arrive after the activity is gone are
         * dropped.
         */
        protected const val ERROR: Int = -11111
    }

    override fun handleMessage(msg: Message) {
        // A finishing activity is treated as gone, which also ends the 1001 and 1002 loops.
        if (mainActivityWrf != null && mainActivityWrf!!.get() != null && !mainActivityWrf!!.get()!!.isFinishing) {
            handleMessage(msg, msg.what)
        } else {
            handleMessage(msg, ERROR)
        }
    }
}
