/*
 * Builds an Android view tree at runtime from a layout XML stream read with a SAX parser. Each
 * start tag for LinearLayout, RelativeLayout, TextView or ImageView creates a view and adds it to
 * the innermost open container. Containers are pushed on a stack when they open and popped when
 * their end tag arrives, so parentView always tracks the current nesting level. Each view gets its
 * own type's attributes, then layout params chosen by its parent's type, then common attributes
 * that register its id. Callers read the root and the id map through the getters once parse
 * returns.
 */
package calnevio.truckaccess.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.BadgeView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse state lives in instance fields and is never reset, so a second parse on the same instance
 * adds its ids to the same map and replaces rootView.
 */
public class LayoutInflater2 {

    /**
     * Maps id names, with any "@+id/" prefix removed, to the views created for them. It is filled
     * by applyCommonAttributes and read by findViewById for RelativeLayout rules. A repeated id
     * replaces the earlier entry.
     */
    private HashMap<String, View> viewsById;
    /**
     * Null before the root opens and again after it closes. TextView and ImageView elements must
     * sit inside a layout element, because they are added to this field without a null check.
     */
    private ViewGroup parentView; // current parent container
    /**
     * Cleared at every start tag, so it refers only to the view created for the element being
     * handled.
     */
    private View currentView; // current view parsed
    /**
     * Holds the enclosing parent of each open container. The root pushes null, and its end tag
     * pops that null back.
     */
    private Stack<ViewGroup> parentStack;
    /**
     * Used only for TextViews whose element has no textColor attribute at all.
     */
    private boolean hasDefaultTextColor = false;
    private int defaultTextColor;
    private Context context;

    /**
     * Set only when a layout element opens with no parent, so the root is always a LinearLayout or
     * RelativeLayout.
     */
    private View rootView;

