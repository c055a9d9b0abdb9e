/*
 * Content for the subscription update button's row: a small spinner while loading, otherwise a
 * check icon, a gap and a bold label, all tinted BgDark.
 */
package best.itea.vpn.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import best.itea.vpn.ui.theme.BgDark

@Composable
fun RowScope.UpdateSubscriptionContent(isLoading: Boolean) {
    // While loading, only the 20 dp spinner is shown, so the label is hidden until isLoading turns
    // false.
    if (isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = BgDark,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = BgDark,
        )
        Spacer(Modifier.width(8.dp))
        Text("Обновить подписку", color = BgDark, fontWeight = FontWeight.Bold)
    }
}
