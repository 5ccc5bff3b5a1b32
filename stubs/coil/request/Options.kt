// Stand-in for Coil 2's coil.request.Options (see README): the per-request options handed to mappers.
package coil.request

import android.content.Context

class Options(val context: Context?)
