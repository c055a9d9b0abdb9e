/*
 * Icon button that replaces the URL field's state with the trimmed clipboard text.
 */
package best.itea.vpn.ui.screen

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

@Composable
fun PasteButton(
    clipboardManager: ClipboardManager,
    urlInput: MutableState<String>,
) {
    IconButton(
        onClick = {
            clipboardManager.getText()
                ?.text
                ?.takeIf { it.isNotBlank() }
                ?.let { urlInput.value = it.trim() }
        },
    ) {
        PasteIcon()
    }
}
