/*
 * Tests small view helpers under Robolectric: Glide's module setup, DetachingRecyclerView,
 * CustomCheckboxPreference and ColumnGridLayoutManager. Views are attached to a FrameLayout that
 * content() places in a freshly set-up activity, and the main looper is idled so that attach and
 * layout passes run. The column tests use screen qualifiers to contrast a tablet with a phone.
 */
package com.eldevan.semongko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void glideFindsTheModuleInTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is read through reflection; the expected format is
        // the one set up by the app's module declared in the manifest.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        FrameLayout content = content();
        DetachingRecyclerView list = new DetachingRecyclerView(content.getContext());
        list.setAdapter(new EmptyAdapter());
        content.addView(list);
        // Removing the view detaches it from the window, which is when the adapter must be
        // dropped.
        content.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line in a narrow preference row");
        View row = LayoutInflater.from(context).inflate(preference.getLayoutResource(), new FrameLayout(context), false);
        TextView title = row.findViewById(android.R.id.title);
        // Forced to a single line first, so the assertion shows that binding turned wrapping on.
        title.setSingleLine(true);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp-mdpi")
    public void tabletPicksTheColumnCountClosestToTheScreensShare() {
        // Screen 800 px and 3 columns: ideal 266 px; a 1000 px view gives 333, 250, 200: 4 is closest.
        assertEquals(4, laidOutSpans(1000));
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
    public void phoneKeepsTheColumnCount() {
        // The same 1000 px view on a phone screen keeps the 3 columns it was given.
        assertEquals(3, laidOutSpans(1000));
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp-mdpi")
    public void countIsSetAgainAfterTheFirstLayoutWhenWidthWasZero() {
        FrameLayout content = content();
        RecyclerView list = new RecyclerView(content.getContext());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(content.getContext(), 3);
        list.setLayoutManager(manager);
        // The list is not laid out yet, so the manager sees no width and keeps 3 until the next
        // step.
        content.addView(list, new FrameLayout.LayoutParams(1000, 500));
        assertEquals(3, manager.getSpanCount());
        // Idling runs the first layout at 1000 px, after which the count is computed as in the
        // tablet test.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    /**
     * The list is laid out before the manager is set, so the manager sees the real width
     * immediately; the count is read with no further layout.
     */
    private static int laidOutSpans(int width) {
        FrameLayout content = content();
        RecyclerView list = new RecyclerView(content.getContext());
        content.addView(list, new FrameLayout.LayoutParams(width, 500));
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(content.getContext(), 3);
        list.setLayoutManager(manager);
        return manager.getSpanCount();
    }

    private static FrameLayout content() {
        // setup runs the activity through its lifecycle so its window exists, and the idle lets
        // the new content view be attached and laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();
        return content;
    }

    /**
     * Has no items; it only gives the list a non-null adapter for
     * detachingRecyclerViewDropsItsAdapter to check.
     */
    private static final class EmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }
}
