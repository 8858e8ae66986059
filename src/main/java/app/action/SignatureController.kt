package app.action

/**
 * Watches the sign document being edited (subscribe / unsubscribe) and posts the bus events the
 * e-sign screen answers: removed (223), closed (226), or, for a flow's step, its flow's changes.
 */
typealias SignatureController = ActionObjectSubscriber
