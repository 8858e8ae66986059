package app.model

/** An entry of a file-picker folder (AnnotationLayer.getItems): a file, page or signature. */
typealias ChatItem = Item
