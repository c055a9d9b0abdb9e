package best.itea.vpn.core.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.Log
import best.itea.vpn.core.model.ServerNode
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * White-List (БС) TCP probe manager.
 *
 *   1. TCP reachability probe     — connects to each selected node, with the
 *      socket bound to the active network when one is available.
 *   2. Network Metadata probe     — collects carrier info and the SIM card's
 *      MCC-MNC combination.
 *
 * Probes run one after another on Dispatchers.IO; results are posted to the
 * backend as a single JSONObject payload via a fallback chain of endpoints.
 */
object BsProbeManager {

    private const val TAG = "BsProbeManager"

    // Central aggregation endpoints — try in priority order.
    private val REPORT_ENDPOINTS = listOf(
        "https://reports.example/bs-report",
        "https://sub.reports.example/bs-report",
        "https://backup.example/bs-report",
        "https://sub.backup.example/bs-report",
    )

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Capture active network carrier/mobile info.
     */
    fun getNetworkInfo(context: Context): NetworkInfo {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val net = cm?.activeNetwork
            val caps = cm?.getNetworkCapabilities(net)

            val isWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            val isCellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true

            // Wi-Fi is checked first, so a network with both transports reports as wifi with an
            // empty mccMnc.
            if (isWifi) {
                NetworkInfo(networkType = "wifi", operatorName = "Wi-Fi", mccMnc = "")
            } else if (isCellular) {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                // The operator name prefers the network operator and falls back to the SIM.
                // MCC-MNC prefers the SIM and falls back to the network. The default text applies
                // only when tm is null; a blank fallback stays blank.
                NetworkInfo(
                    networkType = "cellular",
                    operatorName = tm?.networkOperatorName?.let { if (it.isNotBlank()) it else tm.simOperatorName } ?: "Мобильная сеть",
                    mccMnc = tm?.simOperator?.let { if (it.isNotBlank()) it else tm.networkOperator } ?: "",
                )
            } else {
                NetworkInfo(networkType = "unknown", operatorName = "Неизвестная сеть", mccMnc = "")
            }
        } catch (e: Exception) {
            // Any failure while reading system services yields an "unknown" result instead of
            // propagating.
            Log.w(TAG, "Failed to get network info: ${e.message}")
            NetworkInfo(networkType = "unknown", operatorName = "Неизвестно", mccMnc = "")
        }
    }

    /**
     * Execute a probe sweep against the BS nodes.
     *
     * @param context     android context (needed for network metadata)
     * @param nodes       list of all server nodes; isBs nodes are probed, else nodes named БС/BS, else the first 4
     * @param onProgress  optional callback (completed, total, currentResult)
     * @return            DiagnosticReport with all results + network metadata
     */
    suspend fun runProbe(
        context: Context,
        nodes: List<ServerNode>,
        onProgress: ((completed: Int, total: Int, result: ProbeResult) -> Unit)? = null,
    ): DiagnosticReport = withContext(Dispatchers.IO) {
        val netInfo = getNetworkInfo(context)
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val physicalNet = cm?.activeNetwork

        // Nodes are chosen in three tiers: those flagged isBs, then names containing "БС" or "BS"
        // ignoring case, then the first four. An empty node list yields no probes and a report
        // with only network metadata.
        val bsNodes = nodes.filter { it.isBs() }.ifEmpty {
            // No node flagged isBs: pick nodes by name, or the first few nodes
            nodes.filter { it.name.contains("БС", true) || it.name.contains("BS", true) }
                .ifEmpty { nodes.take(4) }
        }

        val results = mutableListOf<ProbeResult>()
        val total = bsNodes.size
        var completed = 0

        for (node in bsNodes) {
            // The count is incremented before probing, so the callback gets a 1-based count that
            // equals total on the last node.
            completed++
            val result = probeSingleNode(node, physicalNet)
            results.add(result)
            // The callback is invoked on a Dispatchers.IO thread, not the caller's.
            onProgress?.invoke(completed, total, result)
        }

        // Submission runs inside withContext, so runProbe returns only after an endpoint accepts
        // or all have been tried. Each endpoint can add up to about 8 s from its 4000 ms connect
        // and read timeouts.
        val report = DiagnosticReport(networkInfo = netInfo, results = results)
        // Submit the report before returning
        sendReport(report)
        report
    }

    // ── Probe strategies ──────────────────────────────────────────────────────

    private fun probeSingleNode(
        node: ServerNode,
        physicalNetwork: Network?,
    ): ProbeResult {
        var socket: Socket? = null
        val startTime = SystemClock.elapsedRealtime()

        return try {
            socket = Socket()
            try {
                // The active network was captured once before the loop. A null network or a failed
                // bind leaves the socket on default routing, so the probe still runs.
                physicalNetwork?.bindSocket(socket)
            } catch (_: Exception) {
                // If binding fails, fall back to default routing
            }

            socket.tcpNoDelay = true
            // soTimeout bounds reads only. The connect is bounded by its own timeout argument
            // below.
            socket.soTimeout = CONNECT_TIMEOUT_MS
            socket.connect(InetSocketAddress(node.host, node.port), CONNECT_TIMEOUT_MS)

            // Success latency is floored at 1 ms so it never reads as 0. Failures report the raw
            // elapsed time, which can be 0.
            val latency = (SystemClock.elapsedRealtime() - startTime).coerceAtLeast(1L)
            ProbeResult(
                nodeId = node.id,
                nodeName = node.name,
                host = node.host,
                port = node.port,
                isSuccess = true,
                latencyMs = latency,
            )
        } catch (e: Exception) {
            val elapsed = SystemClock.elapsedRealtime() - startTime
            // Timeouts are matched by type. Other errors are classified by message text, falling
            // back to the exception's simple class name.
            val errorMsg = when {
                e is SocketTimeoutException -> "timeout"
                e.message?.contains("refused", true) == true -> "refused"
                e.message?.contains("unreachable", true) == true -> "unreachable"
                else -> e.javaClass.simpleName
            }
            ProbeResult(
                nodeId = node.id,
                nodeName = node.name,
                host = node.host,
                port = node.port,
                isSuccess = false,
                latencyMs = elapsed,
                error = errorMsg,
            )
        } finally {
            // The socket is closed on every path. Close errors are swallowed so they cannot
            // replace the probe result.
            socket?.let { s -> try { s.close() } catch (_: Exception) {} }
        }
    }

    // ── Report submission ─────────────────────────────────────────────────────

    private fun sendReport(report: DiagnosticReport) {
        // We build the JSON body and try each endpoint in order.
        // The call blocks the caller thread — acceptable since this runs on IO dispatcher only.
        try {
            val body = JSONObject().apply {
                put("app_version", "1.4.23")
                put("network_type", report.networkInfo.networkType)
                put("operator_name", report.networkInfo.operatorName)
                put("mcc_mnc", report.networkInfo.mccMnc)
                put("timestamp", report.timestamp)
                val probesArr = JSONArray()
                for (r in report.results) {
                    probesArr.put(JSONObject().apply {
                        put("node_id", r.nodeId)
                        put("node_name", r.nodeName)
                        put("host", r.host)
                        put("port", r.port)
                        put("success", r.isSuccess)
                        put("latency_ms", r.latencyMs)
                        if (r.error != null) put("error", r.error)
                    })
                }
                put("probes", probesArr)
            }.toString()

            // The loop stops at the first endpoint that returns 2xx. If every endpoint fails, the
            // report is dropped without retry.
            for (endpoint in REPORT_ENDPOINTS) {
                if (trySendReport(endpoint, body)) break
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to submit BS report: ${e.message}")
        }
    }

    private fun trySendReport(endpoint: String, jsonBody: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(endpoint)
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 4000
                readTimeout = 4000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "TeaVPN-Android/1.4.23")
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(jsonBody) }
            // Any non-2xx status counts as failure, the same as an exception, and moves on to the
            // next endpoint.
            conn.responseCode in 200..299
        } catch (_: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }

    // ── DTOs ──────────────────────────────────────────────────────────────────

    data class NetworkInfo(
        val networkType: String,
        val operatorName: String,
        val mccMnc: String,
    )

    data class ProbeResult(
        val nodeId: String,
        val nodeName: String,
        val host: String,
        val port: Int,
        val isSuccess: Boolean,
        val latencyMs: Long,
        val error: String? = null,
    )

    /**
     * The timestamp is in Unix seconds and is taken when the report is built, after all probes
     * finish.
     */
    data class DiagnosticReport(
        val networkInfo: NetworkInfo,
        val results: List<ProbeResult>,
        val timestamp: Long = System.currentTimeMillis() / 1000,
    )

    // ── Constants ─────────────────────────────────────────────────────────────
    private const val CONNECT_TIMEOUT_MS = 3000
}
