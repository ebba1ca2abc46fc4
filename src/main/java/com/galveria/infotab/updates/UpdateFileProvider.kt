/*
 * An empty FileProvider subclass that gives update files their own provider class.
 */
package com.galveria.infotab.updates

import androidx.core.content.FileProvider

internal class UpdateFileProvider : FileProvider()
