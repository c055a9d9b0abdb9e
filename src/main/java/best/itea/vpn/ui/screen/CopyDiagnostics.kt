/*
 * Collects a diagnostic report off the main thread, copies it to the clipboard and shows a Toast,
 * with a shared Boolean state set to true for the whole run.
 */
package best.itea.vpn.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import best.itea.vpn.core.service.TeaVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun copyDiagnostics(
    clipboardManager: ClipboardManager,
    context: Context,
    copyingDiagnostics: MutableState<Boolean>,
) {
    copyingDiagnostics.value = true
    try {
        // Any exception while collecting the report becomes a fallback message naming only the
        // exception class, so something is always copied.
        val report = withContext(Dispatchers.IO) {
            runCatching { TeaVpnService.diagnosticText(context) }
                .getOrElse { "Не удалось собрать диагностику: ${it.javaClass.simpleName}" }
        }
        clipboardManager.setText(AnnotatedString(report))
        Toast.makeText(context, "Диагностика скопирована. Вставьте её в чат поддержки.", Toast.LENGTH_LONG).show()
    } finally {
        // Cleared in finally, so the flag resets even if copying or the Toast throws.
        copyingDiagnostics.value = false
    }
}
