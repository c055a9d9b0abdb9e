/*
 * Launches the app from the launcher under Robolectric and checks, by the texts on screen, that
 * the main screen shows its controls and that the server list and the settings screen each open
 * and lead back to the main screen.
 */
package best.itea.vpn

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launcherOpensMainScreenWithServerListAndSettings() {
        // The control is closed right after setup, before the app is launched.
        TestControl().use { it.installApp(); it.storeRemoteConfig() }
        val app = AppDriver(rule)
        assertTrue(RuntimeEnvironment.getApplication() is TeaVpnApplication)
        val main = app.texts()
        for (text in listOf("Отключено", "Ключ подписки", "Подключить VPN", "Обновить подписку", "Вставить")) {
            assertTrue("$text missing in $main", text in main)
        }

        app.click("Нет серверов")
        val servers = app.texts()
        // Both counts read zero because no subscription key was loaded in this test.
        assertTrue(servers.toString(), "Выбор сервера" in servers && "Обычные (0)" in servers && "БС (0)" in servers)
        app.click("Назад")
        app.click("Настройки")
        val settings = app.texts()
        assertTrue(settings.toString(), "Умное соединение" in settings && "Добавить кнопку в шторку" in settings)
        app.click("Назад")
        assertTrue("Подключить VPN" in app.texts())
    }
}
