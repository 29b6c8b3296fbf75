/*
 * Holds the app's colour constants and builds styled views in code, with no layouts or resources.
 * Every size passes through dp, so a value given to card, button, input or spacer is scaled by
 * screen density before Android sees it. The button and input factories share one stroke colour
 * and corner radius, and buttons get their pressed look from clickable. Icon draws a filled shape
 * for a name on a canvas, plus a caption for the two names that stand alone as buttons.
 */
package ca.zalridex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's look in one place: its colours, and factories for the views every screen is built
 * from. Sizes are in dp and text sizes in sp.
 */
final class Design {
    /**
     * Packed ARGB ints as Android's Color expects; the leading ff byte makes each fully opaque.
     * NAVY, BLUE, INK and MUTED are used by the factories below for button text, button fill,
     * input text and hints.
     */
    static final int NAVY = 0xff0b2a4a;
    static final int BLUE = 0xff1688c4;
    static final int ICE = 0xfff3fafd;
    static final int ORANGE = 0xfff28c28;
    static final int INK = 0xff1d2b3a;
    static final int MUTED = 0xff6b7c8c;

    private Design() {}

    /**
     * Scales by display density and rounds to the nearest pixel; at density 2.75, 18 dp gives
     * 49.5, which Math.round turns into 50.
     */
    static int dp(Context context, float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    static LinearLayout column(Context context) { LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * Children are centred vertically, so an icon and a text of different heights line up on one
     * axis.
     */
    static LinearLayout row(Context context) { LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }

    /**
     * Built on column, so its children stack; the white background has 21 dp corners and 18 dp of
     * padding on every side.
     */
    static LinearLayout card(Context context) {
        LinearLayout card = column(context);
        card.setBackground(shape(context, Color.WHITE, 21));
        card.setPadding(dp(context, 18), dp(context, 18), dp(context, 18), dp(context, 18));
        return card;
    }

    /**
     * setTextSize(float) reads its argument as sp. A false bold leaves the TextView's default
     * typeface in place rather than forcing a regular one.
     */
    static TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value); text.setTextSize(sp); text.setTextColor(color);
        if (bold) text.setTypeface(Typeface.DEFAULT_BOLD);
        return text;
    }

    /** Primary buttons are filled blue with white text; secondary ones are white with navy text. */
    static TextView button(Context context, String label, boolean primary) {
        // Text is fixed at 14 sp and bold for both kinds; only its colour depends on primary.
        TextView button = text(context, label, 14, primary ? Color.WHITE : NAVY, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(context, 16), dp(context, 13), dp(context, 16), dp(context, 13));
        // The background goes through clickable rather than setBackground, so both kinds also get
        // the pressed overlay and become clickable; the 14 dp radius matches that overlay's
        // corners.
        clickable(context, button, primary ? shape(context, BLUE, 14) : outline(context, Color.WHITE, 14, 0xffc9dfea));
        return button;
    }

    /**
     * The EditText's own background is replaced with the same 1 dp outline and stroke colour the
     * secondary button uses, so fields and buttons match.
     */
    static EditText input(Context context, String hint, int inputType) {
        EditText input = new EditText(context);
        input.setHint(hint); input.setInputType(inputType);
        input.setTextSize(14); input.setTextColor(INK); input.setHintTextColor(MUTED);
        input.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
        input.setBackground(outline(context, Color.WHITE, 14, 0xffc9dfea));
        return input;
    }

