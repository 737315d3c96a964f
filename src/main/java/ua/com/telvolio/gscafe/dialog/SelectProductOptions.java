/*
 * Walks the user through a product's options one at a time in a dialog and reports the chosen
 * values when the last option is passed. prepareDialog loads the options and builds the grid; show
 * starts the walk, and each Next tap or value tap advances through selectNextOption. The index
 * field points at the option on screen and is shared by the click handler and the adapter. Picked
 * values collect in orderProductOptions and are handed over, sorted, through OnAllOptionsSelect.
 * If the product has no options, the callback fires inside the constructor and show does nothing.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.DB;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.obj.OrderInfo;
import ua.com.telvolio.gscafe.obj.OrderInfo.OrderProductOption;
import ua.com.telvolio.gscafe.obj.Product;
import ua.com.telvolio.gscafe.obj.ProductOption;
import ua.com.telvolio.gscafe.obj.ProductOption.ProductOptionValue;

public class SelectProductOptions implements View.OnClickListener {

    // Listener

    private SelectProductOptions.OnAllOptionsSelect onAllOptionsSelect;

    // General

    private Context context;

    // Dialog

    private Dialog dialog;

    // Buttons

    private Button btnNext;

    // List

    private GridView gvOptions;

    // Product

    private Product product;
    /**
     * Holds null when the product has no options, which show uses as its signal to stay hidden.
     */
    private ProductOption[] productOptions;
    private SelectProductOptions.ProductOptionValueAdapter productOptionValueAdapter;
    /**
     * Keyed by option index plus value key, so the same value key under two different options
     * stays two entries.
     */
    private HashMap<String, OrderProductOption> orderProductOptions = new HashMap<>();
    /**
     * Starts at -1 so the first selectNextOption call lands on option 0.
     */
    private int index = -1;

    /**
     * One counter per option, counting how many values are picked. It is created in show, so it
     * stays null until the dialog is shown.
     */
    private int[] countSelected = null;

    // DataBase

    private DB db;

    public SelectProductOptions(Context context, Product product, SelectProductOptions.OnAllOptionsSelect onAllOptionsSelect) {
        this.context = context;
        this.product = product;
        this.onAllOptionsSelect = onAllOptionsSelect;
        // The callback can already fire in here, before the constructor returns, when the product
        // has no options.
        prepareDialog();
        setTitle("");
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    private void prepareDialog() {
        dialog = new Dialog(context);
        db = ActivityMain.getDB();
        // The product price is passed in along with its id, presumably so each value can carry its
        // own price change.
        productOptions = ProductOption.getProductOptions(context, db, product.getProductId(), product.getPrice());
        if(productOptions == null || productOptions.length == 0) {
            allOptionsSelected();
            // The callback is made first and the field cleared after, so show later returns
            // without opening an empty dialog.
            productOptions = null;
            return;
        }

        View optionsView = View.inflate(context, R.layout.dialog_select_option, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        dialog.addContentView(optionsView, layoutParams);
        btnNext = (Button) optionsView.findViewById(R.id.btnNext);
        gvOptions = (GridView) optionsView.findViewById(R.id.gvOptions);
        productOptionValueAdapter = new SelectProductOptions.ProductOptionValueAdapter();
        gvOptions.setAdapter(productOptionValueAdapter);

        Button btnCancel = (Button) optionsView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        btnNext.setOnClickListener(this);
    }

    public void show() {
        if (productOptions == null) {
            return;
        }
        // Allocated here rather than in prepareDialog because value clicks index into it by option
        // position.
        countSelected = new int[productOptions.length];
        dialog.show();
        // Moves index from -1 to 0 and fills the grid with the first option's values.
        selectNextOption();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel: {
                dialog.dismiss();
            } break;
            case R.id.btnNext: {
                selectNextOption();
            } break;
            // Value buttons from the adapter share this id and carry their ProductOptionValue as
            // the view tag.
            case R.id.btnInfo : {
                Button btn = (Button) view;

                OrderProductOption orderProductOption = new OrderProductOption(db);
                ProductOption productOption = productOptions[index];
                ProductOptionValue optionValue = (ProductOptionValue) view.getTag();
                // For example, option index 1 with value key "5" gives "1_5".
                String key = index+"_"+optionValue.getKey();
                // A second tap on a picked value unpicks it and lowers the counter, so the counter
                // always matches the number of keys stored for this option.
                if(orderProductOptions.containsKey(key)) {
                    orderProductOptions.remove(key);
                    countSelected[index]--;
                    btn.setSelected(false);
                } else {
                    orderProductOption.setProductOption(productOption.getProductOptionId(), productOption.getProductId(), productOption.getSortOrder(), productOption.getOptionName());
                    orderProductOption.setOptionValue(optionValue.getValueProductId(), optionValue.getValueProductFeatureId(), optionValue.getName(), optionValue.getValueKoef(), optionValue.getPrice(), optionValue.getPricePrefix());
                    orderProductOptions.put(key, orderProductOption);
                    countSelected[index]++;
                    btn.setSelected(true);
                }
                // Next stays disabled only for a multi-required option that has nothing picked
                // yet. Any other type keeps it enabled after a tap.
                btnNext.setEnabled(countSelected[index] > 0 || productOption.getOptionType() != ProductOption.OPTION_TYPE_MULTI_REQUIRED);
                // For a single-select option, one tap both records the value and moves on, so the
                // Next button is not needed.
                if(!productOption.isMultiSelect()) {
                    selectNextOption();
                }
            } break;
        }
    }

    private void selectNextOption() {
        index++;
        // Passing the last option ends the walk: the listener gets the result first, and then the
        // dialog closes.
        if(index >= productOptions.length) {
            allOptionsSelected();
            dialog.dismiss();
            return;
        }
        ProductOption productOption = productOptions[index];
        boolean btnNextCanClick = false;

        int nextVisible = 0;
        switch (productOption.getOptionType()) {
            // Any type not listed here hides Next, so the user can only move on by tapping a
            // value.
            default: {
                nextVisible = View.GONE;
            } break;
            case ProductOption.OPTION_TYPE_SINGLE_NOT_REQUIRED: {
                btnNextCanClick = true;
                nextVisible = View.VISIBLE;
            } break;
            case ProductOption.OPTION_TYPE_MULTI_REQUIRED: {
                nextVisible = View.VISIBLE;
            } break;
            case ProductOption.OPTION_TYPE_MULTI_NOT_REQUIRED: {
                nextVisible = View.VISIBLE;
                btnNextCanClick = true;
            } break;
        }

        btnNext.setVisibility(nextVisible);
        btnNext.setEnabled(btnNextCanClick);

        ProductOptionValue[] productOptionValues = productOption.getProductOptionValues();

        productOptionValueAdapter.swap(productOptionValues);

        // The grid is at most three columns wide. Two values give two columns and five give three.
        if(productOptionValues.length < 3) {
            gvOptions.setNumColumns(productOptionValues.length);
        } else {
            gvOptions.setNumColumns(3);
        }
        setTitle(context.getString(R.string.text_option_dialog_title)+productOption.getOptionName());
    }

    private void allOptionsSelected() {
        if(onAllOptionsSelect != null) {
            // The array is sized to the map, so toArray fills it in place.
            OrderProductOption[] sortedOptions = new OrderProductOption[orderProductOptions.size()];
            sortedOptions = orderProductOptions.values().toArray(sortedOptions);

            // Ordered by the option's sort order, lowest first. Ties fall back to comparing
            // getKey(), so the order does not depend on HashMap iteration order.
            Arrays.sort(sortedOptions, new Comparator<OrderProductOption>() {
                @Override
                public int compare(OrderProductOption o1, OrderProductOption o2) {
                    if(o1.getSortOrder() > o2.getSortOrder()) {
                        return 1;
                    } else
                    if(o1.getSortOrder() < o2.getSortOrder()) {
                        return -1;
                    }
                    return o1.getKey().compareTo(o2.getKey());
                }
            });

            onAllOptionsSelect.onAllOptionsSelect(sortedOptions);
        }
    }

    public interface OnAllOptionsSelect {
        void onAllOptionsSelect(OrderProductOption[] options);
    }

    /**
     * Shows the current option's values as buttons. It reads index from the outer class, so it
     * must only draw after selectNextOption has set index.
     */
    private class ProductOptionValueAdapter extends BaseAdapter {
        private ProductOptionValue[] items = null;

        public void swap(ProductOptionValue[] items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public int getCount() {
            return items == null ? 0 : items.length;
        }

        public ProductOptionValue getItem(int position) {
            if (items == null) return null;
            if (position >= items.length || position < 0) return null;
            return items[position];
        }

        public long getItemId(int position) {
            return getItem(position) == null ? 0 : getItem(position).getValueProductId();
        }

        public View getView(int position, View view, ViewGroup viewGroup) {
            ProductOptionValue optionValue = getItem(position);
            if (optionValue == null) return null;
            Button button;
            if(productOptions[index].isMultiSelect()) {
                button = (Button) View.inflate(context, R.layout.btn_info_a_purple, null);
            } else {
                button = (Button) View.inflate(context, R.layout.btn_info, null);
            }
            button.setMinHeight(Common.dp2px(context, 100));
            button.setTag(optionValue);
            button.setOnClickListener(SelectProductOptions.this);
            String label = optionValue.getName();
            String deltaText = OrderInfo.makeDeltaText(optionValue.getPriceDelta());
            // The price change is added on a second line only when makeDeltaText returns non-empty
            // text.
            if(deltaText.length() > 0) {
                label+="\n"+deltaText;
            }
            button.setText(label);
            if(productOptions[index].isMultiSelect()) {
                ToggleButton toggleButton = (ToggleButton) button;
                // A ToggleButton replaces its text with textOn/textOff when checked, so both are
                // set to the label to keep it from changing.
                toggleButton.setTextOn(label);
                toggleButton.setTextOff(label);
            }
            return button;
        }
    }

}
