package app.filelist

import app.model.BinderEntity

/** A row of a file list: the binder object (file, page, folder) it shows. */
open class FileItem(val baseObject: BinderEntity?)
