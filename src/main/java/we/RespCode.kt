package we

/** The status reply of an integration server call: the same reply as model.CopyResponse. */
typealias RespCode = model.CopyResponse
