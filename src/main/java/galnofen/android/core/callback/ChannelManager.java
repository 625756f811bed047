/*
 * Hands out one channel object per name, creating it on first request, and numbers channels in the
 * order they were indexed. The constructor creates and indexes the default and system channels
 * first, so their ids are channel-0 and channel-1.
 */
package galnofen.android.core.callback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChannelManager {
    private final static String CHANNEL_NAME_DEFAULT = "default";
    private final static String CHANNEL_NAME_SYSTEM = "sys";

    private final ConcurrentHashMap<String,Channel> channelCache;
    private final CopyOnWriteArrayList<Channel> channelIndex;

    private Channel defaultChannel;
    private Channel systemChannel;

    public ChannelManager(){
        this.channelCache = new ConcurrentHashMap<String, Channel>();
        this.channelIndex = new CopyOnWriteArrayList<Channel>();
        this.defaultChannel = this.getChannel(CHANNEL_NAME_DEFAULT);
        channelIndex.add(defaultChannel);
        this.systemChannel = this.getChannel(CHANNEL_NAME_SYSTEM);
        channelIndex.add(systemChannel);
    }

    public void addChannel(Channel pChannel){
        if (!this.channelIndex.contains(pChannel)){
            this.channelIndex.add(pChannel);
        }
    }

    public Channel getChannel(String pChannelName){
        // putIfAbsent stops a concurrent creator from replacing an existing channel, so every
        // caller gets the same instance for a name.
        if (!this.channelCache.containsKey(pChannelName)){
            this.channelCache.putIfAbsent(pChannelName, new BaseChannel(pChannelName) );
        }
        return this.channelCache.get(pChannelName);
    }

    public String getChannelId(Channel pChannel){
        // A channel not yet indexed is appended first, so a new one takes the next number, for
        // example channel-2 after the two built-in channels.
        addChannel(pChannel);
        return "channel-".concat(Integer.toString(this.channelIndex.indexOf(pChannel)));
    }
    public List<Channel> getChannels(){
        // Lists only channels created by name; channels registered solely through addChannel are
        // not in the cache.
        return new ArrayList<Channel>(this.channelCache.values());
    }

    public Channel getDefaultChannel() {
        return defaultChannel;
    }

    public Channel getSystemChannel() {
        return systemChannel;
    }

    public class BaseChannel implements Channel{
        String channelId;

        public BaseChannel(String channelId){
            this.channelId = channelId;
        }

        public String getChannelId() {
            return channelId;
        }

    }
}
