package com.eldevan.semongko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens whose list holds a podcast feed: they wait for their playlist manager, and refresh
 * the feed on request; and a track-info companion class that fills the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class FeedScreensTest {

    @Test
    public void aScreenWithoutItsPlaylistYetSaysSo() {
        for (Class<? extends AndromoActivity> screen : feedScreens()) {
            ScreenHost<? extends AndromoActivity> host = new ScreenHost<>(screen, false);
            host.screen.findViewById(R.id.next).performClick();
            assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
            host.close();
        }
    }

    @Test
    public void refreshSpinsUntilTheFeedIsExpanded() {
        for (Class<? extends AndromoActivity> screen : feedScreens()) {
            ScreenHost<? extends AndromoActivity> host = new ScreenHost<>(screen);
            host.screen.onOptionsItemSelected(host.menuItem(R.id.refresh));
            assertTrue(host.menuItem(R.id.refresh).isActionViewExpanded());
            host.settle();
            assertFalse(host.menuItem(R.id.refresh).isActionViewExpanded());
            host.close();
        }
    }

    @Test
    public void trackInfoCallbackFillsTheDialog() {
        ScreenHost<Audioplayer_1607995340_353471d887> host = new ScreenHost<>(Audioplayer_1607995340_353471d887.class);
        AudioInfo tags = new AudioInfo();
        tags.artist = "Guest Speaker";
        new TrackInfoCallback(host.screen, host.item(1)).infoFetched(tags);
        host.settle();
        assertEquals(host.item(1).title, dialogText(R.id.title_text));
        assertEquals("Guest Speaker", dialogText(R.id.artist_text));
        assertEquals(host.item(1).description, dialogText(R.id.description_text));
        host.close();
    }

    @Test
    public void fourthScreensInfoCompanionFillsTheDialog() {
        ScreenHost<Audioplayer_1606535492_007c3a7383> host = new ScreenHost<>(Audioplayer_1606535492_007c3a7383.class);
        AudioInfo tags = new AudioInfo();
        tags.album = "Signals";
        new Audioplayer_1606535492_007c3a7383$17(host.screen, host.item(1)).infoFetched(tags);
        host.settle();
        assertEquals(host.item(1).title, dialogText(R.id.title_text));
        assertEquals("Signals", dialogText(R.id.album_text));
        assertEquals(host.item(1).description, dialogText(R.id.description_text));
        host.close();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends AndromoActivity>[] feedScreens() {
        return new Class[] { Audioplayer_1606535492_007c3a7383.class, Audioplayer_1607995340_353471d887.class,
                Audioplayer_1607995461_d73156bf53.class };
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
