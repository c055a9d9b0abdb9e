package best.itea.vpn.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import best.itea.vpn.ui.theme.AccentTea
import best.itea.vpn.ui.theme.SurfaceWhite

/** Placeholder paste icon: one solid rounded block with the word that names the action. */
@Composable
fun PasteIcon() {
    Box(Modifier.background(AccentTea, RoundedCornerShape(6.dp)).padding(horizontal = 3.dp, vertical = 2.dp)) {
        Text("Вставить", color = SurfaceWhite, fontSize = 8.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
