/*
 * Checks ShellAdapter's roles, each chosen by the object its constructor wraps: key-value joining
 * and splitting with Guava, map-entry transforms, index checks over a cue list, building products
 * from blueprints, fragment and sheet callbacks, swipe dismissal and the webview boundary's
 * feature list. Robolectric supplies the activity, the dialog and the views; each block builds a
 * fresh adapter around its own object.
 */
package app.tv.web;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import androidx.fragment.app.*;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.common.base.*;
import com.google.common.collect.*;
import common.KeyValueJoiner;
import compat.InsetsSnapshot;
import java.lang.reflect.*;
import java.util.*;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import sheet.*;
import wiring.*;

/** ShellAdapter's library roles (Guava, Media3, Glide, AndroidX, Material, webkit boundary), grouped by library. */
@RunWith(RobolectricTestRunner.class)
public class ShellAdapterLibraryTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void guavaMedia3AndGlideRoles() throws Exception {
        StringBuilder query = new StringBuilder();
        // Appends each entry as key=value joined by the joiner's separator, writing into the
        // builder it is given.
        new ShellAdapter(0, new KeyValueJoiner("&")).appendQuery(query, ImmutableMap.of("a", 1, "b", "x").entrySet().iterator());
        assertEquals("a=1&b=x", query.toString());
        // tokenize returns the splitter's pieces of the input, in order.
        assertEquals(Arrays.asList("a", "b"), Lists.newArrayList(new ShellAdapter(0).tokenize(Splitter.on(','), "a,b")));
        // The wrapped function transforms the value and the key is ignored, so 3 becomes 6.
        ShellAdapter doubling = new ShellAdapter(0, (Function) value -> 2 * (Integer) value);
        assertEquals(6, doubling.transformEntry("ignored", 3));
        // Wrapping that adapter maps a whole entry, keeping the key and doubling 4 to 8.
        ShellAdapter entries = new ShellAdapter(0, doubling);
        Map.Entry mapped = (Map.Entry) entries.apply(ImmutableMap.of("k", 4).entrySet().iterator().next());
        assertEquals("k", mapped.getKey());
        assertEquals(8, mapped.getValue());

        List cues = Arrays.asList("cue");
        ShellAdapter timeline = new ShellAdapter(0, cues);
        // checkZero accepts only 0 and throws IllegalArgumentException for 1.
        assertEquals(0, timeline.checkZero(0));
        try {
            timeline.checkZero(1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // signOf answers 0 for -1 and -1 for 0.
        assertEquals(0, timeline.signOf(-1));
        assertEquals(-1, timeline.signOf(0));
        // Index 0 gives back the wrapped list itself, and -1 gives an empty list.
        assertSame(cues, timeline.listOrEmpty(0));
        assertTrue(timeline.listOrEmpty(-1).isEmpty());

        PairBlueprint pair = new PairBlueprint();
        pair.first = new base.Handle() {};
        // Kind 25 builds a product that holds the pair blueprint's first handle.
        PairProduct decode = (PairProduct) new ShellAdapter(25, pair).get();
        assertSame(pair.first, decode.handle);
        Blueprint blueprint = new Blueprint();
        blueprint.first = "1";
        blueprint.seventh = "7";
        // Kind 3 copies the seven blueprint slots into the product's parts in order, leaving the
        // unset ones null.
        Object[] parts = ((Product) new ShellAdapter(3, blueprint).get()).parts;
        assertEquals(Arrays.asList("1", null, null, null, null, null, "7"), Arrays.asList(parts));
    }

    @Test
    public void androidxMaterialAndWebkitRoles() {
        SpecialEffectsController.Operation operation = new SpecialEffectsController.Operation();
        // onCancel marks the wrapped operation canceled.
        new ShellAdapter(0, operation).onCancel();
        assertTrue(operation.canceled);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
        // flushFragments runs the activity's fragment manager exactly once.
        new ShellAdapter(0, activity).flushFragments();
        assertEquals(1, activity.getSupportFragmentManager().executions);

        SheetDialog sheet = new SheetDialog(context, 0);
        // The container and behavior must exist before insets are applied to the container.
        sheet.ensureContainerAndBehavior();
        ShellAdapter insets = new ShellAdapter(0, sheet);
        InsetsSnapshot first = new InsetsSnapshot();
        // The first pass returns its input; after the second there is one edge callback, and it
        // holds a different insets object and the dialog's window.
        assertSame(first, insets.applyInsets(sheet.container, first));
        insets.applyInsets(sheet.container, new InsetsSnapshot());
        assertEquals(1, sheet.behavior.callbacks.size());
        EdgeCallback callback = (EdgeCallback) sheet.behavior.callbacks.get(0);
        assertNotSame(first, callback.insets);
        assertSame(sheet.getWindow(), callback.window);

        SwipeDismissBehavior swipe = new SwipeDismissBehavior();
        View view = new View(context);
        view.layout(0, 0, 100, 10);
        swipe.swipeDirection = 1;
        // With direction 1 the 100-wide view slides left by its full width to -100 and fades to
        // alpha 0; with direction 0 its left edge ends at 0.
        assertTrue(new ShellAdapter(0, swipe).slideOutView(view));
        assertEquals(-100, view.getLeft());
        assertEquals(0f, view.getAlpha(), 0f);
        swipe.swipeDirection = 0;
        new ShellAdapter(0, swipe).slideOutView(view);
        assertEquals(0, view.getLeft());

        // The proxy answers getSupportedFeatures with one name and null for every other method,
        // and the adapter hands that array back as the feature list.
        WebViewProviderFactoryBoundaryInterface factory = (WebViewProviderFactoryBoundaryInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebViewProviderFactoryBoundaryInterface.class},
                (proxy, method, args) -> method.getName().equals("getSupportedFeatures") ? new String[] {"F"} : null);
        ShellAdapter boundary = new ShellAdapter(0, factory);
        assertArrayEquals(new String[] {"F"}, boundary.supportedFeatureList());
    }
}
