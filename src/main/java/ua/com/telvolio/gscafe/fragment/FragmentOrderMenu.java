/*
 * Builds the product menu of an order as a RecyclerView of categories followed by products, shown
 * as a grid or a list depending on settings. onCreateView reads the category, return flag and
 * search text from the arguments, picks the view mode and fills listCategories and listProducts.
 * showMenu then attaches a layout manager, optional item spacing and a new OrderMenuAdapter. The
 * fragment handles every item click itself and forwards it to listeners set from outside, so the
 * host decides what a tap on a category or product does.
 */
package ua.com.telvolio.gscafe.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.ImageLoader;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.Setting;
import ua.com.telvolio.gscafe.comp.GridItemOffsetDecoration;
import ua.com.telvolio.gscafe.comp.OrderMenuAdapter;
import ua.com.telvolio.gscafe.obj.Category;
import ua.com.telvolio.gscafe.obj.Price;
import ua.com.telvolio.gscafe.obj.Product;

public class FragmentOrderMenu extends FragmentGSCafe implements View.OnClickListener, View.OnLongClickListener {

    public static final int  VIEW_MODE_GRID = 0;
    public static final int  VIEW_MODE_LIST = 1;

    /**
     * Static, so one image loader is shared by every instance and is created only by the first
     * onCreateView.
     */
    private static ImageLoader mImageLoader;
    private RecyclerView.LayoutManager mLayoutManager;
    private OrderMenuAdapter mOrderMenuAdapter;

    private RecyclerView rvProductList;

    /**
     * Category whose subcategories and products are listed; stays 0 unless the arguments give
     * another.
     */
    private long          categoryId = 0;
    private String        filterText = "";
    private boolean       isReturn = false;

    private View.OnClickListener onClickListener = null;
    private View.OnLongClickListener onLongClickListener = null;

    /**
     * Replaced in onCreateView from the settings before any list is built.
     */
    private byte viewMode = FragmentOrderMenu.VIEW_MODE_LIST;
    private boolean showCategoriesInList = true;
    private ArrayList<Category> listCategories = new ArrayList<>();
    private ArrayList<Product> listProducts = new ArrayList<>();
    private RecyclerView.ItemDecoration mItemDecoration = null;

