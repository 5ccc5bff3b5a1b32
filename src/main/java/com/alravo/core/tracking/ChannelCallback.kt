/*
 * Handles the asynchronous result of the tracker client's channel request. A failed call that was
 * not cancelled is logged, triggers an announce retry, is emitted as an EngineException, and marks
 * the server disconnected. A 200 response is parsed as a JSON object and passed to
 * handleChannelMsg, while a 5xx response triggers another retry. Other codes are ignored.
 */
package com.alravo.core.tracking

import com.google.gson.JsonObject
import com.alravo.core.dash.ExceptionFormatter
import com.alravo.core.dash.ExceptionPrinter
import com.alravo.core.logger.Logger
import com.alravo.core.utils.EngineException
import com.alravo.core.utils.ExceptionEmitterHolder
import com.alravo.core.utils.GsonHelper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ChannelCallback(private val cli: TrackerClient) : Callback {

    companion object {
        /**
         * Reads statsListener again when the posted block runs, because it may have become null
         * after onFailure checked it.
         */
        fun notifyServerDisconnected(cli: TrackerClient) {
            val statsListener = cli.statsListener
            statsListener?.onServerConnected(false)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        // Cancelled calls return early, with no retry, no emitted error and no change to the
        // connection state.
        if (call.isCanceled()) {
            return
        }
        Logger.error("doChannelReq fail ${e.message}")
        cli.retryAnnounceRequest()
        ExceptionEmitterHolder.getInstance().emit(EngineException(e))
        // Only the change from connected to disconnected posts a notice, so a run of failures
        // notifies the listener once.
        if (cli.serverConnected) {
            cli.serverConnected = false
            if (cli.statsListener != null) {
                TrackerClient.mainHandler.post {
                    notifyServerDisconnected(cli)
                }
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // Once the client is closed, the response is closed without being handled, so no retry or
        // message dispatch happens.
        if (cli.closed) return response.close()

        val code = response.code
        when {
            code == 200 -> {
                try {
                    val body = response.body!!.string()
                    // A body that parses to null is skipped. Any exception from reading, parsing
                    // or handleChannelMsg is logged here and not rethrown.
                    GsonHelper.fromJson(body, JsonObject::class.java)?.let {
                        Logger.info("channel response body: ")
                        Logger.printer.json(body)
                        cli.handleChannelMsg(it)
                    }
                } catch (e: Exception) {
                    Logger.error(ExceptionFormatter.format(ExceptionPrinter.prepareWriter(e, "<this>"), e))
                }
            }

            code in 500..599 -> {
                Logger.error("server response code is $code")
                cli.retryAnnounceRequest()
            }

            else -> {}
        }
        response.close()
    }
}
