package best.itea.vpn.data

/** Fetches the node loads payload as part of refreshing pings. */
internal class FetchNodeLoads(
    private val repository: SubscriptionRepository,
) {
        /**
         * The result type is whatever the repository's loads fetch returns.
         */
        suspend operator fun invoke() = repository.fetchNodeLoadsPayload()
}
