package best.itea.vpn.core.service

import best.itea.vpn.core.model.VpnState

/**
 * Переводит состояние сервиса в отображаемое состояние плитки. Содержит только чистую логику,
 * отрисовка идёт в [best.itea.vpn.core.service.VpnTileService].
 */
internal object VpnTileState {
    const val LABEL = "TeaVPN"

    const val SUBTITLE_OFF = "Выключен"

    const val SUBTITLE_CONNECTING = "Подключение…"

    /** Максимальная длина имени узла в подзаголовке плитки. */
    private const val MAX_SHORT_NAME = 22

    private const val SMART_PREFIX = "Умное соединение • "
    private const val SUBTITLE_BS = "БС"
    private const val SUBTITLE_CONNECTED_FALLBACK = "Защищено"

    /** Плитка считается включённой при подключении, переподключении и установленном соединении. */
    fun isOn(state: VpnState): Boolean =
        state == VpnState.CONNECTED ||
            state == VpnState.CONNECTING ||
            state == VpnState.RECONNECTING

    /**
     * При соединении показывает короткое имя узла, а без него — «БС» или «Защищено».
     * При подключении и переподключении — «Подключение…», иначе «Выключен».
     */
    fun tileStateFor(vpnState: VpnState, nodeLabel: String?, bsActive: Boolean): TileUiState = when {
        vpnState == VpnState.CONNECTED -> {
            val short = shortNodeName(nodeLabel)
            val subtitle = when {
                // A node name wins over "БС", and "БС" wins over the fallback text.
                short.isNotBlank() -> short
                bsActive -> SUBTITLE_BS
                else -> SUBTITLE_CONNECTED_FALLBACK
            }
            TileUiState(active = true, subtitle = subtitle)
        }
        vpnState == VpnState.CONNECTING || vpnState == VpnState.RECONNECTING ->
            TileUiState(active = true, subtitle = SUBTITLE_CONNECTING)
        // Any other state throws, so a new VpnState must be mapped here.
        vpnState == VpnState.DISCONNECTED || vpnState == VpnState.ERROR ->
            TileUiState(active = false, subtitle = SUBTITLE_OFF)
        else -> error("unhandled vpnState: $vpnState")
    }

    /**
     * Убирает префикс «Умное соединение» и обрезает ярлык узла до [MAX_SHORT_NAME] символов.
     */
    fun shortNodeName(raw: String?): String {
        // The prefix is removed wherever it occurs, then whitespace is trimmed. A null or empty
        // label gives an empty string.
        val cleaned = raw.orEmpty()
            .replace(SMART_PREFIX, "")
            .trim()
        // A 30-character name keeps its first 22 characters, is trimmed again, and gets "…", so it
        // is at most 23 characters.
        return if (cleaned.length > MAX_SHORT_NAME) {
            cleaned.take(MAX_SHORT_NAME).trim() + "…"
        } else {
            cleaned
        }
    }
}
