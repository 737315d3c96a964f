/*
 * Shows one product line of an order: it inflates a row layout, wraps it in this LinearLayout, and
 * fills in the name, options, quantity, total, comment and excise-stamp count. Tapping toggles an
 * edit panel and closes the panels of sibling rows in parent. The plus and minus buttons and a
 * calculator dialog change the local quantity, write it back to orderProduct and flag the line as
 * changed. Decreasing or removing a line on an opened order that already has an id first needs an
 * AuthRole confirmation for the current seller, which is built lazily from the stored seller_id.
 */
package ua.com.telvolio.gscafe.comp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.dialog.AuthRole;
import ua.com.telvolio.gscafe.dialog.Calc;
import ua.com.telvolio.gscafe.dialog.Comment;
import ua.com.telvolio.gscafe.dialog.DialogExciseStamps;
import ua.com.telvolio.gscafe.dialog.OnExciseStampsConfirmListener;
import ua.com.telvolio.gscafe.fragment.FragmentOrder;
import ua.com.telvolio.gscafe.obj.OrderInfo;
import ua.com.telvolio.gscafe.obj.Product;
import ua.com.telvolio.gscafe.obj.Seller;

public class ItemOrderProduct extends LinearLayout implements View.OnClickListener, OnLongClickListener{

	private RelativeLayout rlOPEdit, rlOPInfo;
	private TextView tvOPName,tvOPComment, tvOPOptions, tvOPQuantity, tvOPTotal;
	private TextView etQnt;
	private Button btnQntPlus, btnQntMinus, btnOPRemove, btnExciseList;
	private LinearLayout view;
	private ViewGroup parent;
	
	private OrderInfo.OrderProduct orderProduct;
	
	private Seller seller = null;
	private double quantity;
	private boolean isVisible = false, isWeight = false;

	public ItemOrderProduct(Context context, ViewGroup parent,  OrderInfo.OrderProduct orderProduct) {
    	super(context);
    	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row is inflated against parent for layout params but is not attached to it; it is
		// added to this wrapper at the end of the constructor.
		view = (LinearLayout) inflater.inflate(R.layout.item_order_product, parent, false);
		view.setOnLongClickListener(this);
		this.parent = parent;
		
		rlOPEdit = (RelativeLayout) view.findViewById(R.id.rlOPEdit);
		rlOPInfo = (RelativeLayout) view.findViewById(R.id.rlOPInfo);
		
		tvOPName = (TextView) view.findViewById(R.id.tvOPName);
		tvOPComment = (TextView) view.findViewById(R.id.tvOPComment);
		tvOPOptions = (TextView) view.findViewById(R.id.tvOPOptions);
		tvOPQuantity = (TextView) view.findViewById(R.id.tvOPQuantity);
		tvOPTotal = (TextView) view.findViewById(R.id.tvOPTotal);
		
		etQnt = (TextView) view.findViewById(R.id.etQnt);
		etQnt.setOnClickListener(this);
		
		btnQntPlus = (Button) view.findViewById(R.id.btnQntPlus);
		btnQntMinus = (Button) view.findViewById(R.id.btnQntMinus);
		btnOPRemove = (Button) view.findViewById(R.id.btnOPRemove);
		btnExciseList = (Button) view.findViewById(R.id.btnExciseList);
		
		btnQntPlus.setOnClickListener(this);
		btnQntMinus.setOnClickListener(this);
		btnOPRemove.setOnClickListener(this);
		btnExciseList.setOnClickListener(this);
		
		view.setOnClickListener(this);
		// This must run after every findViewById above, because it writes into all of those views.
		setOrderProduct(orderProduct);
		
		addView(view);
	}
	
