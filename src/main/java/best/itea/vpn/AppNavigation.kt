/*
 * Builds a three-route Compose navigation graph that opens on the main screen and passes one
 * shared MainViewModel to every screen, so changes made on the server list or settings screens are
 * visible on return. The main screen's callbacks push "servers" or "settings", and each of those
 * screens pops the back stack to go back.
 */
package best.itea.vpn

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import best.itea.vpn.ui.screen.MainScreen
import best.itea.vpn.ui.screen.ServerListScreen
import best.itea.vpn.ui.screen.SettingsScreen
import best.itea.vpn.ui.viewmodel.MainViewModel

@Composable
fun AppNavigation(viewModel: MainViewModel, onRequestVpnPermission: () -> Unit) {
    // Remembered so the same controller and its back stack survive recomposition instead of
    // resetting to "main".
    val navController = rememberNavController()

    NavHost(navController = navController, startDestination = "main") {
        composable("main") {
            MainScreen(
                viewModel = viewModel,
                onRequestVpnPermission = onRequestVpnPermission,
                onOpenServerList = { navController.navigate("servers") },
                onOpenSettings = { navController.navigate("settings") }
            )
        }
        composable("servers") {
            ServerListScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() }
            )
        }
        composable("settings") {
            SettingsScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() }
            )
        }
    }
}
