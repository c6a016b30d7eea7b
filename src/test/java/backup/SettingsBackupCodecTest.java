package backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.calveza.model.Playlist;

import java.util.ArrayList;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupCodecTest {

    @Test
    public void aBackupReadsBackWhatWasWritten() throws Exception {
        Playlist first = new Playlist();
        first.setName("Thể thao \"HD\"");
        first.setUrl("https://sources.example/lists/s.m3u?a=1&b=2");
        first.setLogo("https://sources.example/logo.png");
        Playlist second = new Playlist();
        second.setName("TIVI");
        second.setUrl("https://sources.example/lists/tv.m3u");
        ArrayList<Playlist> list = new ArrayList<>();
        list.add(first);
        list.add(second);

        ArrayList<Playlist> read = PlaylistJsonCodec.fromJson(PlaylistJsonCodec.toJson(list));
        assertEquals(2, read.size());
        assertEquals(first.getName(), read.get(0).getName());
        assertEquals(first.getUrl(), read.get(0).getUrl());
        assertEquals(first.getLogo(), read.get(0).getLogo());
        assertEquals("TIVI", read.get(1).getName());
        assertNull(read.get(1).getLogo());
    }

    @Test
    public void textThatIsNotABackupIsRefusedAndAnEmptyOneIsEmpty() throws Exception {
        assertThrows(JSONException.class, () -> PlaylistJsonCodec.fromJson("#EXTM3U"));
        assertThrows(JSONException.class, () -> PlaylistJsonCodec.fromJson("{\"groups\":[]}"));
        assertThrows(JSONException.class, () -> PlaylistJsonCodec.fromJson("[{\"name\":\"no url\"}]"));
        assertThrows(JSONException.class, () -> PlaylistJsonCodec.fromJson("[\"a\"]"));
        assertTrue(PlaylistJsonCodec.fromJson("[]").isEmpty());
    }
}
