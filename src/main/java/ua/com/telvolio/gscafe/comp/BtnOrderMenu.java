/*
 * A reusable menu button that shows a product, a category or a divider, laid out either as a grid
 * tile or as a list row. The constructor only creates the image, name, price and divider-line
 * children. reInit(Category), reInit(Product) or initNull set the content, reset id, clickability
 * and visibility, and style the children. setViewMode(columns, lineIndex) then rearranges the same
 * children. The type field together with the product or category field decides every branch,
 * through isNull, isProduct and isCategory.
 */
package ua.com.telvolio.gscafe.comp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ua.com.telvolio.gscafe.ImageLoader;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.fragment.FragmentOrder;
import ua.com.telvolio.gscafe.obj.Category;
import ua.com.telvolio.gscafe.obj.Product;

@SuppressWarnings("deprecation")
public class BtnOrderMenu extends RelativeLayout {

    public enum TYPES {
        CATEGORY,
        PRODUCT,
        DIVIDER
    }

    private ImageView ivImage;
    private View hr;
    private TextView tvName;
    private TextView tvPrice;
    /**
     * Pixel size of the small name text, read once in init; initProduct and initCategory apply it
     * before a no-image tile switches to the large size.
     */
    private float nameTextSize;

    /**
     * Starts as CATEGORY with a null category, which isNull treats as empty until a reInit call
     * sets content.
     */
    private TYPES type = TYPES.CATEGORY;
    private Product product = null;
    private Category category = null;

    private ImageLoader imageLoader;

    private int padding = 2;

    public BtnOrderMenu(Context context, ImageLoader imageLoader) {
        super(context);
        this.imageLoader = imageLoader;

        init();
    }

    /**
     * A null category keeps type CATEGORY but makes isNull true, so the button is drawn as a
     * divider.
     */
    public void reInit(Category category) {
        this.category = category;
        this.product = null;
        this.type = TYPES.CATEGORY;
        reInit();
    }

    public void reInit(Product product) {
        this.product = product;
        this.category = null;
        this.type = TYPES.PRODUCT;
        reInit();
    }

    public void initNull() {
        this.category = null;
        this.product = null;
        this.type = TYPES.DIVIDER;

        reInit();
    }

    private void reInit() {
        // Clears what the previous content set: id 0, not clickable, line hidden, name shown, so a
        // reused button starts from the same base before a branch applies.
        this.setClickable(false);

        hr.setVisibility(View.GONE);
        tvName.setVisibility(TextView.VISIBLE);
        this.setId(0);

        if (isNull()) {
            this.setVisibility(View.VISIBLE);
            hr.setVisibility(View.VISIBLE);
            tvName.setVisibility(TextView.GONE);
            this.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
        } else if (isProduct()) {
            // The id marks which kind is shown: btn_product, btn_category, or 0 for a divider.
            this.setId(R.id.btn_product);
            this.setVisibility(View.VISIBLE);
            initProduct();
            this.setClickable(true);
        } else if (isCategory()) {
            this.setId(R.id.btn_category);
            this.setVisibility(View.VISIBLE);
            initCategory();
            this.setClickable(true);
        } else {
            this.setVisibility(View.INVISIBLE);
        }
    }

    public void setPressed(boolean pressed){
        super.setPressed(pressed);
        if (pressed==true){
            this.setAlpha(0.7f);
        } else {
            this.setAlpha(1.0f);
        }
    }

    /**
     * True for a DIVIDER, for a PRODUCT with a null product and for a CATEGORY with a null
     * category; e.g. type PRODUCT with a product set makes the first clause false, so the result
     * is false.
     */
    private boolean isNull() {
        return
                (!this.isProduct() || this.product == null)  &&
                        (!this.isCategory() || this.category == null);
    }

    private boolean isProduct(){
        return this.type == TYPES.PRODUCT;
    }

    private boolean isCategory(){
        return this.type == TYPES.CATEGORY;
    }

    public Product getProduct() {
        return this.product;
    }

    public Category getCategory() {
        return this.category;
    }

    /**
     * Edits the name's existing layout params in place; with an image the name is a small black
     * band along the bottom, without one it fills the button below a 20 px top margin in large
     * centered text.
     */
    private void initProduct() {
        this.setColors(product.getColor());

        tvName.setText(this.product.getName());
        tvName.setBackgroundColor(getResources().getColor(R.color.colorProductNameBG));
        tvName.setTextColor(Color.BLACK);
        tvName.setGravity(Gravity.LEFT);
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tvName.getLayoutParams();

        if (this.product.hasImage()){
            ivImage.setVisibility(View.VISIBLE);
            lp.topMargin = 0;
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else {
            ivImage.setVisibility(View.GONE);
            int color = this.product.getColor();
            // Dark background gets light text
            if ((~Color.red(color) + ~Color.green(color) + ~Color.blue(color)) / 3 >= -200) {
                tvName.setTextColor(Color.WHITE);
            }
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.btn_menu_text_size_large));
            tvName.setGravity(Gravity.CENTER);
            lp.topMargin = 20;
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }

