package best.itea.vpn.ui.viewmodel

import best.itea.vpn.core.model.SubscriptionProfile

/** Предикат: в профиле есть хотя бы один узел. */
class ProfileHasNodes {
    /**
     * A profile with an empty node list yields false.
     */
    suspend operator fun invoke(profile: SubscriptionProfile): Boolean = profile.nodes.isNotEmpty()
}
