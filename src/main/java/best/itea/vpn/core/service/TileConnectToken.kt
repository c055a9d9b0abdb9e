package best.itea.vpn.core.service

/**
 * 磁贴「连接」意图的进程内单次令牌。发射方用 [issue] 取令牌放进 [EXTRA_TOKEN]，
 * 接收方用 [consume] 校验。
 */
object TileConnectToken {
    /**
     * Intent extra 的 key。
     */
    const val EXTRA_TOKEN = "best.itea.vpn.extra.TILE_CONNECT_TOKEN"

    /**
     * 使用 [OneTimeToken] 的默认 TTL。
     */
    private val token: OneTimeToken = OneTimeToken()

    /** 生成新令牌，覆盖之前的令牌。 */
    fun issue(): String = token.issue()

    /**
     * 校验并单次消费令牌，语义见 [OneTimeToken.consume]。
     */
    fun consume(candidate: String?): Boolean = token.consume(candidate)
}