        // E.g. with showArticles on, article "A1" and a non-zero price, the text is "Арт: A1", a
        // newline, then getPriceText(); a zero price drops the price part, and if both parts are
        // empty the price view is hidden.
        String priceText = "";
        if (FragmentOrder.showArticles && product.getArticle().length() > 0) {
            priceText += "Арт: " + product.getArticle();
        }
        if (product.getPrice() != 0) {
            if (priceText.length() > 0) {
                priceText += "\n";
            }
            priceText += product.getPriceText();
        }

        if (priceText.length() > 0) {
            tvPrice.setVisibility(View.VISIBLE);
            tvPrice.setText(priceText);
        } else {
            tvPrice.setVisibility(View.GONE);
        }
    }

    /**
     * Same image and no-image layouts as initProduct, but the price view is always hidden.
     */
    private void initCategory() {
        this.setColors(category.getColor());

        tvName.setText(this.category.getName());
        tvName.setBackgroundColor(getResources().getColor(R.color.colorCategoryNameBG));
        tvName.setTextColor(Color.BLACK);
        tvName.setGravity(Gravity.LEFT);
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
        tvPrice.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tvName.getLayoutParams();

        if (this.category.hasImage()){
            ivImage.setVisibility(View.VISIBLE);
            lp.topMargin = 0;
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else {
            ivImage.setVisibility(View.GONE);
            int color = this.category.getColor();
            // Dark background gets light text
            if ((~Color.red(color) + ~Color.green(color) + ~Color.blue(color)) / 3 > -200) {
                tvName.setTextColor(Color.WHITE);
            }
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.btn_menu_text_size_large));
            tvName.setGravity(Gravity.CENTER);
            lp.topMargin = 20;
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Adds children in drawing order image, name, price, line, so later ones draw over the image;
     * the product_image id is what the list layout places the name to the right of.
     */
    private void init(){
        setPadding(padding, padding, padding, padding);

        ivImage = new ImageView(this.getContext());
        ivImage.setId(R.id.product_image);
        ivImage.setAdjustViewBounds(true);

        addView(ivImage, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        tvName = new TextView(this.getContext());
        tvName.setPadding(5, 4, 5, 4);

        addView(tvName, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ((RelativeLayout.LayoutParams) tvName.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        nameTextSize = getResources().getDimensionPixelSize(R.dimen.font_size_xs);

        tvPrice = new TextView(this.getContext());
        tvPrice.setPadding(5, 4, 5, 4);
        tvPrice.setGravity(Gravity.RIGHT);
        tvPrice.setBackgroundColor(getResources().getColor(R.color.colorProductNameBG));
        tvPrice.setTextColor(Color.BLACK);

        addView(tvPrice, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tvPrice.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        hr = View.inflate(this.getContext(), R.layout.hr, null);
        addView(hr, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ((RelativeLayout.LayoutParams) hr.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * Must run after reInit or initNull, since it reads type and content and replaces the layout
     * params that init, initProduct and initCategory set. columns == 1 gives a list row; any other
     * value, 0 included, gives a grid tile.
     */
    public void setViewMode(int columns, int lineIndex) {
        if (columns == 1) {
            setPadding(3*padding, 0, 3*padding, 0);
            setBackgroundColor(getResources().getColor(R.color.colorTransparent));
            this.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.btn_min_height_xl));

            // Odd line indices get colorDefault and even ones colorDefaultDark; lineIndex 3 gives
            // 3 % 2 = 1 > 0, while a negative odd index gives -1 and counts as even.
            boolean isDarker = lineIndex%2 > 0;
            int rowBgColor = 0;
            if (!isNull()) {
                if (isDarker) {
                    rowBgColor = getResources().getColor(R.color.colorDefault);
                } else {
                    rowBgColor = getResources().getColor(R.color.colorDefaultDark);
                }
                ivImage.setVisibility(View.VISIBLE);
                // Shows a fixed square icon instead of a picture, btn_min_height_sm on each side,
                // at the left edge and centered vertically: the product icon for products, the
                // folder icon otherwise.
                int imgSize = getResources().getDimensionPixelSize(R.dimen.btn_min_height_sm);
                RelativeLayout.LayoutParams lpImg = new RelativeLayout.LayoutParams(
                        imgSize,
                        imgSize
                );
                lpImg.addRule(RelativeLayout.CENTER_IN_PARENT);
                lpImg.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                ivImage.setLayoutParams(lpImg);

                if (isProduct()) {
                    ivImage.setImageResource(R.drawable.icon_product);
                } else {
                    ivImage.setImageResource(R.drawable.icon_folder);
                }
            } else {
                ivImage.setVisibility(View.GONE);
            }

            // 0 means no row color, as for a divider, so the transparent background set above
            // stays.
            if (rowBgColor != 0) {
                setColors(rowBgColor);
            }

            // The price sits at the right edge, 5 ems wide, and gets the product_price id so the
            // name can be placed to its left.
            RelativeLayout.LayoutParams lpPrice = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            lpPrice.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lpPrice.addRule(RelativeLayout.CENTER_IN_PARENT);
            tvPrice.setEms(5);
            tvPrice.setLayoutParams(lpPrice);
            tvPrice.setId(R.id.product_price);
            tvPrice.setBackgroundColor(getResources().getColor(R.color.colorTransparent));

            // The name fills the space between icon and price, starting margin_md after the icon;
            // setMinHeight(0) clears the minimum height the grid layout may have set.
            RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            lpText.addRule(RelativeLayout.CENTER_IN_PARENT);
            lpText.addRule(RelativeLayout.LEFT_OF, R.id.product_price);
            lpText.addRule(RelativeLayout.RIGHT_OF, R.id.product_image);
            lpText.leftMargin = getResources().getDimensionPixelOffset(R.dimen.margin_md);
            tvName.setBackgroundColor(getResources().getColor(R.color.colorCategoryNameBG));
            tvName.setTextColor(Color.BLACK);
            tvName.setGravity(Gravity.LEFT);
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.btn_menu_text_size_large));
            tvName.setLayoutParams(lpText);
            tvName.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
            tvName.setMinHeight(0);
        } else {
            // Grid tile: the image fills the button and the name is a band along the bottom, as
            // built in init.
            ivImage.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lpImg = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            ivImage.setLayoutParams(lpImg);

            RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            lpText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tvName.setLayoutParams(lpText);
            tvName.setBackgroundColor(getResources().getColor(R.color.colorProductNameBG));
            tvName.setMinHeight(0);
            // Only this branch loads pictures through imageLoader, so a picture appears only after
            // setViewMode with more than one column.
            if (isCategory() && category != null && category.hasImage()){
                ivImage.setVisibility(View.VISIBLE);
                imageLoader.getImage(ivImage, category.getImage());
            } else if (isProduct() && product != null && product.hasImage()){
                ivImage.setVisibility(View.VISIBLE);
                imageLoader.getImage(ivImage, product.getImage());
            } else {
                // With no picture the name fills the tile, in large text with the button height as
                // its minimum; a divider keeps black text since it has no color to test.
                lpText = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                tvName.setLayoutParams(lpText);
                tvName.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
                tvName.setTextColor(Color.BLACK);
                tvName.setMinHeight(getResources().getDimensionPixelOffset(R.dimen.btn_order_menu_height));
                tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.btn_menu_text_size_large));
                if (!isNull()) {
                    int color;
                    if (isProduct()) {
                        color = product.getColor();
                    } else {
                        color = category.getColor();
                    }
                    // Dark background gets light text
                    if ((~Color.red(color) + ~Color.green(color) + ~Color.blue(color)) / 3 >= -200) {
                        tvName.setTextColor(Color.WHITE);
                    }
                }
            }

            RelativeLayout.LayoutParams lpPrice = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // The price returns to a full-width strip at the top with the name-band background,
            // undoing the list row's right-hand price.
            lpPrice.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            tvPrice.setEms(1);
            tvPrice.setLayoutParams(lpPrice);
            tvPrice.setBackgroundColor(getResources().getColor(R.color.colorProductNameBG));

            setPadding(padding, padding, padding, padding);
            this.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.btn_order_menu_height));

            hr.setPadding(
                    0,
                    getResources().getDimensionPixelOffset(R.dimen.padding_xs),
                    0,
                    getResources().getDimensionPixelOffset(R.dimen.padding_xs)
            );
        }
    }

    /**
     * Fills in four alpha shades of one color: 200 fill and opaque border normally, 100 fill and
     * 200 border when pressed; for 0xFF336699 the normal fill is 0xC8336699, and the border is
     * padding, 2 px, wide.
     */
    private void setColors(int color) {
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
        // Pressed state is added before the wildcard, as StateListDrawable takes the first state
        // that matches.
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, shapeDrawableP);
        stateListDrawable.addState(StateSet.WILD_CARD, shapeDrawableN);

        this.setBackgroundDrawable(stateListDrawable);
    }

}
