/*
 * Builds one product tile for a menu grid as a RelativeLayout whose children and background all
 * come from a single Product. The constructor sets padding before calling init and setColors,
 * because both read it: init uses it for the layout inset, and setColors uses it as the border
 * stroke width. init adds the name label plus either an image or a large centred name, and a price
 * strip when there is a price. setColors builds a two-state background from the product colour,
 * and setPressed also dims the whole tile while it is touched.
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
import ua.com.telvolio.gscafe.obj.Product;

public class BtnProduct extends RelativeLayout{

	private Product product;
	private int padding;
	private ImageLoader imageLoader;

	public BtnProduct(Context context,  Product product, ImageLoader imageLoader) {
		super(context);
		
		padding = 2;
		
		this.product = product;
		this.imageLoader = imageLoader;
	
		init();
		setColors();
	}

	/**
	 * Pressing drops the whole tile, children included, to 70% opacity; releasing restores it to
	 * fully opaque.
	 */
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (pressed)
		      setAlpha(0.7f);
		else
		      setAlpha(1f);
	}
	
	public Product getProduct(){
		return product;
	}
	
	private void init() {
		setPadding(padding, padding, padding, padding);
		
		TextView tv = new TextView(getContext());
		tv.setText(product.getName());
		tv.setPadding(5, 4, 5, 4);
		
		if(product.hasImage()){

			ImageView imageView = new ImageView(getContext());

			// The loader is given the target view and the product's image reference, and fills the
			// view with the image.
			imageLoader.getImage(imageView, product.getImage());

			// The image fills the tile, and the name
			// strip wraps its height and is pinned to the bottom over it.
			addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Adjusting the view bounds keeps the image's aspect ratio inside the full-size slot.
			imageView.setAdjustViewBounds(true);

			addView(tv, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tv.setBackgroundColor(getResources().getColor(R.color.colorProductNameBG));
			((LayoutParams) tv.getLayoutParams()).addRule(ALIGN_PARENT_BOTTOM);
		}
		else {
			// Each channel c becomes ~c = -c-1, so val is roughly minus the average brightness
			// minus one; for example white gives (-256*3)/3 = -256 and black gives -1. Below -200
			// means a light colour (average above about 199), so the text is black; otherwise it
			// is white.
			int val = (~Color.red(product.getColor()) + ~Color.green(product.getColor()) + ~Color.blue(product.getColor()))/3;

			if(val < -200) tv.setTextColor(Color.BLACK);
			else tv.setTextColor(Color.WHITE);

			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.btn_menu_text_size_large));
			tv.setGravity(Gravity.CENTER);

			addView(tv, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			((LayoutParams) tv.getLayoutParams()).topMargin = 20;
		}
		
		// The price strip appears only for a nonzero price and is pinned to the top, opposite the
		// name strip.
		if(product.getPrice() != 0){
			TextView tvPrice = new TextView(getContext());
			tvPrice.setText(product.getPriceText());
			tvPrice.setPadding(5, 4, 5, 4);
			tvPrice.setGravity(Gravity.RIGHT);
			addView(tvPrice, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tvPrice.setBackgroundColor(getResources().getColor(R.color.colorProductNameBG));
			((LayoutParams) tvPrice.getLayoutParams()).addRule(ALIGN_PARENT_TOP);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setColors() {
       
        int red = Color.red(this.product.getColor());
        int green = Color.green(this.product.getColor());
        int blue = Color.blue(this.product.getColor());
       
        // The fill is semi-transparent (alpha 200, or 100 when pressed) and the border is more
        // opaque (255, or 200 when pressed), all in the product's RGB.
        int normalColor = Color.argb(200, red, green, blue);
        int pressedColor = Color.argb(100, red, green, blue);
        int normalBorderColor = Color.argb(255, red, green, blue);
        int pressedBorderColor = Color.argb(200, red, green, blue);
       
        StateListDrawable background;
        background = new StateListDrawable();
        
        GradientDrawable gdNormal = new GradientDrawable();
        gdNormal.setColor(normalColor);
        gdNormal.setStroke(padding, normalBorderColor);
       
        GradientDrawable gdPressed = new GradientDrawable();
        gdPressed.setColor(pressedColor);
        gdPressed.setStroke(padding, pressedBorderColor);
       
        // StateListDrawable uses the first state that matches, so the pressed state must come
        // before the wildcard, which matches every state.
        background.addState(new int[] {android.R.attr.state_pressed}, gdPressed);
        background.addState(StateSet.WILD_CARD, gdNormal);
       
        setBackgroundDrawable(background);
	}
}
