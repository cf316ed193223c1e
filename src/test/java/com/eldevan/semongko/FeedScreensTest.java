/*
 * Launches each of the three feed screens in turn through ScreenHost and checks two moments of its
 * playlist. Before any service intent is delivered, pressing next shows a toast. After a refresh,
 * the refresh item's action view stays expanded until settling lets the playlist manager finish.
 */
package com.eldevan.semongko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens whose list holds a podcast feed: they wait for their playlist manager, and refresh
 * the feed on request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class FeedScreensTest {

    @Test
    public void aScreenWithoutItsPlaylistYetSaysSo() {
        for (Class<? extends AndromoActivity> screen : feedScreens()) {
            // Passing false leaves the started services' intents undelivered, so the screen has no
            // playlist yet when next is pressed.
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
            // Delivering the queued requests is what collapses the item again.
            host.settle();
            assertFalse(host.menuItem(R.id.refresh).isActionViewExpanded());
            host.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends AndromoActivity>[] feedScreens() {
        return new Class[] { Audioplayer_1606535492_007c3a7383.class, Audioplayer_1607995340_353471d887.class,
                Audioplayer_1607995461_d73156bf53.class };
    }
}
