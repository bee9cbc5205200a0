/*
 * Robolectric tests comparing AppCompatResources and ColorStateListInflater with the platform for
 * android.R.color.primary_text_dark. A further test checks that the inflater rejects XML whose
 * root is not a selector.
 */
package android.support.v7.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.ColorStateList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class ColorStateListTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadsAListForAColourResource() {
        // Equality with the platform list shows the result matches, whichever loading path
        // AppCompatResources takes.
        ColorStateList list = AppCompatResources.getColorStateList(context, android.R.color.primary_text_dark);
        assertNotNull(list);
        assertEquals(context.getColorStateList(android.R.color.primary_text_dark), list);
    }

    @Test
    public void parsesASelectorLikeThePlatform() throws Exception {
        // the older-platform path: the selector XML read by the library's own parser
        ColorStateList parsed = ColorStateListInflater.createFromXml(context.getResources(), context.getResources().getXml(android.R.color.primary_text_dark), null);
        ColorStateList platform = context.getColorStateList(android.R.color.primary_text_dark);
        assertEquals(platform.getDefaultColor(), parsed.getDefaultColor());
        // A negative attribute id in a state set means the state is absent, so this asks for the
        // colour of a disabled view.
        int[] disabled = { -android.R.attr.state_enabled };
        // The 0 default is returned only when no item in the list matches the state set.
        assertEquals(platform.getColorForState(disabled, 0), parsed.getColorForState(disabled, 0));
    }

    @Test(expected = XmlPullParserException.class)
    public void refusesARootOtherThanSelector() throws Exception {
        // A layout resource is valid XML, but its root tag is not selector, which is what must
        // make createFromXml throw.
        android.content.res.XmlResourceParser notASelector = context.getResources().getLayout(android.R.layout.simple_list_item_1);
        ColorStateListInflater.createFromXml(context.getResources(), notASelector, null);
    }
}
