/*
 * Thrown by Uri.getPathOrThrow when the Uri is not hierarchical.
 */
package com.dravafen.igglo.util

import android.net.Uri

class NonHierarchicalException(uri: Uri): Exception("Extracting path from non hierarchical Uri($uri) is not possible.")
