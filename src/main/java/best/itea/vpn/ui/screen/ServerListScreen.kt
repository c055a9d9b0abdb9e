/*
 * Renders a server picker driven by MainViewModel. ServerListScreen collects the profile and the
 * current selection, splits profile.nodes by NodeType into two tabs and shows the chosen tab's
 * nodes as cards. Tapping a card calls selectNode and then onBack, so choosing a server also
 * leaves the screen, while the refresh button only calls refreshPings. ServerItemCard draws one
 * node with its flag, name and colour-coded ping from parameters alone. flagEmoji maps a
 * two-letter country code to a fixed display string.
 */
package best.itea.vpn.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import best.itea.vpn.core.model.NodeType
import best.itea.vpn.core.model.ServerNode
import best.itea.vpn.ui.theme.AccentAmber
import best.itea.vpn.ui.theme.AccentConnected
import best.itea.vpn.ui.theme.AccentError
import best.itea.vpn.ui.theme.AccentTea
import best.itea.vpn.ui.theme.BgLight
import best.itea.vpn.ui.theme.BorderDark
import best.itea.vpn.ui.theme.SurfaceCard
import best.itea.vpn.ui.theme.SurfaceDark
import best.itea.vpn.ui.theme.TextMuted
import best.itea.vpn.ui.theme.TextPrimary
import best.itea.vpn.ui.viewmodel.MainViewModel

/**
 * Both node lists are rebuilt by filtering profile.nodes on every recomposition, so they always
 * match the latest collected profile. A node whose type is neither REGULAR nor BS appears in
 * neither tab.
 */
@Composable
fun ServerListScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
) {
    val profile by viewModel.profile.collectAsState()
    val selectedNode by viewModel.selectedNode.collectAsState()
    val regularNodes = profile.nodes.filter { it.type == NodeType.REGULAR }
    val bsNodes = profile.nodes.filter { it.type == NodeType.BS }
    // The tab index lives in remember, not in the view model, so it resets to 0, the regular tab,
    // whenever this screen leaves composition and comes back.
    var selectedTabIndex by remember { mutableIntStateOf(0) }

    // Only index 0 picks regularNodes. Every other value falls through to bsNodes, so the two Tab
    // handlers must keep setting just 0 and 1.
    val displayedNodes = if (selectedTabIndex == 0) regularNodes else bsNodes

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgLight)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Назад",
                        tint = TextPrimary,
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Выбор сервера",
                    color = TextPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // This only starts a refresh. The values on the cards come from node.pingMs inside the
            // collected profile, so new numbers appear only after that state changes and this
            // screen recomposes.
            IconButton(onClick = { viewModel.refreshPings() }) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Обновить пинг",
                    tint = TextPrimary,
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        // Сверху вкладки таб-строкой (Material 3)
        TabRow(
            selectedTabIndex = selectedTabIndex,
            containerColor = SurfaceDark,
            contentColor = TextPrimary,
            tabs = {
                Tab(
                    selected = selectedTabIndex == 0,
                    onClick = { selectedTabIndex = 0 },
                    text = {
                        Text(
                            text = "Обычные (${regularNodes.size})",
                            fontWeight = if (selectedTabIndex == 0) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                )
                Tab(
                    selected = selectedTabIndex == 1,
                    onClick = { selectedTabIndex = 1 },
                    text = {
                        Text(
                            text = "БС (${bsNodes.size})",
                            fontWeight = if (selectedTabIndex == 1) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                )
            }
        )
        Spacer(Modifier.height(16.dp))

        // The empty check runs per tab. With three regular nodes and no BS nodes, tab 0 shows the
        // list and tab 1 shows the "not configured" message.
        if (displayedNodes.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (selectedTabIndex == 0)
                        "Обычные серверы не найдены"
                    else "Ноды БС не настроены в подписке",
                    color = TextMuted,
                    fontSize = 14.sp,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Items are keyed by node id so Compose keeps each item's state with the right
                // node when the list changes. Two nodes with the same id in one tab would make
                // LazyColumn fail at runtime.
                items(displayedNodes, key = { it.id }) { node ->
                    val isSelected = node.id == selectedNode?.id
                    // Selection is matched by id rather than by object, so a node rebuilt with a
                    // new ping but the same id stays marked. When nothing is selected, the
                    // comparison is against null. In onSelect, selectNode runs before onBack so
                    // the choice is stored before the screen is left.
                    ServerItemCard(
                        node = node,
                        isSelected = isSelected,
                        onSelect = {
                            viewModel.selectNode(node)
                            onBack()
                        }
                    )
                }
            }
        }
    }
}

/**
 * ServerItemCard holds no state of its own. A selected card differs in three ways: the SurfaceCard
 * container, a 1.5 dp AccentTea border instead of 1 dp BorderDark, and a trailing check icon.
 */
@Composable
fun ServerItemCard(
    node: ServerNode,
    isSelected: Boolean,
    onSelect: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) SurfaceCard else SurfaceDark
        ),
        border = BorderStroke(
            width = if (isSelected) 1.5.dp else 1.dp,
            color = if (isSelected) AccentTea else BorderDark
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed 36 dp circle keeps flags of different widths aligned in a column. Its
                // text and the name beside it both come from MainScreenFormat helpers applied to
                // the node.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(SurfaceCard)
                        .border(
                            BorderStroke(1.dp, BorderDark),
                            CircleShape
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = MainScreenFormat.countryFlag(node),
                        fontSize = 18.sp,
                    )
                }
                Spacer(Modifier.width(14.dp))
                Text(
                    text = MainScreenFormat.nameWithoutFlag(node.name),
                    color = TextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val pingMs = node.pingMs
                // The ping bands are half-open. For example, 79 ms is AccentConnected, 80 ms is
                // AccentAmber, 159 ms is still amber, and 160 ms is AccentError. A null ping is
                // treated as no reply, shown muted and labelled "timeout".
                val pingColor = when {
                    pingMs == null -> TextMuted
                    pingMs < 80 -> AccentConnected
                    pingMs < 160 -> AccentAmber
                    else -> AccentError
                }
                // The label shows the raw number with no rounding or upper bound, e.g. 1234
                // becomes "1234 мс" in AccentError.
                Text(
                    text = pingMs?.let { "$it мс" } ?: "timeout",
                    color = pingColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The spacer sits inside the condition so that on unselected cards the ping text
                // ends flush at the right padding.
                if (isSelected) {
                    Spacer(Modifier.width(10.dp))
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "Выбран",
                        modifier = Modifier.size(20.dp),
                        tint = AccentTea,
                    )
                }
            }
        }
    }
}

/**
 * The code is upper-cased first, so "de" and "DE" give the same string. Only eight codes have
 * entries. Any other input, including an empty, padded or three-letter string, returns the else
 * value.
 */
fun flagEmoji(countryCode: String): String {
    val cc = countryCode.uppercase()
    return when (cc) {
        "RU" -> "\uD83C\uDDF7\uD83C\uDDFA"
        "US" -> "\uD83C\uDDFA\uD83C\uDDF8"
        "NL" -> "\uD83C\uDDF3\uD83C\uDDF1"
        "DE" -> "\uD83C\uDDE9\uD83C\uDDEA"
        "TR" -> "\uD83C\uDDF9\uD83C\uDDF7"
        "FI" -> "\uD83C\uDDEB\uD83C\uDDEE"
        "SE" -> "\uD83C\uDDF8\uD83C\uDDEA"
        "KZ" -> "\uD83C\uDDF0\uD83C\uDDFF"
        else -> "\uD83C\uDF10"
    }
}
