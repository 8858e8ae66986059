package we

import model.CopyResponse

/** The status reply of an integration server call: the same reply as model.CopyResponse. */
typealias RespCode = CopyResponse
