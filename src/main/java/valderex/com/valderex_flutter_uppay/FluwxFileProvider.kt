/*
 * An empty subclass of the AndroidX FileProvider that inherits all of its behavior unchanged.
 */
package valderex.com.valderex_flutter_uppay

import androidx.core.content.FileProvider

class FluwxFileProvider : FileProvider() {}