    public FragmentOrderMenu() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_order_menu, container, false);

        Bundle bundle = this.getArguments();
        if (bundle!=null) {
            // Each argument is read on its own, so a missing or bad one leaves only that field at
            // its default; a null filterText becomes empty so the later length checks work.
            try { categoryId = bundle.getLong("categoryId"); } catch (Exception ex) {}
            try { isReturn = bundle.getBoolean("isReturn"); } catch (Exception ex) {}
            try { filterText = bundle.getString("filterText");
                if (filterText==null) {
                    filterText = "";
                }
            } catch (Exception ex) {}
        }

        Setting setting = ActivityMain.getSetting();

        // With the product list setting on, list mode shows categories unless the hide setting is
        // also on; otherwise grid mode is used, and showCategoriesInList keeps its value.
        if (setting.getValue(R.string.setting_general_show_product_list, false)) {
            viewMode = FragmentOrderMenu.VIEW_MODE_LIST;
            showCategoriesInList = true;
            if (setting.getValue(R.string.setting_general_hide_categories_in_list, false)) {
                showCategoriesInList = false;
            }
        }  else {
            viewMode = FragmentOrderMenu.VIEW_MODE_GRID;
        }

        rvProductList = (RecyclerView) v.findViewById(R.id.rvProductList);

        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(
                    getActivity(),
                    Common.dp2px(getContext(), 160),
                    Common.dp2px(getContext(), 120)
            );
        }

        // Order matters: prepareProducts may clear listCategories, and showGrid adds its separator
        // only after both lists are final.
        prepareCategories();
        prepareProducts();

        showMenu();

        return v;
    }

    private void prepareCategories() {
        listCategories.clear();

        // In list mode with categories hidden, no categories are loaded.
        if (viewMode==VIEW_MODE_LIST) {
            if (!showCategoriesInList) {
                return;
            }
        }

        Category[] categories = Category.getCategories(db, categoryId);
        for (Category category : categories) {
            listCategories.add(category);
        }
    }

    private void prepareProducts() {
        listProducts.clear();
        Product[] products;
        long priceId = Price.getDefaultPriceId(db);
        // In list mode with categories, the current category is searched first; when a search text
        // finds nothing there, categories are dropped and all products are searched, so filter
        // "tea" in a category with no match still lists matching products elsewhere. List mode
        // without categories always searches everything, and grid mode ignores filterText.
        if (viewMode==VIEW_MODE_LIST) {
            if (showCategoriesInList) {
                products = Product.getProducts(db, categoryId, priceId, filterText);
                if (products.length==0 && filterText.length()>0) {
                    listCategories.clear();
                    products = Product.getAllProducts(db, priceId, filterText);
                }
            } else {
                products = Product.getAllProducts(db, priceId, filterText);
            }
        } else {
            products = Product.getProducts(db, categoryId, priceId);
        }

        for (Product product: products) {
            // products of type 3 are left out when making a return
            if (isReturn && product.getType()==Product.TYPE_SET) continue;
            listProducts.add(product);
        }
    }

    private void showMenu() {
        // Removes the previous decoration so repeated calls do not stack spacing.
        if (mItemDecoration!=null) {
            rvProductList.removeItemDecoration(mItemDecoration);
        }

        if (viewMode==VIEW_MODE_LIST) {
            showList();
        } else {
            showGrid();
        }
        refreshAdapter();
    }

    private void showGrid() {
        // With 3 categories and 5 products, the adapter gets 4 category entries, the last one
        // null, followed by 5 products; nothing is added when either list is empty.
        final int itemsPerRow = getResources().getInteger(R.integer.items_per_row);
        // a null entry separates categories from products
        if (listCategories.size()>0 && listProducts.size()>0) {
            listCategories.add(null);
        }
        mLayoutManager = new GridLayoutManager(getActivity(), itemsPerRow);
        ((GridLayoutManager)mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 2 take the whole row; every other item takes one of
                // itemsPerRow cells. mOrderMenuAdapter is read at layout time, so this uses the
                // adapter set in refreshAdapter.
                switch(mOrderMenuAdapter.getItemViewType(position)){
                    case OrderMenuAdapter.TYPE_DIVIDER:
                        return itemsPerRow;
                    default:
                        return 1;
                }
            }
        });
        mItemDecoration = new GridItemOffsetDecoration(getResources().getDimensionPixelOffset(R.dimen.padding_xxs));
    }

    private void showList() {
        mLayoutManager = new LinearLayoutManager(getActivity());
        // List mode has no spacing, so refreshAdapter adds none.
        mItemDecoration = null;
    }

    private void refreshAdapter() {

        rvProductList.setLayoutManager(mLayoutManager);
        if (mItemDecoration!=null) {
            rvProductList.addItemDecoration(mItemDecoration);
        }

        // A new adapter is built on each refresh from the current lists and view mode, with this
        // fragment as its click handler.
        mOrderMenuAdapter = new OrderMenuAdapter(listCategories, listProducts, mImageLoader, viewMode);
        mOrderMenuAdapter.setOnClickListener(this);
        mOrderMenuAdapter.setOnLongClickListener(this);
        rvProductList.setAdapter(mOrderMenuAdapter);
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.onClickListener = clickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
        this.onLongClickListener = longClickListener;
    }

    @Override
    public void onClick(View view) {
        // Clicks are dropped until a host sets a listener.
        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }


    @Override
    public boolean onLongClick(View view) {
        if (onLongClickListener != null) {
            return onLongClickListener.onLongClick(view);
        }

        // Returns false when no listener is set, so the long click is not consumed.
        return false;
    }
}
