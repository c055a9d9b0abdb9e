package best.itea.vpn.core.service

/**
 * 磁贴显示状态：是否激活 + 副标题。
 */
data class TileUiState(
    val active: Boolean,
    val subtitle: String,
)
