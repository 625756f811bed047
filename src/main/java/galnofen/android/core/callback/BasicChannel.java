/*
 * Channel identified by a string id; the hashCode array passed to the constructor is ignored.
 */
package galnofen.android.core.callback;

public class BasicChannel implements Channel{

    String channelId;

    public BasicChannel(String channelId,Integer[] hashCode){
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

}
