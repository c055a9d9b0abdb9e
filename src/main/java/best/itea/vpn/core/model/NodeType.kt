/*
 * Classifies a node as REGULAR or BS, the only two kinds.
 */
package best.itea.vpn.core.model

enum class NodeType {
    REGULAR,
    BS,
}
