/*
 * Empty FileProvider subclass that adds nothing to its superclass's behavior.
 */
package ua.com.telvolio.gscafe;

import androidx.core.content.FileProvider;

public class AppFileProvider extends FileProvider {
}
