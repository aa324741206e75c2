package com.pelberio.mika.ui

/** 相册访问程度：全部、部分、无。 */
enum class PhotoAccess { Full, Partial, None }