    /**
     * The height is in dp and the width fills the parent; LinearLayout params mean it is meant to
     * sit inside column or row.
     */
    static View spacer(Context context, int height) {
        View spacer = new View(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, height)));
        return spacer;
    }

    /**
     * Despite the name, both width and height are set, each converted from dp.
     */
    static LinearLayout.LayoutParams width(Context context, int widthDp, int heightDp) { return new LinearLayout.LayoutParams(dp(context, widthDp), dp(context, heightDp)); }

    static GradientDrawable shape(Context context, int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color); shape.setCornerRadius(dp(context, radius));
        return shape;
    }

    /** Runs from the start colour on the left to the end colour on the right. */
    static GradientDrawable gradient(Context context, int start, int end, float radius) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { start, end });
        gradient.setCornerRadius(dp(context, radius));
        return gradient;
    }

    /**
     * Starts from shape and adds a 1 dp border in the stroke colour, so the fill and corners
     * follow shape.
     */
    static GradientDrawable outline(Context context, int fill, int radius, int stroke) {
        GradientDrawable outline = shape(context, fill, radius);
        outline.setStroke(dp(context, 1), stroke);
        return outline;
    }

    /** Gives the view its background and a darker overlay while it is pressed. */
    static void clickable(Context context, View view, Drawable background) {
        view.setBackground(background);
        StateListDrawable pressed = new StateListDrawable();
        pressed.addState(new int[] { android.R.attr.state_pressed }, shape(context, 0x33000000, 14));
        view.setForeground(pressed);
        view.setClickable(true); view.setFocusable(true);
    }

    /**
     * One plain solid shape per icon name. back and bell stand alone as buttons, so they also
     * carry a short word. The name is the content description.
     */
    static final class Icon extends View {
        private final String name;
        /**
         * One Paint serves both the shape and the caption; the caption's text size is set just
         * before the text is drawn in onDraw.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(Context context, String name, int color) {
            super(context);
            this.name = name;
            paint.setColor(color);
            // Centre alignment makes the x given to drawText the middle of the caption, so it
            // lines up with the shape above.
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            setContentDescription(name);
        }

        @Override protected void onDraw(Canvas canvas) {
            String word = name.equals("back") ? "Back" : name.equals("bell") ? "Alerts" : null;
            // s is the size of the icon's square: half the shorter side, or 36% when a caption
            // must fit below. For a 100 by 100 back icon, s is 36, the shape centres at y 38, and
            // the caption is 22 px on a baseline at 86.
            float w = getWidth(), h = getHeight(), s = Math.min(w, h) * (word == null ? 0.5f : 0.36f);
            float x = w / 2, y = word == null ? h / 2 : h * 0.38f;
            Path path = new Path();
            // Each case fits its path inside an s by s square centred on (x, y). Unknown names
            // fall to a smaller square two thirds of s wide.
            switch (name) {
                case "back": path.moveTo(x - s / 2, y); path.lineTo(x + s / 2, y - s / 2); path.lineTo(x + s / 2, y + s / 2); break;
                case "arrow": path.moveTo(x + s / 2, y); path.lineTo(x - s / 2, y - s / 2); path.lineTo(x - s / 2, y + s / 2); break;
                // The arc is the upper half of a circle, and the rectangle below the centre line,
                // s/4 tall, forms the bell's base.
                case "bell": path.addArc(x - s / 2, y - s / 2, x + s / 2, y + s / 2, 180, 180); path.addRect(x - s / 2, y, x + s / 2, y + s / 4, Path.Direction.CW); break;
                case "home": path.moveTo(x, y - s / 2); path.lineTo(x + s / 2, y); path.lineTo(x + s / 2, y + s / 2); path.lineTo(x - s / 2, y + s / 2); path.lineTo(x - s / 2, y); break;
                case "search": path.addCircle(x, y, s / 2, Path.Direction.CW); break;
                case "jobs": path.addRect(x - s / 2, y - s / 3, x + s / 2, y + s / 2, Path.Direction.CW); break;
                case "user": path.addOval(x - s / 3, y - s / 2, x + s / 3, y + s / 2, Path.Direction.CW); break;
                case "spark": path.moveTo(x, y - s / 2); path.lineTo(x + s / 2, y); path.lineTo(x, y + s / 2); path.lineTo(x - s / 2, y); break;
                case "chat": path.addRoundRect(x - s / 2, y - s / 2.5f, x + s / 2, y + s / 2.5f, s / 4, s / 4, Path.Direction.CW); break;
                // Two bars s/4 thick cross at the centre; they overlap, so the fill covers the
                // middle once.
                case "plus": path.addRect(x - s / 2, y - s / 8, x + s / 2, y + s / 8, Path.Direction.CW); path.addRect(x - s / 8, y - s / 2, x + s / 8, y + s / 2, Path.Direction.CW); break;
                default: path.addRect(x - s / 3, y - s / 3, x + s / 3, y + s / 3, Path.Direction.CW); break;
            }
            // Paint's default fill style closes open paths such as the arrows and the bell arc
            // into solid shapes.
            canvas.drawPath(path, paint);
            // The caption's size and baseline are fractions of the view height, so it scales with
            // the view.
            if (word != null) { paint.setTextSize(h * 0.22f); canvas.drawText(word, x, h * 0.86f, paint); }
        }
    }
}