	public void setOrderProduct(OrderInfo.OrderProduct orderProduct){
		
		this.orderProduct = orderProduct;
		
		// The product is looked up in the database for its name and weight flag; isWeight later
		// chooses the number of decimals in the calculator.
		Product product = Product.getProduct(ActivityMain.getDB(), orderProduct.getProductId());
		isWeight = product.isWeight();
		
		tvOPName.setText(product.getName());

    	String article = "";

    	if(FragmentOrder.showArticles) article = orderProduct.getArticle();

		String optionDescription = orderProduct.getOptionDescription();

		// The separator is added only when both parts are present, for example article "A12" and
		// options "Large" give "A12; Large".
		if(optionDescription.length() > 0 && article.length() > 0) {
			article += "; ";
		}

		tvOPOptions.setText(article + optionDescription);

		tvOPQuantity.setText("x" + orderProduct.getFormatQuantity());
		tvOPTotal.setText(orderProduct.getFormatTotal());
		tvOPComment.setText(orderProduct.getComment());
		tvOPComment.setVisibility(orderProduct.getComment().length() > 0 ? VISIBLE : GONE);
		tvOPOptions.setVisibility((optionDescription + article).length() > 0 ? VISIBLE : GONE);
		
		// The local quantity mirrors orderProduct's and is the value the buttons and dialog
		// modify.
		quantity = orderProduct.getQuantity();
		updateQuantity();

		updateExciseCount();
	}

	private void updateExciseCount() {
		if(!orderProduct.isExciseStampRequired()) btnExciseList.setVisibility(GONE);
		else {
			btnExciseList.setVisibility(VISIBLE);
			btnExciseList.setText("A: " + orderProduct.getExciseStamps().size());
		}
	}

	private void updateQuantity(){		

		// whole quantities are shown without decimals
		if(Math.round(quantity * 1000.0) == Math.round(quantity)*1000L){
			tvOPQuantity.setText(Math.round(quantity) + "");
			etQnt.setText(Math.round(quantity) + "");
		}else{
			tvOPQuantity.setText(Common.numFormat(quantity, 3));
			etQnt.setText(Common.numFormat(quantity, 3));
		}

		tvOPTotal.setText(Common.numFormat(quantity*orderProduct.getPrice(), 2));
	}
    		
	/**
	 * Nothing happens if the panel is already open or the order product is not opened. Other rows
	 * are closed first, so at most one panel is open among parent's children.
	 */
	public void show() {
		if(isVisible) return;
		if(!orderProduct.isOpened()) return;
		
		hideOthers();		
	
		rlOPEdit.setVisibility(VISIBLE);
		isVisible = true;
	}

	private void hideOthers() {
		for(int i = 0; i < parent.getChildCount(); i++){
    		View v = parent.getChildAt(i);
    		// An exact class match is used, so subclasses of this row are not closed.
    		if(v.getClass().equals(ItemOrderProduct.class)){
    			((ItemOrderProduct) v).hide();
    		}
    	}		
	}
	
	/**
	 * Closing the panel also refreshes the quantity texts from the local value.
	 */
	public void hide() {
		if(!isVisible) return;
		
		rlOPEdit.setVisibility(GONE);
		updateQuantity();
		isVisible = false;
	}

	@Override
	public void onClick(View v) {
		// The seller is created on the first click, from the stored seller_id (default 0), and is
		// reused for later auth prompts.
		if(seller == null) {
		    seller = new Seller(getContext(), ActivityMain.getDB(), ActivityMain.getSetting().getLong("seller_id", 0L));
        }
 		switch (v.getId()) {
		case R.id.llOPRow:
		case R.id.rlOPInfo:
			if(isVisible) hide();
			else show();
			return;
		case R.id.btnQntPlus:
			quantity++;
			break;
		case R.id.etQnt:
			editProductQuantityInDialog();
		    return;
		case R.id.btnQntMinus:
            // When confirmation is needed, the decrement, the clamp at zero and the write-back all
            // happen only in onSuccess, so a cancelled prompt leaves the quantity unchanged.
            // Otherwise the shared tail below clamps the value, for example 0.5 minus 1 gives 0.
            if(orderProduct.isOpened() && orderProduct.orderHasId()) {
            	new AuthRole(getContext(), getContext().getString(R.string.text_access_change_quantity_minus),
						seller, new AuthRole.OnAuthListener() {
                            @Override
                            public void onSuccess(Seller user) {
                                quantity--;
                                if(quantity < 0) quantity = 0;
                                orderProduct.setQuantity(quantity);
                                orderProduct.setOPChanged(true);
                                updateQuantity();
                            }
                        }).show();
                return;
            } else {
                quantity--;
            }
			break;
		case R.id.btnOPRemove:
			// A confirmed or unprotected removal closes the panel before removing, and skips the
			// quantity write-back.
			if(orderProduct.isOpened() && orderProduct.orderHasId()){
				new AuthRole(getContext(), getContext().getString(R.string.text_access_remove_from_order), seller,
						new AuthRole.OnAuthListener() {
							@Override
							public void onSuccess(Seller seller) {
								rlOPEdit.setVisibility(GONE);
								isVisible = false;
								orderProduct.remove();
							}
						}).show();
				return;
			}
			rlOPEdit.setVisibility(GONE);
			isVisible = false;
			orderProduct.remove();
			return;
		case R.id.btnExciseList:
			openExciseListDialog();
			return;
 		default:
			break;
		}
 		
 		// This is the shared tail for plus and the unprotected minus: clamp at zero, store the
 		// value, mark the line changed, then redraw.
 		if(quantity < 0)quantity = 0;
 		orderProduct.setQuantity(quantity);
 		orderProduct.setOPChanged(true);
		
 		updateQuantity();		
	}