    public HashMap<String, View> getViewsById() {
        return viewsById;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * When this is Etape, TextViews are made selectable and their links are highlighted.
     */
    private ModelManager.ModelType stepType;

    public LayoutInflater2(Context context, ModelManager.ModelType stepType) {
        this.context = context;
        this.viewsById = new HashMap<>();
        parentStack = new Stack<>();
        this.stepType = stepType;
    }

    /**
     * Must be called before parse to affect the views it creates. It applies to both text and hint
     * color.
     */
    public void setDefaultTextColor(int color) {
        defaultTextColor = color;
        hasDefaultTextColor = true;
    }


    /**
     * Effectue le parsing à partir d'un fichier XML de layout
     *
     * @throws IOException
     */
    public void parse(InputStream in) throws IOException {
        // SAX and parser-configuration errors are printed and swallowed, so parse returns normally
        // with whatever views were built before the error. IOExceptions from reading still
        // propagate, after the stream is closed.
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            try {
                // Turning off external entities stops the parser from loading content the document
                // points to outside itself. Parsers that lack these features throw SAXException,
                // which is ignored so parsing still goes ahead.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // feature not supported by this parser
            }
            // A parser that is not namespace-aware may give an empty localName; the element name is
            // then the qName.
            DefaultHandler handler = new DefaultHandler() {
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    onStartElement(uri, localName.isEmpty() ? qName : localName, qName, attributes);
                }

                public void endElement(String uri, String localName, String qName) {
                    onEndElement(uri, localName.isEmpty() ? qName : localName, qName);
                }
            };

            xr.setContentHandler(handler);
            // Each SAX callback goes to onStartElement or onEndElement, which build the tree in
            // document order.
            xr.parse(new InputSource(new BufferedInputStream(in)));
        } catch (SAXException e) {
            // Views created before the failure stay attached, and rootView may already be set.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } finally {
            try {
                // The caller's stream is closed on every path, including failure, so it cannot be
                // read again afterwards.
                in.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }


    /**
     * Tags are matched against the simple class names, so they must read exactly "LinearLayout",
     * "TextView" and so on. Unknown tags create no view and leave the parent stack alone. The
     * LinearLayout test is a separate if, so a LinearLayout tag then falls through the following
     * if/else chain without matching, and currentView stays the new layout.
     */
    private void onStartElement(String uri, String localName, String qName, Attributes attributes) {
        currentView = null;
        //linearlayout
        if (LinearLayout.class.getSimpleName().equals(localName)) {
            // Pushed before parentView is replaced, so onEndElement can restore the enclosing
            // container.
            parentStack.push(parentView);
            currentView = currentView = new LinearLayout(context);
            // A nested layout gets params matching its parent's type. The root instead gets
            // AbsListView params, the kind a list row needs. applyLayoutParams still sees the
            // enclosing parent here, because parentView is reassigned only afterwards.
            if (parentView != null) {
                parentView.addView(currentView);
                applyLinearAttributes((LinearLayout) currentView, attributes);
                applyLayoutParams(currentView, attributes);
            } else {
                rootView = currentView;
                applyLinearAttributes((LinearLayout) currentView, attributes);
                applyListLayoutParams(currentView, attributes);
            }

            parentView = (ViewGroup) currentView;
        }

        // For a RelativeLayout, only layout params and the common attributes apply; no
        // layout-specific attributes are read.
        if (RelativeLayout.class.getSimpleName().equals(localName)) {
            parentStack.push(parentView);
            currentView = new RelativeLayout(context);
            if (parentView != null) {
                parentView.addView(currentView);
                applyLayoutParams(currentView, attributes);
            } else {
                rootView = currentView;
                applyListLayoutParams(currentView, attributes);
            }
            parentView = (ViewGroup) currentView;
            //textview
        } else if (TextView.class.getSimpleName().equals(localName)) {
            currentView = new TextView(context);
            parentView.addView(currentView);
            applyTextAttributes((TextView) currentView, attributes);
            applyLayoutParams(currentView, attributes);
            //imageview
        } else if (ImageView.class.getSimpleName().equals(localName)) {
            // A non-empty displayQuery makes a BadgeView tagged with the query string. It is cast
            // to ImageView below, so it receives the same image attributes.
            String dispQuery = attributes.getValue("displayQuery");
            if (dispQuery != null && !dispQuery.isEmpty()) {
                currentView = new BadgeView(context);
                currentView.setTag(dispQuery);
            } else {
                currentView = new ImageView(context);
            }
            parentView.addView(currentView);
            applyImageAttributes((ImageView) currentView, attributes);
            applyLayoutParams(currentView, attributes);
        }

        //puis à la toute fin : on applique les attributs communs (surtout l'id afin de déclencher le cumul des id des views)
        if (currentView != null) {
            // Runs after the type-specific step, so when this step sets an ImageView background it
            // replaces the one applyImageAttributes set.
            applyCommonAttributes(currentView, attributes);
        }
    }

    /**
     * Applique les attributs propres aux imageView
     *
     * @param image
     * @param atts
     */
    private void applyImageAttributes(ImageView image, Attributes atts) {
        // Dimensions from DimensionParser are truncated to int. A single padding value is applied
        // to all four sides.
        String maxHeight = atts.getValue("maxHeight");
        String maxWidth = atts.getValue("maxWidth");
        String padding = atts.getValue("padding");
        String scaleType = atts.getValue("scaleType");
        String src = atts.getValue("src");
        String background = atts.getValue("background");
        String adjustViewBounds = atts.getValue("adjustViewBounds");
        String tint = atts.getValue("tint");

        if (maxHeight != null)
            image.setMaxHeight((int) DimensionParser.parseDimension(maxHeight));
        if (maxWidth != null)
            image.setMaxWidth((int) DimensionParser.parseDimension(maxWidth));
        if (padding != null) {
            int pad = (int) DimensionParser.parseDimension(padding);
            image.setPadding(pad, pad, pad, pad);
        }
        // An unrecognized scaleType keeps the ImageView's default.
        if (scaleType != null) {
            if (scaleType.equals("fitCenter"))
                image.setScaleType(ScaleType.FIT_CENTER);
            else if (scaleType.equals("fitXY"))
                image.setScaleType(ScaleType.FIT_XY);
            else if (scaleType.equals("center"))
                image.setScaleType(ScaleType.CENTER);
            else if (scaleType.equals("centerInside"))
                image.setScaleType(ScaleType.CENTER_INSIDE);
            else if (scaleType.equals("centerCrop"))
                image.setScaleType(ScaleType.CENTER_CROP);
            else if (scaleType.equals("fitEnd"))
                image.setScaleType(ScaleType.FIT_END);
            else if (scaleType.equals("fitStart"))
                image.setScaleType(ScaleType.FIT_START);
            else if (scaleType.equals("matrix"))
                image.setScaleType(ScaleType.MATRIX);
        }
        // The match is exact and case-sensitive: any value other than "true" turns
        // adjustViewBounds off.
        if (adjustViewBounds != null)
            image.setAdjustViewBounds(adjustViewBounds.equals("true"));

        // Values starting with "#" go to Color.parseColor, which is not wrapped in try here, so an
        // invalid color throws IllegalArgumentException out of parse. Other values go through
        // resolveDrawable.
        if (background != null) {
            if (background.startsWith("#"))
                image.setBackgroundColor(Color.parseColor(background));
            else if (background.startsWith("@color/"))
                image.setBackgroundColor(resolveDrawable(background));
            else
                image.setBackgroundResource(resolveDrawable(background));
        }

        // resolveDrawable returns 0 for an unknown name.
        if (src != null) {
            image.setImageResource(resolveDrawable(src));
        }

        // c stays null for a tint in any other form, and then no filter is set. A BadgeView stores
        // the color as its default filter and applies it. Any other ImageView gets a plain color
        // filter.
        if (tint != null) {
            Integer c = null;

            if (tint.startsWith("#"))
                c = Color.parseColor(tint);
            else if (tint.startsWith("@color/"))
                c = ContextCompat.getColor(context, resolveDrawable(tint));

            if (c != null) {
                if (image instanceof BadgeView) {
                    BadgeView b = ((BadgeView) image);
                    b.setDefaultColorFilter(c);
                    b.applyDefaultColorFilter();
                } else
                    image.setColorFilter(c);
            }
        }
    }

    public static int resolveDrawable(String resId2) {
        if (resId2.equals("@drawable/charg"))
            return R.drawable.planning_8_chargement;
        else if (resId2.equals("@drawable/livr"))
            return R.drawable.planning_9_livraison;
        else if (resId2.equals("@drawable/zero"))
            return R.drawable.actionbar_background;
        else if (resId2.equals("@drawable/icon_marchandise"))
            return R.drawable.icon_marchandise;
        else if (resId2.equals("@drawable/icon_build"))
            return R.drawable.detail_d_une_mission_plot_bleu;
        else {
            String resType = "drawable";

            int pos = resId2.indexOf("/");
            // pos > 0 also sends a value that starts with "/" to the default branch, with the full
            // string as the name.
            if (pos > 0) { //resId = "@drawable/xxxxx" : on sépare le type de ressource et le nom
                resType = resId2.substring(0, pos);
                // Every '@' is removed, not only the leading one.
                resType = resType.replace("@", "");
                resId2 = resId2.substring(pos + 1);
            }


            int id = 0;
            try {
                Context context = TruckAccessMobileApplication.getAppContext();
                Resources res = context.getResources();
                id = res.getIdentifier(resId2, resType, context.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return id;
        }
    }

    /**
     * Applique les attributs propres aux textView
     *
     * @param view
     * @param atts
     */
    private void applyTextAttributes(TextView view, Attributes atts) {
        // Both text color and hint color are set from the same value, so hints take the text
        // color.
        String textColor = atts.getValue("textColor");
        String text = JsonUtils.resolveLocalized(atts.getValue("text"), context);
        String textStyle = atts.getValue("textStyle");
        String textSize = atts.getValue("textSize");
        String textAppearance = atts.getValue("textAppearance");
        String gravity = atts.getValue("gravity");
        String rotation = atts.getValue("rotation");
        String hint = atts.getValue("hint");
        String textIsSelectable = atts.getValue("textIsSelectable");
        String contentHighlight = atts.getValue("contentHighlight");

        if (text != null)
            view.setText(text);

        // A textColor in any other form sets nothing. The default color is not used then either,
        // since it applies only when the attribute is absent.
        if (textColor != null) {
            if (textColor.startsWith("#")) {
                int textColorParse;
                try {
                    textColorParse = Color.parseColor(textColor);
                    view.setTextColor(textColorParse);
                    view.setHintTextColor(textColorParse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (textColor.startsWith("@color/")) {
                try {
                    // resolveDrawable splits "@color/name" into type "color", so this finds a
                    // color resource. When the lookup yields 0, nothing is set.
                    int resId = resolveDrawable(textColor);
                    if (resId != 0) {
                        int textColorParse = ContextCompat.getColor(context, resId);
                        view.setTextColor(textColorParse);
                        view.setHintTextColor(textColorParse);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (hasDefaultTextColor) {
                view.setTextColor(defaultTextColor);
                view.setHintTextColor(defaultTextColor);
            }
        }

        if (textStyle != null) {
            if (textStyle.equals("italic"))
                view.setTypeface(null, android.graphics.Typeface.ITALIC);
            else if (textStyle.equals("bold"))
                view.setTypeface(null, android.graphics.Typeface.BOLD);
            else if ((textStyle.equals("italic|bold")) || (textStyle.equals("bold|italic")))
                view.setTypeface(null, android.graphics.Typeface.BOLD_ITALIC);
        }

        // Only this one textAppearance is recognized, and it is mapped to an 18sp size. A textSize
        // attribute, applied below, overrides it.
        if ((textAppearance != null) && (textAppearance.equals("?android:attr/textAppearanceMedium")))
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionParser.parseDimension("18sp"));

        // Float.parseFloat is not guarded, so a non-numeric rotation throws NumberFormatException.
        if (rotation != null)
            view.setRotation(Float.parseFloat(rotation));

        // The parsed dimension is passed with COMPLEX_UNIT_PX, so DimensionParser's result is
        // treated as pixels.
        if (textSize != null)
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionParser.parseDimension(textSize));

        if (gravity != null)
            view.setGravity(parseGravity(gravity));

        if (hint != null)
            view.setHint(hint);

        // For Etape steps, both flags default to true when their attribute is missing. Only the
        // exact string "true" keeps them on when the attribute is present.
        if (stepType.equals(ModelManager.ModelType.Etape)) {
            view.setTextIsSelectable((textIsSelectable == null || textIsSelectable.equals("true")));


            if (contentHighlight == null || (contentHighlight.equals("true"))) {
                // highlight all link kinds: urls, e-mails, phone numbers and map addresses
                view.setAutoLinkMask(Linkify.ALL);
                // Setting the text again makes the new auto-link mask apply to text that was set
                // before the mask.
                view.setText(view.getText());
            }
        }
    }

    /**
     * Applique les attributs propres aux linearLayout
     *
     * @param view
     * @param atts
     */
    private void applyLinearAttributes(LinearLayout view, Attributes atts) {
        // An unknown orientation keeps the LinearLayout's default.
        String orientation = atts.getValue("orientation");
        String gravity = atts.getValue("gravity");

        if (orientation != null) {
            if (orientation.equals("horizontal"))
                view.setOrientation(LinearLayout.HORIZONTAL);
            else if (orientation.equals("vertical"))
                view.setOrientation(LinearLayout.VERTICAL);
        }

        if (gravity != null)
            view.setGravity(parseGravity(gravity));
    }

    /**
     * Applique les attributs communs à toutes les views (en particulier l'id)
     *
     * @param view
     * @param atts
     */
    private void applyCommonAttributes(View view, Attributes atts) {
        // Common attributes run last for every created view, so the id is registered only after
        // the view's own layout params are built.
        String visibility = atts.getValue("visibility");
        String ID = atts.getValue("id");
        String background = atts.getValue("background");

        // The view gets a freshly generated id, not a resource id. Example: "@+id/title" is stored
        // under "title". An id without that prefix is stored as written.
        if (ID != null) {
            if (ID.startsWith("@+id/"))
                ID = ID.substring(5);
            view.setId(View.generateViewId());
            viewsById.put(ID, view);
        }
        if (visibility != null) {
            if (visibility.equals("gone"))
                view.setVisibility(View.GONE);
            else if (visibility.equals("visible"))
                view.setVisibility(View.VISIBLE);
            else if (visibility.equals("invisible"))
                view.setVisibility(View.INVISIBLE);
        }
        if (background != null) {
            if (background.startsWith("#")) {
                try {
                    //sert à construire les couleurs en entier ARGB

                    view.setBackgroundColor(Color.parseColor(background));
                } catch (Exception e) {
                    //l'argument n'est pas une couleur ; on ne fait rien
                    Log.e("truckaccess PARSE", "Invalid color : " + background);
                }
            } else {
                //sinon, on cherche la ressource par son nom
                try {
                    // With a null default type, the name must carry its own type for getIdentifier
                    // to find it. A result of 0 leaves the background unchanged.
                    int resId = context.getResources().getIdentifier(background, null, context.getPackageName());
                    if (resId != 0) {
                        view.setBackgroundResource(resId);
                    }
                } catch (Exception e) {
                    //ressource introuvable ; on ne fait rien
                    Log.e("truckaccess PARSE", "Invalid ressource : " + background);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applique les layout params à partir des attributs layout_xx
     *
     * @param view
     * @param atts
     */
    private void applyListLayoutParams(View view, Attributes atts) {
        // Used only for the root. Only width and height are read, and padding, margins and gravity
        // are ignored. Only match_parent and wrap_content are keywords here; any other value,
        // fill_parent included, is passed to DimensionParser.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        String layoutWidth = atts.getValue("layout_width");
        String layoutHeight = atts.getValue("layout_height");

        if (layoutWidth != null) {
            if (layoutWidth.equals("match_parent"))
                params.width = LayoutParams.MATCH_PARENT;
            else if (layoutWidth.equals("wrap_content"))
                params.width = LayoutParams.WRAP_CONTENT;
            else
                params.width = (int) DimensionParser.parseDimension(layoutWidth);
        }
        if (layoutHeight != null) {
            if (layoutHeight.equals("match_parent"))
                params.height = LayoutParams.MATCH_PARENT;
            else if (layoutHeight.equals("wrap_content"))
                params.height = LayoutParams.WRAP_CONTENT;
            else
                params.height = (int) DimensionParser.parseDimension(layoutHeight);
        }
        view.setLayoutParams(params);
    }

    /**
     * Dispatches on the parent's type at call time, so it must run before parentView moves to a
     * newly opened container. Parents of any other type give the view no params.
     */
    private void applyLayoutParams(View view, Attributes atts) {
        if (parentView instanceof LinearLayout)
            applyLinearLayoutParams(view, atts);
        else if (parentView instanceof RelativeLayout)
            applyRelativeLayoutParams(view, atts);
    }

    /**
     * Applique les layout params à partir des attributs layout_xx
     *
     * @param view
     * @param atts
     */
    private void applyLinearLayoutParams(View view, Attributes atts) {
        // The padding value fills all four sides first, then the per-side attributes override it.
        // Example: padding="8dp" with paddingLeft="2dp" gives left 2dp and 8dp on the other sides,
        // after conversion. With no padding attribute, the view's existing padding is left as is.
        boolean flagCalculPadding = false;
        int paddingLeft = 0, paddingTop = 0, paddingRight = 0, paddingBottom = 0;
        // Width and height start at wrap_content when the attributes are absent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        String layout_width = atts.getValue("layout_width");
        String layout_height = atts.getValue("layout_height");
        String layout_gravity = atts.getValue("layout_gravity");
        String layout_marginLeft = atts.getValue("layout_marginLeft");
        String layout_marginRight = atts.getValue("layout_marginRight");
        String layout_marginTop = atts.getValue("layout_marginTop");
        String layout_marginBottom = atts.getValue("layout_marginBottom");
        String layout_weight = atts.getValue("layout_weight");
        String padding = atts.getValue("padding");
        String skeletonPaddingLeft = atts.getValue("paddingLeft");
        String skeletonPaddingRight = atts.getValue("paddingRight");
        String skeletonPaddingTop = atts.getValue("paddingTop");
        String skeletonPaddingBottom = atts.getValue("paddingBottom");

        //padding
        if (padding != null) {
            paddingLeft = (int) DimensionParser.parseDimension(padding);
            paddingTop = paddingLeft;
            paddingRight = paddingLeft;
            paddingBottom = paddingLeft;
            flagCalculPadding = true;
        }

        if (skeletonPaddingLeft != null) {
            paddingLeft = (int) DimensionParser.parseDimension(skeletonPaddingLeft);
            flagCalculPadding = true;
        }

        if (skeletonPaddingRight != null) {
            paddingRight = (int) DimensionParser.parseDimension(skeletonPaddingRight);
            flagCalculPadding = true;
        }

        if (skeletonPaddingTop != null) {
            paddingTop = (int) DimensionParser.parseDimension(skeletonPaddingTop);
            flagCalculPadding = true;
        }

        if (skeletonPaddingBottom != null) {
            paddingBottom = (int) DimensionParser.parseDimension(skeletonPaddingBottom);
            flagCalculPadding = true;
        }

        if (flagCalculPadding) {
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        // fill_parent is accepted as an alias of match_parent. Anything else is parsed as a
        // dimension.
        if (layout_width != null) {
            if (layout_width.equals("match_parent"))
                params.width = LayoutParams.MATCH_PARENT;
            else if (layout_width.equals("fill_parent"))
                params.width = LayoutParams.MATCH_PARENT;
            else if (layout_width.equals("wrap_content"))
                params.width = LayoutParams.WRAP_CONTENT;
            else
                params.width = (int) DimensionParser.parseDimension(layout_width);
        }

        if (layout_height != null) {
            if (layout_height.equals("match_parent"))
                params.height = LayoutParams.MATCH_PARENT;
            else if (layout_height.equals("fill_parent"))
                params.height = LayoutParams.MATCH_PARENT;
            else if (layout_height.equals("wrap_content"))
                params.height = LayoutParams.WRAP_CONTENT;
            else
                params.height = (int) DimensionParser.parseDimension(layout_height);
        }

        //margins

        if (layout_marginLeft != null)
            params.leftMargin = (int) DimensionParser.parseDimension(layout_marginLeft);
        if (layout_marginRight != null)
            params.rightMargin = (int) DimensionParser.parseDimension(layout_marginRight);
        if (layout_marginTop != null)
            params.topMargin = (int) DimensionParser.parseDimension(layout_marginTop);
        if (layout_marginBottom != null)
            params.bottomMargin = (int) DimensionParser.parseDimension(layout_marginBottom);

        // Float.parseFloat throws NumberFormatException on a non-numeric weight.
        if (layout_weight != null) {
            params.weight = Float.parseFloat(layout_weight);
        }

        // layout_gravity positions the view inside its LinearLayout parent, unlike gravity, which
        // positions the view's own content.
        if (layout_gravity != null)
            params.gravity = parseGravity(layout_gravity);


        view.setLayoutParams(params);
    }

    private View findViewById(String id) {
        if (id.startsWith("@id/"))
            id = id.substring(4);
        return viewsById.get(id);
    }

    /**
     * Returns 0 for an unknown id. Every caller skips its rule on 0, so an unresolved reference is
     * logged and dropped.
     */
    private int resolveViewId(String id) {
        View view = findViewById(id);
        if (view != null) {
            return view.getId();
        } else {
            Log.e("GENERATE VIEW", "Id not found in RelativeLayout : " + id);
            return 0;
        }
    }

    /**
     * Applique les layout params à partir des attributs layout_xx
     *
     * @param view
     * @param atts
     */
    private void applyRelativeLayoutParams(View view, Attributes atts) {
        // Padding, size and margins follow the same rules as applyLinearLayoutParams. On top of
        // that come boolean parent rules and rules relative to other views.
        boolean flagCalculPadding = false;
        int padding_left = 0, padding_top = 0, padding_right = 0, padding_bottom = 0;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        String layout_width = atts.getValue("layout_width");
        String layout_height = atts.getValue("layout_height");
        String layout_marginLeft = atts.getValue("layout_marginLeft");
        String layout_marginRight = atts.getValue("layout_marginRight");
        String layout_marginTop = atts.getValue("layout_marginTop");
        String layout_marginBottom = atts.getValue("layout_marginBottom");
        String padding = atts.getValue("padding");
        String skeletonPaddingLeft = atts.getValue("paddingLeft");
        String skeletonPaddingRight = atts.getValue("paddingRight");
        String skeletonPaddingTop = atts.getValue("paddingTop");
        String skeletonPaddingBottom = atts.getValue("paddingBottom");
        String layout_alignParentTop = atts.getValue("layout_alignParentTop");
        String layout_alignParentBottom = atts.getValue("layout_alignParentBottom");
        String layout_alignParentLeft = atts.getValue("layout_alignParentLeft");
        String layout_alignParentRight = atts.getValue("layout_alignParentRight");
        String layout_centerInParent = atts.getValue("layout_centerInParent");
        String layout_centerHorizontal = atts.getValue("layout_centerHorizontal");
        String layout_centerVertical = atts.getValue("layout_centerVertical");
        String layout_below = atts.getValue("layout_below");
        String layout_above = atts.getValue("layout_above");
        String layout_toLeftOf = atts.getValue("layout_toLeftOf");
        String layout_toRightOf = atts.getValue("layout_toRightOf");

        //padding
        if (padding != null) {
            padding_left = (int) DimensionParser.parseDimension(padding);
            padding_top = padding_left;
            padding_right = padding_left;
            padding_bottom = padding_left;
            flagCalculPadding = true;
        }

        if (skeletonPaddingLeft != null) {
            padding_left = (int) DimensionParser.parseDimension(skeletonPaddingLeft);
            flagCalculPadding = true;
        }

        if (skeletonPaddingRight != null) {
            padding_right = (int) DimensionParser.parseDimension(skeletonPaddingRight);
            flagCalculPadding = true;
        }

        if (skeletonPaddingTop != null) {
            padding_top = (int) DimensionParser.parseDimension(skeletonPaddingTop);
            flagCalculPadding = true;
        }

        if (skeletonPaddingBottom != null) {
            padding_bottom = (int) DimensionParser.parseDimension(skeletonPaddingBottom);
            flagCalculPadding = true;
        }

        if (flagCalculPadding) {
            view.setPadding(padding_left, padding_top, padding_right, padding_bottom);
        }

        if (layout_width != null) {
            if (layout_width.equals("match_parent"))
                params.width = LayoutParams.MATCH_PARENT;
            else if (layout_width.equals("fill_parent"))
                params.width = LayoutParams.MATCH_PARENT;
            else if (layout_width.equals("wrap_content"))
                params.width = LayoutParams.WRAP_CONTENT;
            else
                params.width = (int) DimensionParser.parseDimension(layout_width);
        }

        if (layout_height != null) {
            if (layout_height.equals("match_parent"))
                params.height = LayoutParams.MATCH_PARENT;
            else if (layout_height.equals("fill_parent"))
                params.height = LayoutParams.MATCH_PARENT;
            else if (layout_height.equals("wrap_content"))
                params.height = LayoutParams.WRAP_CONTENT;
            else
                params.height = (int) DimensionParser.parseDimension(layout_height);
        }

        //margins
        if (layout_marginLeft != null)
            params.leftMargin = (int) DimensionParser.parseDimension(layout_marginLeft);
        if (layout_marginRight != null)
            params.rightMargin = (int) DimensionParser.parseDimension(layout_marginRight);
        if (layout_marginTop != null)
            params.topMargin = (int) DimensionParser.parseDimension(layout_marginTop);
        if (layout_marginBottom != null)
            params.bottomMargin = (int) DimensionParser.parseDimension(layout_marginBottom);

        // The value is lower-cased before comparing, so "TRUE" also counts. Any other value adds
        // no rule.
        if (layout_alignParentTop != null)
            if (layout_alignParentTop.toLowerCase().equals("true"))
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        if (layout_alignParentBottom != null)
            if (layout_alignParentBottom.toLowerCase().equals("true"))
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (layout_alignParentLeft != null)
            if (layout_alignParentLeft.toLowerCase().equals("true"))
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if (layout_alignParentRight != null)
            if (layout_alignParentRight.toLowerCase().equals("true"))
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (layout_centerInParent != null)
            if (layout_centerInParent.toLowerCase().equals("true"))
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
        if (layout_centerHorizontal != null)
            if (layout_centerHorizontal.toLowerCase().equals("true"))
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (layout_centerVertical != null)
            if (layout_centerVertical.toLowerCase().equals("true"))
                params.addRule(RelativeLayout.CENTER_VERTICAL);
        // Ids are registered only as their elements are parsed, so a view may refer only to
        // siblings earlier in the document. Example: a TextView with layout_below="@id/title"
        // works only if the "title" element came before it.
        if (layout_below != null) {
            int id = resolveViewId(layout_below);
            if (id != 0) {
                params.addRule(RelativeLayout.BELOW, id);
            }

        }
        if (layout_above != null) {
            int id = resolveViewId(layout_above);
            if (id != 0)
                params.addRule(RelativeLayout.ABOVE, id);
        }
        if (layout_toLeftOf != null) {
            int id = resolveViewId(layout_toLeftOf);
            if (id != 0)
                params.addRule(RelativeLayout.LEFT_OF, id);
        }
        if (layout_toRightOf != null) {
            int id = resolveViewId(layout_toRightOf);
            if (id != 0)
                params.addRule(RelativeLayout.RIGHT_OF, id);
        }
        // Params are built fresh for each element, so nothing carries over between views.
        view.setLayoutParams(params);
    }

    /**
     * Pops only for the two container tags, matching the pushes in onStartElement. After the
     * root's end tag, parentView is null again.
     */
    private void onEndElement(String uri, String localName, String qName) {
        if (LinearLayout.class.getSimpleName().equals(localName)
                || RelativeLayout.class.getSimpleName().equals(localName))
            parentView = parentStack.pop();
    }

    /**
     * Splits on "|" and ORs the matching flags together. Unknown tokens are ignored. Example:
     * "center_vertical|right" gives CENTER_VERTICAL | RIGHT. A string with no known token returns
     * 0, which is Gravity.NO_GRAVITY.
     */
    private int parseGravity(String gravity) {
        int r = 0;
        String[] vals = gravity.split("\\|");
        for (int i = 0; i < vals.length; i++) {
            String val = vals[i];
            if (val.equals("center_vertical"))
                r |= Gravity.CENTER_VERTICAL;
            else if (val.equals("center_horizontal"))
                r |= Gravity.CENTER_HORIZONTAL;
            else if (val.equals("right"))
                r |= Gravity.RIGHT;
            else if (val.equals("left"))
                r |= Gravity.LEFT;
            else if (val.equals("top"))
                r |= Gravity.TOP;
            else if (val.equals("bottom"))
                r |= Gravity.BOTTOM;
            else if (val.equals("center"))
                r |= Gravity.CENTER;
        }
        return r;
    }


}
