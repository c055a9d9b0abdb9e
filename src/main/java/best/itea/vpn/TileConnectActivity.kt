package best.itea.vpn

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import best.itea.vpn.core.service.TileConnectToken

/**
 * Launches MainActivity with a tile-connect token and finishes immediately.
 */
class TileConnectActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Токен, подтверждающий запуск из QS-тайла.
        val token = TileConnectToken.issue()

        // Launch MainActivity with the tile-connect token.
        startActivity(Intent(this, MainActivity::class.java).apply {
            putExtra("best.itea.vpn.extra.TILE_CONNECT_TOKEN", token)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })

        // Finishes right away, so this activity shows no UI of its own.
        finish()
    }
}
