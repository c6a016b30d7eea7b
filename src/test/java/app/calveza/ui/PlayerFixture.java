package app.calveza.ui;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.calveza.main.HostActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import stubs.StreamStub;

/** Shared steps of the player tests: streams, a pass-through H.264 decoder, opening a channel's tile. */
public final class PlayerFixture {
    private PlayerFixture() {
    }

    /** Licence, playlist and stream stand-ins, and an H.264 decoder (Robolectric has no codecs of its own). */
    public static void setUp() throws Exception {
        BrowserFixture.setUp();
        StreamStub.register();
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel62;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
    }

    /** Opens the playlist from home and clicks the tile of the named channel. */
    public static PlayerFragment play(String list, String channel) throws Exception {
        HostActivity host = BrowserFixture.openFromHome("Player " + list + " " + channel, "https://sources.example/lists/" + list);
        MainFragment browser = BrowserFixture.browser(host);
        BrowserFixture.await(() -> BrowserFixture.tiles(browser).contains(channel));
        RecyclerView grid = browser.getView().findViewById(0x7f0a01d7);
        grid.findViewHolderForAdapterPosition(BrowserFixture.tiles(browser).indexOf(channel)).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PlayerFragment) host.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
    }

    /** Lets the player run (its clock is the main looper's) until the condition holds, 30 s at most. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        return true;
    }

    public static String text(PlayerFragment fragment, int id) {
        return String.valueOf(((TextView) fragment.mainPanel.playerView.findViewById(id)).getText());
    }
}
