/*
 * A handler on the given looper; job 6 posts link opening to it.
 */
package hosting

import android.os.Handler
import android.os.Looper

class HostController(looper: Looper) : Handler(looper)
