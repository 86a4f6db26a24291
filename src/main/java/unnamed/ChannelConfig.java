/*
 * Abstract base holding a channel source, numeric identifiers and a Bundle of extras. Subclasses
 * decide when the channel is ready and how an Event is delivered.
 */
package unnamed;

import android.os.Bundle;

public abstract class ChannelConfig {
    public final Bundle extras;
    public final int id;
    public final ChannelSource source;
    public final int code;
    public boolean flag;
    public Boolean enabled;
    public final ChannelSource channelSource;

    /**
     * The code argument is stored in id and flags in code; source and channelSource hold the same
     * reference; enabled starts TRUE and flag false.
     */
    public ChannelConfig(ChannelSource channel, int code, Bundle arguments, int flags) {
        this.source = channel;
        this.channelSource = channel;
        this.enabled = Boolean.TRUE;
        this.flag = false;
        this.id = code;
        this.extras = arguments;
        this.code = flags;
    }

    public abstract boolean isReady();

    public abstract void deliver(Event event);
}
