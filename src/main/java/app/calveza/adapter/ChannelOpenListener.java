package app.calveza.adapter;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.calveza.R;
import app.calveza.model.Channel;
import app.calveza.ui.PlayerFragment;

/**
 * Opens a channel in a new PlayerFragment (argument "channel", tag "PlayerFragment") over the
 * hidden MainFragment, on the back stack. The view only supplies the activity.
 */
public final class ChannelOpenListener implements View.OnClickListener {
    public final int kind;
    public final Channel channel;

    public ChannelOpenListener(int kind, Channel channel) {
        this.kind = kind;
        this.channel = channel;
    }

    @Override
    public final void onClick(View view) {
        PlayerFragment player = new PlayerFragment();
        Bundle args = new Bundle();
        args.putSerializable("channel", channel);
        player.setArguments(args);
        FragmentManager manager = ((FragmentActivity) view.getContext()).getSupportFragmentManager();
        manager.beginTransaction().hide(manager.findFragmentByTag("MainFragment")).add(R.id.fragment_container, player, "PlayerFragment").addToBackStack(null).commit();
    }
}