	private void openExciseListDialog() {
	    // On confirmation the stamp list is replaced with the one from the dialog, the line is
	    // marked changed and the count label is refreshed.
	    OnExciseStampsConfirmListener listener = new OnExciseStampsConfirmListener() {
            @Override
            public void onConfirm(ArrayList<String> list) {
                orderProduct.setExciseStamps(list);
                orderProduct.setOPChanged(true);
                updateExciseCount();
            }
        };

        DialogExciseStamps dialog = new DialogExciseStamps(getContext(), orderProduct.getExciseStamps(), listener);
		// The stamp list can be edited only while the order product is opened; otherwise it is
		// view-only.
		dialog.setEditable(orderProduct.isOpened());
		dialog.show();
	}

	private void editProductQuantityInDialog() {
        if(seller == null) {
            seller = new Seller(getContext(), ActivityMain.getDB(), ActivityMain.getSetting().getLong("seller_id", 0L));
        }

		Calc calc = new Calc(getContext(), "");
		calc.setHint(getContext().getString(R.string.title_enter_quantity));
		calc.setTitle(getContext().getString(R.string.title_enter_quantity));

        // Weight products accept quantities to three decimals; others accept whole numbers only.
        if(this.isWeight) calc.setDecimalPlaces(3);
		else calc.setDecimalPlaces(0);

		calc.setValue(this.quantity);
		calc.setUnsigned(true);
		
		calc.setOkButton(new Calc.OnOkClickListener() {
			
			@Override
			public boolean onOkClick(final double value, String text) {
				// Entered values below 0.001 leave the quantity unchanged.
				if(value >= 0.001){
					// Only a decrease below the stored quantity on an opened order with an id
					// needs confirmation, for example going from 3 to 2; increases and equal
					// values apply directly.
					if(value < orderProduct.getQuantity() && orderProduct.isOpened() && orderProduct.orderHasId()){
						new AuthRole(getContext(), getContext().getString(R.string.text_access_change_quantity_minus),
								seller, new AuthRole.OnAuthListener() {
                            @Override
                            public void onSuccess(Seller seller) {
								quantity = value;
								orderProduct.setQuantity(quantity);
								orderProduct.setOPChanged(true);
								updateQuantity();
                            }
                        }).show();
					}else{
						quantity = value;
						orderProduct.setQuantity(quantity);
						orderProduct.setOPChanged(true);
						updateQuantity();
					}
				}
				
				return true;
			}
		});
		
		calc.show();
		
	}

	@Override
	public boolean onLongClick(View v) {
		
		// A long press opens a comment editor prefilled with the current comment; OK stores the
		// text in orderProduct and the label, and Cancel does nothing. Returning true consumes the
		// long press.
		Comment comment = new Comment(getContext());
		
		comment.setTitle(getResources().getString(R.string.text_comment));
		comment.setValue(orderProduct.getComment());
		comment.setOkButton("OK", new Comment.OnOkClickListener() {
			@Override
			public void onOkClick(View view, String text) {
				orderProduct.setComment(text);
				tvOPComment.setText(text);
			}
		});
		comment.setCancelButton(getResources().getString(R.string.btn_cancel), new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		comment.show();
		
		return true;
	}
}
