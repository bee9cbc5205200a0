/*
 * Turns a color state list XML resource into a ColorStateList. createFromXml moves to the root
 * element and checks that it is a selector. createFromXmlInner then walks the selector's children
 * and turns each item into one state spec and one color, with the color's alpha scaled. Theme
 * attribute references resolve only when a Theme is passed. In AppCompatResources, the caller
 * closes the parser.
 */
package android.support.v7.b.a;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import com.ELBETIX.StarTracker.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class ColorStateListInflater
{
  /**
   * Parses a color state list from XML whose root element must be selector; any other root, or no
   * element at all, throws XmlPullParserException.
   */
  public static ColorStateList createFromXml(Resources paramResources, XmlPullParser paramXmlPullParser, Resources.Theme paramTheme)
    throws IOException, XmlPullParserException
  {
    // The attribute set reads from the parser's current element, so it follows each item as the
    // parser moves forward.
    AttributeSet localAttributeSet = Xml.asAttributeSet(paramXmlPullParser);
    int type;
    // Skips text and comments until the first START_TAG or END_DOCUMENT.
    do
    {
      // The first next() moves past the document start, so the loop also reaches a root that is
      // the very first event.
      type = paramXmlPullParser.next();
    } while ((type != XmlPullParser.START_TAG) && (type != XmlPullParser.END_DOCUMENT));
    if (type != XmlPullParser.START_TAG) {
      // An empty document, or one holding only text or comments, ends here.
      throw new XmlPullParserException("No start tag found");
    }
    String str = paramXmlPullParser.getName();
    if (!str.equals("selector")) {
      throw new XmlPullParserException(paramXmlPullParser.getPositionDescription() + ": invalid color state list tag " + str);
    }
    // The parser is left on the selector's start tag, and its depth fixes the item depth used
    // inside.
    return createFromXmlInner(paramResources, paramXmlPullParser, localAttributeSet, paramTheme);
  }
  
  /**
   * Reads each item child of the selector into parallel arrays of state specs and colors, in
   * document order.
   */
  private static ColorStateList createFromXmlInner(Resources paramResources, XmlPullParser paramXmlPullParser, AttributeSet paramAttributeSet, Resources.Theme paramTheme)
    throws IOException, XmlPullParserException
  {
    // Only items exactly one level below the selector count; deeper or other tags are skipped.
    int innerDepth = 1 + paramXmlPullParser.getDepth();
    // Starts with room for 20 entries; entry n of stateSpecs always pairs with entry n of colors.
    int[][] stateSpecs = new int[20][];
    int[] colors = new int[stateSpecs.length];
    int listSize = 0;
    for (;;)
    {
      // next() also returns TEXT and other events; only START_TAG and END_TAG matter below.
      int type = paramXmlPullParser.next();
      if (type == XmlPullParser.END_DOCUMENT) {
        break;
      }
      int depth = paramXmlPullParser.getDepth();
      // An END_TAG shallower than the items closes the selector and ends parsing.
      if ((depth < innerDepth) && (type == XmlPullParser.END_TAG)) {
        break;
      }
      // A start tag here can only sit at exactly innerDepth, since a shallower one could only come
      // after the selector's end, which has already stopped the loop.
      if ((type == XmlPullParser.START_TAG) && (depth <= innerDepth) && (paramXmlPullParser.getName().equals("item")))
      {
        TypedArray localTypedArray;
        // Without a theme, theme attribute references in the item cannot be resolved.
        if (paramTheme == null) {
          localTypedArray = paramResources.obtainAttributes(paramAttributeSet, R.styleable.ColorStateListItem);
        } else {
          localTypedArray = paramTheme.obtainStyledAttributes(paramAttributeSet, R.styleable.ColorStateListItem, 0, 0);
        }
        // Used when the item has no color attribute.
        int color = localTypedArray.getColor(R.styleable.ColorStateListItem_android_color, Color.MAGENTA);
        // A multiplier of 1.0 leaves the color's own alpha as it is, because round(alpha * 1)
        // equals alpha.
        float alphaMod = 1.0F;
        // The first of the two attributes present wins; with neither, the alpha multiplier stays
        // 1.
        if (localTypedArray.hasValue(R.styleable.ColorStateListItem_android_alpha)) {
          alphaMod = localTypedArray.getFloat(R.styleable.ColorStateListItem_android_alpha, 1.0F);
        } else if (localTypedArray.hasValue(R.styleable.ColorStateListItem_alpha)) {
          alphaMod = localTypedArray.getFloat(R.styleable.ColorStateListItem_alpha, 1.0F);
        }
        // Recycled before the raw attributes are scanned; the TypedArray must not be read after
        // this.
        localTypedArray.recycle();
        int stateCount = 0;
        // stateSpec is sized for every attribute on the item as an upper bound, and stateCount
        // records how many slots are filled.
        int attributeCount = paramAttributeSet.getAttributeCount();
        int[] stateSpec = new int[attributeCount];
        for (int index = 0; index < attributeCount; index++)
        {
          int stateResId = paramAttributeSet.getAttributeNameResource(index);
          // The color attribute and both alpha attributes are values, not states, so they stay out
          // of the spec.
          if ((stateResId != android.R.attr.color) && (stateResId != android.R.attr.alpha) && (stateResId != R.attr.alpha))
          {
            // states set to false are stored negated
            if (!paramAttributeSet.getAttributeBooleanValue(index, false)) {
              // A negative entry matches only when that state is absent, so state_pressed="false"
              // matches an unpressed view.
              stateResId = -stateResId;
            }
            stateSpec[stateCount] = stateResId;
            stateCount++;
          }
        }
        // A spec with no states matches every state, and earlier items win, so such an item
        // belongs last.
        int[] trimmedStateSpec = StateSet.trimStateSet(stateSpec, stateCount);
        // The alpha passed on is the color's alpha scaled by alphaMod: 255 with 0.5 gives
        // round(127.5) = 128.
        colors = GrowingArrayUtils.append(colors, listSize, ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alphaMod)));
        // Both arrays are appended at the same listSize, so they grow together and keep entry n
        // paired; at 20 entries, for example, both grow to 40.
        stateSpecs = GrowingArrayUtils.append(stateSpecs, listSize, trimmedStateSpec);
        listSize++;
      }
    }
    // Copies to exact-size arrays because the working arrays may be longer than listSize; an empty
    // selector gives zero entries.
    int[] resultColors = new int[listSize];
    int[][] resultStateSpecs = new int[listSize][];
    System.arraycopy(colors, 0, resultColors, 0, listSize);
    System.arraycopy(stateSpecs, 0, resultStateSpecs, 0, listSize);
    return new ColorStateList(resultStateSpecs, resultColors);
  }
}
