/*
 * Subclasses the support library FileProvider, adding no behavior of its own.
 */
package com.taltevio.birthday.photo.frame.editor

import android.support.v4.content.FileProvider

class FileProviderClass : FileProvider()
