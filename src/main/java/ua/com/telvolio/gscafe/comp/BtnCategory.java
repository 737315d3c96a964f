/*
 * Builds a fixed category tile from a Category: either its image with the name in a band along the
 * bottom, or the name alone, centered in large text on the category color. The constructor lays
 * out the children first, then sets a background whose fill and border come from the category
 * color and change while pressed.
 */
package ua.com.telvolio.gscafe.comp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ua.com.telvolio.gscafe.ImageLoader;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.obj.Category;

public class BtnCategory extends RelativeLayout {

    private Category category;
    private ImageLoader imageLoader;

    /**
     * Used both as inner padding and as the border stroke width in pixels, so children stay clear
     * of the border.
     */
    private int padding = 2;

    public BtnCategory(Context context, Category category, ImageLoader imageLoader) {
        super(context);

        this.category = category;
        this.imageLoader = imageLoader;

        init();
        setColors();
    }


    /**
     * Fades the whole tile to 70% opacity while pressed, on top of the pressed background state.
     */
    public void setPressed(boolean pressed){
        super.setPressed(pressed);
        if (pressed==true){
            this.setAlpha(0.7f);
        } else {
            this.setAlpha(1.0f);
        }
    }

    public Category getCategory() {
        return this.category;
    }

    private void init(){
        setPadding(padding, padding, padding, padding);

        TextView tvName = new TextView(this.getContext());
        tvName.setText(this.category.getName());
        tvName.setPadding(5, 4, 5, 4);

        if (this.category.hasImage()){
            ImageView ivImage = new ImageView(this.getContext());
            this.imageLoader.getImage(ivImage, this.category.getImage());

            addView(ivImage, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ivImage.setAdjustViewBounds(true);

            addView(tvName, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvName.setBackgroundColor(getResources().getColor(R.color.colorCategoryNameBG));
            ((RelativeLayout.LayoutParams)tvName.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            int color = this.category.getColor();
            // Light background gets dark text
            if ((~Color.red(color) + ~Color.green(color) + ~Color.blue(color)) / 3 < -200) {
                tvName.setTextColor(Color.BLACK);
            } else {
                tvName.setTextColor(Color.WHITE);
            }
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.btn_menu_text_size_large));
            tvName.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

            addView(tvName, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Derives four shades of the category color by alpha only: fill 200 and border 255 normally,
     * 100 and 200 when pressed; the border is padding pixels wide.
     */
    private void setColors() {
        int color = this.category.getColor();

        int bgColorAlpha = 200;
        int bgColorAlphaPressed = 100;
        int strokeColorAlpha = 255;
        int strokeColorAlphaPressed = 200;

        int bgColor = Color.argb(bgColorAlpha, Color.red(color), Color.green(color), Color.blue(color));
        int bgColorPressed = Color.argb(bgColorAlphaPressed, Color.red(color), Color.green(color), Color.blue(color));
        int strokeColor = Color.argb(strokeColorAlpha, Color.red(color), Color.green(color), Color.blue(color));
        int strokeColorPressed = Color.argb(strokeColorAlphaPressed, Color.red(color), Color.green(color), Color.blue(color));

        StateListDrawable stateListDrawable = new StateListDrawable();
        GradientDrawable shapeDrawableN = new GradientDrawable();
        shapeDrawableN.setColor(bgColor);
        shapeDrawableN.setStroke(padding, strokeColor);
        GradientDrawable shapeDrawableP = new GradientDrawable();
        shapeDrawableP.setColor(bgColorPressed);
        shapeDrawableP.setStroke(padding, strokeColorPressed);
        // The pressed entry must come before the wildcard, because StateListDrawable uses the
        // first matching state and the wildcard matches every state.
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, shapeDrawableP);
        stateListDrawable.addState(StateSet.WILD_CARD, shapeDrawableN);

        this.setBackgroundDrawable(stateListDrawable);
    }

}
