/*
 * Maps a value in one of several ways chosen by kind. Kinds 0, 3 and 6 split a key=value string,
 * 1, 4 and 7 take the key, and 2, 5 and 8 take the value. Kind 9 trims, 10 lower-cases, and 11 to
 * 13 read the name of a content, source or stream item.
 */
package app.playlist;

import app.calveza.model.Channel;

import java.util.ArrayList;
import java.util.function.Function;

public final class ChannelFunction implements Function {
    public final int kind;

    public ChannelFunction(int kind) {
        this.kind = kind;
    }

    public final Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override
    public Object apply(Object obj) {
        switch (kind) {
            case 0:
                // The limit of 2 splits only at the first '=': "a=b=c" gives ["a", "b=c"], and
                // "flag" gives ["flag"].
                return ((String) obj).split("=", 2);
            case 1:
                return ((String[]) obj)[0];
            case 2:
                String[] option = (String[]) obj;
                // A part without '=' has no value, so ["flag"] yields "" rather than an index
                // error.
                return option.length > 1 ? option[1] : "";
            case 3:
                return ((String) obj).split("=", 2);
            case 4:
                return ((String[]) obj)[0];
            case 5:
                String[] prop = (String[]) obj;
                return prop.length > 1 ? prop[1] : "";
            case 6:
                return ((String) obj).split("=", 2);
            case 7:
                return ((String[]) obj)[0];
            case 8:
                String[] header = (String[]) obj;
                return header.length > 1 ? header[1] : "";
            case 9:
                return ((String) obj).trim();
            case 10:
                return ((String) obj).toLowerCase();
            case 11:
                return ((Channel.ContentItem) obj).name;
            case 12:
                return ((Channel.SourceItem) obj).name;
            case 13:
                return ((Channel.StreamItem) obj).name;
            // Any other kind ignores its input and returns a new empty list.
            default:
                return new ArrayList();
        }
    }

    public final Function compose(Function function) {
        return Function.super.compose(function);
    }
}
