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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import best.itea.vpn.R
import best.itea.vpn.core.model.RoutingMode
import best.itea.vpn.core.model.VpnState
import best.itea.vpn.core.service.VpnTileState
import best.itea.vpn.ui.theme.AccentAmber
import best.itea.vpn.ui.theme.AccentConnected
import best.itea.vpn.ui.theme.AccentError
import best.itea.vpn.ui.theme.AccentTea
import best.itea.vpn.ui.theme.BgDark
import best.itea.vpn.ui.theme.BorderDark
import best.itea.vpn.ui.theme.SurfaceCard
import best.itea.vpn.ui.theme.TextMuted
import best.itea.vpn.ui.theme.TextPrimary
import best.itea.vpn.ui.theme.TextSecondary
import best.itea.vpn.ui.viewmodel.MainViewModel
import kotlinx.coroutines.launch

@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onRequestVpnPermission: () -> Unit,
    onOpenServerList: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val vpnState by viewModel.vpnState.collectAsState()
    val connectedSeconds by viewModel.connectedDuration.collectAsState()
    val networkType by viewModel.networkType.collectAsState()
    val routingMode by viewModel.routingMode.collectAsState()
    val isBsActive by viewModel.isBsActive.collectAsState()
    val failoverReason by viewModel.failoverReason.collectAsState()
    val profile by viewModel.profile.collectAsState()
    val selectedNode by viewModel.selectedNode.collectAsState()
    val activeSmartNode by viewModel.activeSmartNode.collectAsState()
    val isPinging by viewModel.isPinging.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val serviceError by viewModel.serviceError.collectAsState()
    val remoteConfig by viewModel.remoteConfig.collectAsState()
    val isVersionAllowed by viewModel.isVersionAllowed.collectAsState()
    val isUpdateAvailable by viewModel.isUpdateAvailable.collectAsState()
    val subscriptionUrl by viewModel.subscriptionUrl.collectAsState()

    val isSmart = routingMode == RoutingMode.AUTO_FAILOVER
    // Smart mode shows the node the smart connection aims at, manual mode the chosen one.
    val node = if (isSmart) activeSmartNode ?: selectedNode else selectedNode
    val state = MainUiState(
        vpnState = vpnState,
        connectedSeconds = connectedSeconds,
        networkType = networkType,
        isSmartConnect = isSmart,
        isBsActive = isBsActive,
        hasSubscription = profile.url.isNotBlank(),
        remainingDays = profile.remainingDays,
        serverFlag = node?.let { MainScreenFormat.countryFlag(it) } ?: MainUiState().serverFlag,
        serverTitle = node?.let { MainScreenFormat.serverTitle(it) }
            ?: if (profile.nodes.isEmpty()) "Нет серверов" else "Автовыбор",
        serverSubtitle = node?.let { MainScreenFormat.serverSubtitle(it, isSmart) } ?: MainScreenFormat.modeLabel(isSmart),
        pingMs = node?.pingMs,
        isPinging = isPinging,
        isRefreshing = isLoading,
        errorText = errorMessage ?: serviceError,
        announcementText = remoteConfig.announcementText.takeIf { remoteConfig.announcementEnabled && it.isNotBlank() },
        updateVersion = remoteConfig.latestVersion.takeIf { isUpdateAvailable },
        updateMessage = remoteConfig.softUpdateMessage,
        serverUnreachable = node != null && !node.isAlive(),
    )

    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val urlInput = remember { mutableStateOf("") }
    val copyingDiagnostics = remember { mutableStateOf(false) }
    // The field follows the stored key whenever it changes (read at start, stored by a load or a link).
    LaunchedEffect(subscriptionUrl) {
        urlInput.value = subscriptionUrl
    }

    Box(Modifier.fillMaxSize()) {
        MainBackground(dark = false)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PixelShieldIcon()
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.app_name), color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                IconButton(onClick = onOpenSettings) {
                    Icon(Icons.Default.Settings, contentDescription = "Настройки", tint = TextPrimary)
                }
            }

            if (!isVersionAllowed) {
                // A blocked or too old version gets only the update notice and the download link.
                Spacer(Modifier.height(24.dp))
                Text(remoteConfig.forceUpdateTitle, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(remoteConfig.forceUpdateMessage, color = TextSecondary, fontSize = 14.sp)
                TextButton(onClick = { uriHandler.openUri(remoteConfig.downloadUrl) }) {
                    Text("Скачать обновление", color = AccentTea, fontWeight = FontWeight.Bold)
                }
                return@Column
            }

            Spacer(Modifier.height(12.dp))
            val stateColor = when (state.vpnState) {
                VpnState.CONNECTED -> AccentConnected
                VpnState.ERROR -> AccentError
                VpnState.CONNECTING, VpnState.RECONNECTING -> AccentAmber
                VpnState.DISCONNECTED -> TextMuted
            }
            Text(vpnStateLabel(state.vpnState), color = stateColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (state.vpnState == VpnState.CONNECTED) {
                Text(formatDuration(state.connectedSeconds), color = TextPrimary, fontSize = 16.sp)
            }
            Text(
                "${MainScreenFormat.networkLabel(state.networkType)} • ${MainScreenFormat.modeLabel(state.isSmartConnect)}",
                color = TextSecondary,
                fontSize = 13.sp,
            )
            if (state.isBsActive) {
                Text("Маршрут БС активен", color = AccentAmber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                failoverReason?.let { Text(it, color = TextSecondary, fontSize = 12.sp) }
            }
            if (state.hasSubscription) {
                Text("Подписка: ${MainScreenFormat.daysLabel(state.remainingDays)}", color = TextSecondary, fontSize = 13.sp)
            }

            Spacer(Modifier.height(20.dp))
            val powerDescription = if (VpnTileState.isOn(state.vpnState)) "Отключить VPN" else "Подключить VPN"
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clip(CircleShape)
                    .background(if (state.vpnState == VpnState.CONNECTED) AccentConnected else AccentTea)
                    .clickable(onClick = onRequestVpnPermission)
                    .semantics { contentDescription = powerDescription },
                contentAlignment = Alignment.Center,
            ) {
                PowerGlyph(color = BgDark)
            }

            Spacer(Modifier.height(20.dp))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpenServerList),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = SurfaceCard),
                border = BorderStroke(1.dp, if (state.serverUnreachable) AccentError else BorderDark),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.size(36.dp).clip(CircleShape).border(BorderStroke(1.dp, BorderDark), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(state.serverFlag, fontSize = 18.sp)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(state.serverTitle, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text(state.serverSubtitle, color = TextSecondary, fontSize = 12.sp)
                    }
                    PixelPingIcon(iconSize = 18.dp)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        if (state.isPinging) "…" else MainScreenFormat.pingLabel(state.pingMs),
                        color = TextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    IconButton(onClick = { viewModel.refreshPings() }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Обновить пинг", tint = TextPrimary)
                    }
                    ChevronGlyph(color = TextMuted)
                }
            }

            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = urlInput.value,
                onValueChange = { urlInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Ключ подписки") },
                leadingIcon = { EditGlyph(color = TextMuted, iconSize = 20.dp) },
                trailingIcon = { PasteButton(clipboardManager, urlInput) },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { viewModel.loadSubscription(urlInput.value) },
                enabled = !state.isRefreshing,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = AccentTea),
            ) {
                UpdateSubscriptionContent(isLoading = state.isRefreshing)
            }
            TextButton(
                onClick = { scope.launch { copyDiagnostics(clipboardManager, context, copyingDiagnostics) } },
                enabled = !copyingDiagnostics.value,
            ) {
                Text("Скопировать диагностику", color = AccentTea)
            }

            state.errorText?.let {
                Text(it, color = AccentError, fontSize = 13.sp)
            }
            state.announcementText?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = TextPrimary, fontSize = 13.sp)
                if (remoteConfig.announcementActionLabel.isNotBlank() && remoteConfig.announcementActionUrl.isNotBlank()) {
                    TextButton(onClick = { uriHandler.openUri(remoteConfig.announcementActionUrl) }) {
                        Text(remoteConfig.announcementActionLabel, color = AccentTea)
                    }
                }
            }
            state.updateVersion?.let { version ->
                Spacer(Modifier.height(8.dp))
                Text("Доступна версия $version", color = AccentTea, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(state.updateMessage, color = TextSecondary, fontSize = 12.sp)
                TextButton(onClick = { uriHandler.openUri(remoteConfig.downloadUrl) }) {
                    Text("Скачать", color = AccentTea)
                }
            }
        }
    }
}

@Composable
private fun vpnStateLabel(state: VpnState): String = when (state) {
    VpnState.DISCONNECTED -> stringResource(R.string.vpn_disconnected)
    VpnState.CONNECTING -> stringResource(R.string.vpn_connecting)
    VpnState.CONNECTED -> stringResource(R.string.vpn_connected)
    VpnState.RECONNECTING -> stringResource(R.string.vpn_reconnecting)
    VpnState.ERROR -> "Ошибка подключения"
}

private fun formatDuration(seconds: Long): String =
    "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
