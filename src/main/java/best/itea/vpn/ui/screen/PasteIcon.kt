package best.itea.vpn.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import best.itea.vpn.ui.theme.AccentTea
import best.itea.vpn.ui.theme.SurfaceWhite

/** Placeholder paste icon: one solid circle with the word that names the action. */
@Composable
fun PasteIcon() {
    Box(Modifier.size(40.dp).background(AccentTea, CircleShape), contentAlignment = Alignment.Center) {
        Text("Вставить", color = SurfaceWhite, fontSize = 7.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
