/*
 * An empty FileProvider subclass; all behaviour comes from FileProvider itself.
 */
package com.welrenix.starhand;

import androidx.core.content.FileProvider;

public final class ExportFileProvider extends FileProvider {
}
