package best.itea.vpn.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import best.itea.vpn.core.model.NetworkType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Отслеживает изменения сетевого окружения телефона: переключения Wi-Fi <-> Cellular,
 * появление/потеря сети.
 */
class NetworkWatcher(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * detectInitialNetwork reads connectivityManager, so that property must stay declared above
     * this one.
     */
    private val _currentNetworkType = MutableStateFlow(detectInitialNetwork())
    val currentNetworkType: StateFlow<NetworkType> = _currentNetworkType.asStateFlow()

    private var onNetworkChangeListener: (() -> Unit)? = null

    /**
     * Starts at 0, so the first change always notifies.
     */
    private var lastTriggerTimeMs = 0L

    private val handler = Handler(Looper.getMainLooper())
    private val deferredNotify = Runnable {
        lastTriggerTimeMs = System.currentTimeMillis()
        onNetworkChangeListener?.invoke()
    }
    
    private fun notifyNetworkChangeDebounced() {
        // Events within 4000 ms of the last delivered one are delayed to the end of that window,
        // and those that meet there are delivered once: with triggers at 10000, 12000 and
        // 13000 ms, the listener hears at 10000 and 14000.
        val now = System.currentTimeMillis()
        // Debounce на 4 секунды.
        if (now - lastTriggerTimeMs < 4000) {
            handler.removeCallbacks(deferredNotify)
            handler.postDelayed(deferredNotify, 4000 - (now - lastTriggerTimeMs))
            return
        }
        lastTriggerTimeMs = now
        onNetworkChangeListener?.invoke()
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            // Only non-VPN networks update the type, so the tunnel never replaces the underlying
            // transport.
            if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true) {
                val type = determineNetworkType(capabilities)
                if (keepsWifi(type)) return
                _currentNetworkType.value = type
                notifyNetworkChangeDebounced()
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return
            
            val newType = determineNetworkType(capabilities)
            // Read before the write below so the comparison sees the previous type.
            val oldType = _currentNetworkType.value
            if (keepsWifi(newType)) return
            
            _currentNetworkType.value = newType
            // Уведомляем при смене типа или если сеть сотовая.
            if (oldType != newType || newType == NetworkType.CELLULAR) {
                notifyNetworkChangeDebounced()
            }
        }

        override fun onLost(network: Network) {
            // Does not notify the listener; it rescans for a remaining network and falls back to
            // OFFLINE.
            _currentNetworkType.value = detectInitialNetwork()
        }
    }

    /**
     * Начать следить за сетью.
     */
    fun startListening(onNetworkChanged: (() -> Unit)? = null) {
        // Replaces any earlier listener; with null the type is still tracked but nobody is
        // notified.
        onNetworkChangeListener = onNetworkChanged

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        try {
            // A failed or repeated registration is swallowed, so the type may stay at its initial
            // value.
            connectivityManager.registerNetworkCallback(request, networkCallback)
        } catch (e: Exception) {
            // Игнорируем ошибки регистрации
        }
    }

    /**
     * Остановить слежку.
     */
    fun stopListening() {
        handler.removeCallbacks(deferredNotify)
        try {
            // Unregistering a callback that was never registered throws; ignoring it lets
            // stopListening run without startListening.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            // Игнорируем
        }
    }

    /**
     * Определить начальный тип сети.
     */
    private fun detectInitialNetwork(): NetworkType {
        return try {
            // Сначала ищем сеть с INTERNET вне VPN, иначе берём активную
            val activeNetwork = connectivityManager.allNetworks
                .mapNotNull { network ->
                    val caps = connectivityManager.getNetworkCapabilities(network)
                    // The first non-VPN network with INTERNET wins; activeNetwork is only the
                    // fallback and may be the VPN itself.
                    if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    ) {
                        network
                    } else {
                        null
                    }
                }
                .firstOrNull()
                ?: connectivityManager.activeNetwork
                ?: return NetworkType.OFFLINE

            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                ?: return NetworkType.OFFLINE

            determineNetworkType(capabilities)
        } catch (e: Exception) {
            NetworkType.OFFLINE
        }
    }

    /**
     * Wi-Fi stays the type while it is up: a cellular network kept up beside it reports too, and
     * does not replace it. Wi-Fi's loss goes through onLost.
     */
    private fun keepsWifi(newType: NetworkType): Boolean =
        _currentNetworkType.value == NetworkType.WIFI && newType == NetworkType.CELLULAR

    /**
     * Определить тип сети из NetworkCapabilities.
     */
    private fun determineNetworkType(capabilities: NetworkCapabilities): NetworkType = when {
        // Order matters: a network with both Wi-Fi and cellular transports counts as WIFI, and any
        // other transport maps to OFFLINE.
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
        else -> NetworkType.OFFLINE
    }
}
