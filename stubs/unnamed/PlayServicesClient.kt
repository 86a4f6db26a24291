// Stand-in for Google Play services' client-building types (client settings, connection callbacks,
// the built client, the remote binder failure, the channel and event ChannelConfig handles), built
// into the app under other names.
package unnamed

import android.os.IBinder

interface ClientConfig

interface ConnectedCallback

interface FailureCallback

interface CallbackBridge

interface RemoteClient

interface ChannelSource

class Event

open class RemoteBinderException(val binder: IBinder?, message: String?, val serial: Int) : Exception(message)
