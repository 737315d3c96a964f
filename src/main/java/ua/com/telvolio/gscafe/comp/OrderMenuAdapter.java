/*
 * Feeds a RecyclerView one flat list: categories first, then products, all drawn with
 * BtnOrderMenu. getItem maps a position into categories, or into products after subtracting the
 * category count. getItemViewType and ViewHolder.refresh both branch on the item's exact class,
 * and a null item is drawn through initNull. The click listeners are static, so they are shared by
 * every adapter instance and reach only holders created after they are set.
 */
package ua.com.telvolio.gscafe.comp;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ua.com.telvolio.gscafe.ImageLoader;
import ua.com.telvolio.gscafe.obj.Category;
import ua.com.telvolio.gscafe.obj.Product;

public class OrderMenuAdapter extends RecyclerView.Adapter<OrderMenuAdapter.ViewHolder> {

	public static final int TYPE_CATEGORY = 0;
	public static final int TYPE_PRODUCT = 1;
	public static final int TYPE_DIVIDER = 2;

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public BtnOrderMenu mBtnOrderMenu;
		private int mViewMode;

		public ViewHolder(BtnOrderMenu btnOrderMenu, int viewMode) {
			super(btnOrderMenu);
			this.mBtnOrderMenu = btnOrderMenu;
			mViewMode = viewMode;
		}

		public void refresh(Object object, int position) {
			if (object == null) {
				mBtnOrderMenu.initNull();
			} else {
				// This compares exact class names, so anything that is not exactly a Product is
				// cast to Category.
				if (object.getClass().getName().equals(Product.class.getName())) {
					mBtnOrderMenu.reInit((Product) object);
				} else {
					mBtnOrderMenu.reInit((Category) object);
				}
			}
			// The view mode is reapplied after every rebind, together with the position.
			mBtnOrderMenu.setViewMode(mViewMode, position);
		}
	}

	private ArrayList<Category> listCategories = new ArrayList<>();
	private ArrayList<Product> listProducts = new ArrayList<>();
	private ImageLoader mImageLoader;
	private int mViewMode;
	/**
	 * Because these are static, setting a listener on one adapter replaces it for every other
	 * adapter.
	 */
	private static View.OnClickListener mOnClickListener;
	private static View.OnLongClickListener mOnLongClickListener;

	public OrderMenuAdapter(ArrayList<Category> listCategories, ArrayList<Product> listProducts,
							ImageLoader imageLoader, int viewMode) {
		this.listCategories = listCategories;
		this.listProducts = listProducts;
		mImageLoader = imageLoader;
		mViewMode = viewMode;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		OrderMenuAdapter.mOnClickListener = onClickListener;
	}

	public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
		OrderMenuAdapter.mOnLongClickListener = onLongClickListener;
	}

	@Override
	public int getItemViewType(int position) {
		Object object = getItem(position);
		// A null entry in either list is reported as a divider.
		if (object == null) {
			return TYPE_DIVIDER;
		}
		if (object.getClass().getName().equals(Product.class.getName())) {
			return TYPE_PRODUCT;
		} else {
			return TYPE_CATEGORY;
		}
	}

	@Override
	public OrderMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is not used; every holder wraps the same kind of widget.
		BtnOrderMenu btnOrderMenu = new BtnOrderMenu(parent.getContext(), mImageLoader);
		if (mOnClickListener != null) {
			btnOrderMenu.setOnClickListener(mOnClickListener);
		}
		if (mOnLongClickListener != null) {
			btnOrderMenu.setOnLongClickListener(mOnLongClickListener);
		}
		return new OrderMenuAdapter.ViewHolder(btnOrderMenu, mViewMode);
	}

	@Override
	public void onBindViewHolder(OrderMenuAdapter.ViewHolder holder, int position) {
		holder.refresh(getItem(position), position);
	}

	/**
	 * For example, with 3 categories and 5 products, position 4 maps to product index 1. Any
	 * position at or past the total count throws from ArrayList.get.
	 */
	public Object getItem(int position) {
		if (position >= listCategories.size()) {
			position -= listCategories.size();
			return listProducts.get(position);
		}
		return listCategories.get(position);
	}

	@Override
	public int getItemCount() {
		return listCategories.size() + listProducts.size();
	}


}
