/*
 * Holds one playlist as plain mutable fields, each with a getter and a setter: its database id,
 * name, source url, logo location and list of channels.
 */
package app.calveza.model;

import java.util.ArrayList;

public class Playlist {
    private long id;
    private String name;
    private String url;
    private String logo;
    /**
     * Null until set. The getter returns this same list, so changes made through it alter this
     * playlist.
     */
    private ArrayList<Channel> channels;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<Channel> channels) {
        this.channels = channels;
    }
}
