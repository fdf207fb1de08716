/*
 * Empty FileProvider subclass, so the plugin can declare its own provider.
 */
package ru.zenderex.update;

import androidx.core.content.FileProvider;

public class UpdateFileProvider extends FileProvider {
}
