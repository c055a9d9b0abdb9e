package best.itea.vpn.data

import best.itea.vpn.core.security.SignedControl

/** Response headers the subscription transport reads. */
object TransportPolicy {
    const val HEADER_BODY_SIG = SignedControl.BODY_SIG_HEADER
    const val HEADER_SUBSCRIPTION_USERINFO = "Subscription-Userinfo"
}
