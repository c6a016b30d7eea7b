/*
 * Serializable data model for a playlist channel, holding name, group, logo and format type. A
 * channel can carry its playable links directly in urls, or a tree of sources that hold contents,
 * which hold streams, which hold StreamLinks. Any level of that tree can also carry a RemoteData
 * (URL, request headers, encrypted flag). The equals and hashCode methods are value-based at every
 * level, so two channels built from the same data compare equal down the whole tree.
 */
package app.calveza.model;

import java.util.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Channel implements Serializable {
    public enum ChannelType {
        M3U, JSON
    }

    /**
     * Not part of equals, hashCode or toString, so two channels that differ only here compare
     * equal.
     */
    public String episodes_url;

    public ChannelType type;
    public String name;
    public String logo;
    /**
     * The no-arg constructor leaves this null, so callers must null-check it or call setUrls
     * first.
     */
    public ArrayList<StreamLink> urls;
    public String group;

    /**
     * Both start null after the no-arg constructor, and so does logo.
     */
    public ArrayList<SourceItem> sources;
    public RemoteData remote_data;

    /**
     * Defaults are type M3U, with name and group as "" rather than null.
     */
    public Channel() {
        this.type = ChannelType.M3U;
        this.name = "";
        this.group = "";
        this.urls = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrls(ArrayList<StreamLink> urls) {
        this.urls = urls;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing by getClass means an instance of a subclass never equals a plain Channel.
        if (o == null || getClass() != o.getClass()) return false;
        Channel channel = (Channel) o;
        // ArrayList.equals compares element by element through SourceItem and StreamLink equals,
        // so equality is deep across the whole tree.
        return type == channel.type && Objects.equals(name, channel.name) && Objects.equals(logo, channel.logo) && Objects.equals(urls, channel.urls) && Objects.equals(group, channel.group) && Objects.equals(sources, channel.sources) && Objects.equals(remote_data, channel.remote_data);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so changing any of them while the channel is in
        // a hash set or map key makes it unfindable.
        return Objects.hash(type, name, logo, urls, group, sources, remote_data);
    }

    @Override
    public String toString() {
        // Leaves out sources, remote_data and episodes_url, and prints urls under the label "url".
        return "Channel{" + "type=" + type + ", name='" + name + '\'' + ", logo='" + logo + '\'' + ", url=" + urls + ", group='" + group + '\'' + '}';
    }

    public static class SourceItem implements Serializable {
        public String id;
        public String name;
        public ArrayList<ContentItem> contents;
        public RemoteData remote_data;

        /**
         * contents starts as an empty list, so a fresh SourceItem can be appended to without a
         * null check.
         */
        public SourceItem() {
            this.contents = new ArrayList<>();
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            SourceItem that = (SourceItem) o;
            return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(contents, that.contents) && Objects.equals(remote_data, that.remote_data);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, contents, remote_data);
        }
    }

    public static class ContentItem implements Serializable {
        public String id;
        public String name;
        public ArrayList<StreamItem> streams;
        public RemoteData remote_data;

        /**
         * streams starts as an empty list, like SourceItem.contents.
         */
        public ContentItem() {
            this.streams = new ArrayList<>();
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            ContentItem that = (ContentItem) o;
            return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(streams, that.streams) && Objects.equals(remote_data, that.remote_data);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, streams, remote_data);
        }
    }

    /**
     * No constructor, so stream_links starts null, unlike the lists in SourceItem and ContentItem.
     */
    public static class StreamItem implements Serializable {
        public String id;
        public String name;

        public ArrayList<StreamLink> stream_links;
        public RemoteData remote_data;

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            StreamItem that = (StreamItem) o;
            return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(stream_links, that.stream_links) && Objects.equals(remote_data, that.remote_data);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, stream_links, remote_data);
        }
    }

    public static class RemoteData implements Serializable {
        public String url;
        public HashMap<String, String> requestHeaders;
        public boolean encrypted;

        /**
         * requestHeaders starts empty, while url stays null and encrypted stays false.
         */
        public RemoteData() {
            this.requestHeaders = new HashMap<>();
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            RemoteData that = (RemoteData) o;
            // HashMap equality ignores insertion order, so headers {A=1,B=2} and {B=2,A=1} compare
            // equal.
            return encrypted == that.encrypted && Objects.equals(url, that.url) && Objects.equals(requestHeaders, that.requestHeaders);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, encrypted, requestHeaders);
        }
    }
}
