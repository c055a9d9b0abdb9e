/*
 * One server-list row, with its optional ping and selection flag.
 */
package best.itea.vpn.ui.screen

data class ServerListItem(
    val id: String,
    val flag: String,
    val title: String,
    val pingMs: Int?,
    val selected: Boolean,
)
