/*
 * Predicate keeping a Channel whose lower-cased name is in names or whose lower-cased group is in
 * groups; and, or and negate simply delegate to the interface defaults.
 */
package app.playlist;

import app.calveza.model.Channel;

import java.util.ArrayList;
import java.util.function.Predicate;

public final class ChannelFilter implements Predicate {
    public final ArrayList names;
    public final ArrayList groups;

    public ChannelFilter(ArrayList names, ArrayList groups) {
        this.names = names;
        this.groups = groups;
    }

    public final Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public final Predicate negate() {
        return Predicate.super.negate();
    }

    public final Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object obj) {
        Channel channel = (Channel) obj;
        // Only the channel side is lower-cased, so the lists must already hold lower-case entries:
        // names ["news"] matches a channel named "News", but ["News"] matches nothing.
        if (!this.names.contains(channel.name.toLowerCase())) {
            if (!this.groups.contains(channel.group.toLowerCase())) {
                return false;
            }
        }
        return true;
    }
}
