/*
 * Probes the backup URL group through the repository's probeLoadsGroup and returns its pair, or
 * null, unchanged.
 */
package best.itea.vpn.data

import kotlin.Pair
import okhttp3.OkHttpClient

suspend fun probeBackupLoads(
    repository: SubscriptionRepository,
    backupUrls: List<String>,
    clients: List<OkHttpClient>,
): Pair<String, SubscriptionRepository.VerifiedLoads>? = repository.probeLoadsGroup(backupUrls, clients)
