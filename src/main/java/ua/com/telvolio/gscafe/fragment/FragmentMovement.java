/*
 * Lets a user view and edit one stock movement document between two warehouses. The document is
 * held as static JSON, so it outlives the fragment's views. It is fetched with the "getmovement"
 * request and written with "editmovement" plus an action word (save, send, receive, delete), and
 * both replies feed mOnMovementLoadListener, which replaces the kept header and product rows and
 * redraws through refreshViews. Products enter the body from barcode scans, from buttons of a
 * FragmentOrderMenu that a background ReloadMenu loop swaps into the menu pane, and from quantity
 * dialogs; every body change resets the DocumentBodyAdapter totals before refreshViews.
 * mIsLoading, checked under mSync, allows one request at a time and mutes clicks meanwhile.
 */
package ua.com.telvolio.gscafe.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.Api.PostData;
import ua.com.telvolio.gscafe.Api.Result;
import ua.com.telvolio.gscafe.BarcodeScanner;
import ua.com.telvolio.gscafe.BarcodeScanner.OnBarcodeListener;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.Setting;
import ua.com.telvolio.gscafe.comp.BtnOrderMenu;
import ua.com.telvolio.gscafe.dialog.Alert;
import ua.com.telvolio.gscafe.dialog.Calc;
import ua.com.telvolio.gscafe.dialog.Calc.OnOkClickListener;
import ua.com.telvolio.gscafe.dialog.Comment;
import ua.com.telvolio.gscafe.dialog.SelectProductFeature;
import ua.com.telvolio.gscafe.dialog.SelectProductFeature.OnFeatureSelect;
import ua.com.telvolio.gscafe.dialog.YesNo;
import ua.com.telvolio.gscafe.obj.Barcode;
import ua.com.telvolio.gscafe.obj.Category;
import ua.com.telvolio.gscafe.obj.Product;
import ua.com.telvolio.gscafe.obj.ProductFeature;

/**
 * The Class FragmentMovement.
 *         Фрагмент работы с документом перемещения
 */
public class FragmentMovement extends FragmentGSCafe implements 
View.OnClickListener, 
OnItemLongClickListener, 
OnItemClickListener, 
OnItemSelectedListener{

	/** The Button Save document. */
	private Button						btnDocumentSave;
	
	/** The Button Receive document. */
	private Button						btnDocumentReceive;
	
	/** The Button Send document. */
	private Button						btnDocumentSend;
	
	/**
	 * Cancel button: leaves for the movements list and then clears the kept document through
	 * resetAll, so the next opening reloads from the server.
	 */
	private Button						btnDocumentCancel;
	
	/** The Button Delete document. */
	private Button						btnDocumentDelete;
	
	/** The Layout Loading. */
	private LinearLayout				llLoading;
	
	/**  Layout with product body of the document. */
	private ListView					lvDocumentProducts;
	
	/** The text view comment. */
	private TextView					tvComment;
	
	/**  Document totals. */
	private TextView					tvMovementTotal;
	
	/**  Document Title */
	private TextView					tvTitle;
	
	/**  Receive user name */
	private TextView					tvReceiveUser;
	
	/**  Send user name */
	private TextView					tvSendUser;

	/**  Spinner of possible send warehouses */
	private Spinner						spSendWarehouse;
	
	/**  Spinner of possible receive warehouses */
	private Spinner						spReceiveWarehouse;
	
	/** Called when a barcode scanning complete. */
	private OnBarcodeListener			onBarcodeListener;

	/** The Layout breadcrumbs. */
	private LinearLayout				llBreadcrumbs;
	
	/** Object to get data from server */
	private Api							mApi;
	
	/** The Layout filter product. */
	private LinearLayout				llFilterProduct;
	
	/** The EditText product filter. */
	private EditText					etProductFilter;
	
	/** The ImageButton run filter products. */
	private ImageButton					ibProductFilter;
	
	/** The ImageButton clear filter products. */
	private ImageButton					ibClearProductFilter;
	
	
	/**
	 * One adapter serves both warehouse spinners over the shared mWarehouses list. Its item ids
	 * are warehouse ids, which is the id onItemSelected receives and writes into the document.
	 */
	private ArrayAdapter<JSONObject>	mSpinnerAdapterWarehouses;

	/** The fragment manager. */
	private FragmentManager 			fragmentManager;
	
	/** The current movement document id. */
	private static long					movementId;
	
	/** The default seller id. */
	static long							defaultSellerId;

	/** The reload menu. */
	private ReloadMenu					reloadMenu;
	
	/** view mode. */
	private int							viewMode;
	
	/** Object that store Document Body */
	private DocumentBodyAdapter			documentBodyAdapter;
	
	/**
	 * Document state is static, so it survives the fragment being recreated. refreshDocumentInfo
	 * reloads from the server only when mMovementBody is empty or holds another document than
	 * movementId, and resetAll is what clears this state.
	 */
	private static JSONObject			mMovement = new JSONObject();
	/**
	 * Product rows of the kept document. save puts this same array into mMovement under "products"
	 * before sending, and a load replaces it with the server's array.
	 */
	private static JSONArray			mMovementBody = new JSONArray();

	/**
	 * Choices for both spinners. The list is cleared and refilled only when a server reply carries
	 * a "warehouses" array; otherwise the previous list stays.
	 */
	private static ArrayList <JSONObject>	mWarehouses = new ArrayList<>();
	
	private final String				LOG_TAG	= "dLog-frMove";
	
	/**
	 * True from the moment a request is sent until its reply handler calls setLoading(false).
	 * While it is true, new requests and every click reaching onClick are ignored.
	 */
	private boolean	 					mIsLoading = false;
	
	/**
	 * Lock around the check and set of mIsLoading in save and loadDocumentFromServer.
	 */
	private Object 						mSync = new Object();
	

	//================================================================================
	// Lifecycle
	//================================================================================	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_movement, container, false);

		btnDocumentSave 	= view.findViewById(R.id.btnDocumentSave);
		btnDocumentSave.setOnClickListener(this);
		
		btnDocumentReceive	= view.findViewById(R.id.btnDocumentReceive);
		btnDocumentReceive.setOnClickListener(this);
		
		btnDocumentSend 	= view.findViewById(R.id.btnDocumentSend);
		btnDocumentSend.setOnClickListener(this);
		
		btnDocumentCancel	= view.findViewById(R.id.btnDocumentCancel);
		btnDocumentCancel.setOnClickListener(this);
		
		btnDocumentDelete 	= view.findViewById(R.id.btnDocumentDelete);
		btnDocumentDelete.setOnClickListener(this);
		
		tvSendUser 			= view.findViewById(R.id.tvSendUser);
		tvReceiveUser 		= view.findViewById(R.id.tvReceiveUser);
		tvTitle				= view.findViewById(R.id.tvTitle);
		tvComment	    	= view.findViewById(R.id.tvComment);
		tvMovementTotal		= view.findViewById(R.id.tvMovementTotal);
		spSendWarehouse		= view.findViewById(R.id.spSendWarehouse);
		spReceiveWarehouse  = view.findViewById(R.id.spReceiveWarehouse);
		tvComment.setOnClickListener(this);
		
		// Without arguments, movementId keeps its static value from the previous instance, so the
		// kept document can be shown again. A bundle without the key gives 0.
		Bundle arguments = getArguments();
		if(arguments != null) {
			try {
				movementId = arguments.getLong("documentId");
			} catch (Exception e) {
				e.printStackTrace();
				movementId = 0;
			}
		}
		
		llLoading 				= view.findViewById(R.id.llLoading);
		lvDocumentProducts	 	= view.findViewById(R.id.lvDocumentProducts);
		llBreadcrumbs 			= view.findViewById(R.id.llBreadcrumbs);
		llFilterProduct 		= view.findViewById(R.id.llFilterProduct);
		etProductFilter 		= view.findViewById(R.id.etProductFilter);
		ibProductFilter 		= view.findViewById(R.id.ibProductFilter);
		ibClearProductFilter 	= view.findViewById(R.id.ibClearProductFilter);
		fragmentManager 		= getActivity().getSupportFragmentManager();

		reloadMenu 				= new ReloadMenu();

		// Each edit of the filter text asks ReloadMenu to rebuild the menu with that text. The
		// clear button is enabled only while some text is present.
		etProductFilter.addTextChangedListener(new TextWatcher() {				
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//skip
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//skip 
			}
			@Override
			public void afterTextChanged(Editable s) {
				reloadMenu.refreshAll(s.toString());
				ibClearProductFilter.setEnabled(s.toString().length() > 0);
			}
		});
		
		// Starts disabled; the text watcher above already rebuilds the menu on every edit.
		ibProductFilter.setEnabled(false);
		ibProductFilter.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				reloadMenu.refreshAll(etProductFilter.getText().toString()); 
			}
		});
		
		ibClearProductFilter.setEnabled(false);
		ibClearProductFilter.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Setting empty text fires the text watcher, which rebuilds the menu unfiltered
				// and disables this button again.
				if (etProductFilter.getText().toString().length() > 0) {
					etProductFilter.setText("");
				}
			}
		});
				
		// The menu starts at the root category, id 0, which is also the tag of the Home
		// breadcrumb.
		reloadMenu.refreshAll(0l);
		refreshBreadcrumbs(0l);
		
		documentBodyAdapter = new DocumentBodyAdapter();
		lvDocumentProducts.setAdapter(documentBodyAdapter);
		
		// getItemId returns warehouse_id (0 for a null item), so spinner ids are warehouse ids.
		// Both the closed spinner and its drop-down rows show the text as "name -> cafe".
		mSpinnerAdapterWarehouses = new ArrayAdapter<JSONObject>(getActivity(), android.R.layout.simple_spinner_item, mWarehouses) {
			@Override
			public long getItemId(int position) {
				JSONObject w = getItem(position);
				return w == null ? 0 : w.optLong("warehouse_id");
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = view.findViewById(android.R.id.text1);
				JSONObject w = getItem(position);
				tv.setText(w.optString("name") + " -> " + w.optString("cafe"));
				return view;
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = View.inflate(getActivity(), android.R.layout.select_dialog_singlechoice, null);
				TextView tv = view.findViewById(android.R.id.text1);
				JSONObject w = getItem(position);
				tv.setText(w.optString("name") + " -> " + w.optString("cafe"));
				return view;
			}
		};
		
		spSendWarehouse.setAdapter(mSpinnerAdapterWarehouses);
		spReceiveWarehouse.setAdapter(mSpinnerAdapterWarehouses);

		// Runs last because refreshViews, reached from here directly or after a load, needs the
		// adapters, buttons and spinners set up above.
		refreshDocumentInfo();
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(LOG_TAG, "onCreate");
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				System.gc();
			}
		}).start();

		
		
		// Only scans flagged as coming from the product scanner, or from a device serving both
		// roles, are looked up by EAN; other scans are logged and dropped. Each barcode that is
		// found adds quantity 1, or opens the weight dialog (see addProduct(Barcode, double)).
		BarcodeScanner.addListener(onBarcodeListener = new OnBarcodeListener() {
			
			@Override
			public void onBarcode(int deviceId, int flags, String value) {
				Barcode barcode = null;
				
				Log.d(LOG_TAG, "onBarcode Value = " + value);

				if ((flags & BarcodeScanner.IS_ONE_AS_BOTH) == BarcodeScanner.IS_ONE_AS_BOTH) {
					barcode = Barcode.searchByEAN(db, value);
				} else {
					if ((flags & BarcodeScanner.IS_FROM_PRODUCT_SCANNER) == BarcodeScanner.IS_FROM_PRODUCT_SCANNER){
						barcode = Barcode.searchByEAN(db, value);
						Log.d(LOG_TAG, "onBarcode From Product");
					} else {
						Log.d(LOG_TAG, "onBarcode Other");
					}
				}
				
				if (barcode != null) {
					addProduct(barcode, 1);
					Log.d(LOG_TAG, "onBarcode product = " + barcode.getProductId() + "; feature = " + barcode.getProductFeatureId());
				} else {
					Log.d(LOG_TAG, "onBarcode nothing found");
				}
			}
		});
		
		// Created after the listener but before onCreateView, whose refreshDocumentInfo call may
		// already send a request through it.
		mApi = new Api(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Setting setting = ActivityMain.getSetting();
		
		// The default is grid mode with breadcrumbs. The product-list setting switches to list
		// mode with the filter bar, and a second setting can then hide the breadcrumbs.
		llFilterProduct.setVisibility(View.GONE);
		llBreadcrumbs.setVisibility(View.VISIBLE);
		viewMode = FragmentOrderMenu.VIEW_MODE_GRID;
		// Static flag read by DocumentBodyViewHolder.init to decide whether rows show articles.
		FragmentOrder.showArticles = setting.getValue(R.string.setting_general_show_articles, false);
		
		if (setting.getValue(R.string.setting_general_show_product_list, false)) {
			llFilterProduct.setVisibility(View.VISIBLE);
			viewMode = FragmentOrderMenu.VIEW_MODE_LIST;
			if (setting.getValue(R.string.setting_general_hide_categories_in_list, false)){
				llBreadcrumbs.setVisibility(View.GONE);
			}
		}
		// Rebuilds the menu so the mode chosen above takes effect; ReloadMenu.run reads viewMode
		// when it builds the transaction.
		reloadMenu.refresh();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG,	"onDestroy");
		// Ends the ReloadMenu polling loop. The scanner listener added in onCreate is removed so
		// that scans stop reaching this fragment.
		reloadMenu.stop();
		
		BarcodeScanner.removeListener(onBarcodeListener);
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d(LOG_TAG, "onStop");		
	}
	
	//================================================================================
	// Private
	//================================================================================	
	
	private void deleteProduct(int position) {
		// Positions outside the body are ignored. After a removal the cached totals are dropped so
		// the header recounts.
		if(mMovementBody.length() > position) {
			try {
				mMovementBody.remove(position);
			} catch (Exception e) {
				e.printStackTrace();
			}			
			documentBodyAdapter.resetTotals();
			refreshViews();
		}
	}
	
	/**
	 * When the barcode names a feature that is found, the feature's id, name and price are used,
	 * and weight products then ask for a quantity and ignore qty. Otherwise, including a feature
	 * id that finds nothing, the product is added without a feature (id 0, empty name) at the
	 * product's own price.
	 */
	private void addProduct(Barcode barcode, double qty) {
		Product product = Product.getProduct(db, barcode.getProductId());
		
		if (barcode.hasFeature()) {
			ProductFeature productFeature = ProductFeature.getProductFeature(getActivity(), db,	barcode.getProductFeatureId(), 0L);
			
			if( productFeature != null){
				if (product.isWeight()) {
					addWeightProduct(product, productFeature.getFeatureId(), productFeature.getFeatureName(), productFeature.getPrice());
				} else {
					addProduct(product, productFeature.getFeatureId(), productFeature.getFeatureName(), qty, productFeature.getPrice());
				}
				return;
			}
		}
		
		addProduct(product, 0, "", qty, product.getPrice());
	}
	
	/**
	 * Adds the product.
	 *
	 * @param product the product
	 * @param qty - добавить сразу количество
	 */
	private void addProduct(final Product product, double qty) {
		// Always shows the feature picker first. The picked feature goes to the weight dialog for
		// weight products, or is added with the given qty.
		OnFeatureSelect featureSelectListener = new OnFeatureSelect() {
			
			@Override
			public void onFeatureSelect(long productFeatureId, String productFeatureName, double productFeaturePrice) {
				if (product.isWeight()) {
					addWeightProduct(product, productFeatureId, productFeatureName, productFeaturePrice);
				} else {
					addProduct(product, productFeatureId, productFeatureName, qty, productFeaturePrice);
				}
			}
		};	
		
		SelectProductFeature d = new SelectProductFeature(getActivity(), product, featureSelectListener);
		d.setTitle(getActivity().getString(R.string.text_select_feature));
		d.show();
	}
	

	/**
	 * Add product to the movement body or change its quantity if it was added before.
	 *
	 * @param product the product
	 * @param productFeatureId the product_feature_id
	 * @param productFeatureName the feature_name
	 * @param count the quantity
	 * @param userPrice the price
	 */
	private void addProduct(Product product, long productFeatureId, String productFeatureName, double count, double userPrice) {
		// Rows are matched on product_id together with product_feature_id, so one product with two
		// features gives two rows. A match adds count to the existing quantity: a row holding 2
		// and a call with 1 leave 3. userPrice is not applied to a matched row.
		JSONObject pr;
		boolean is_in_order = false;
		for (int i = 0; i < mMovementBody.length(); i++) {
			pr = mMovementBody.optJSONObject(i);
			if(pr != null) {
				if (pr.optLong("product_id") == product.getProductId() && pr.optLong("product_feature_id") == productFeatureId){
					count += pr.optDouble("quantity");
					
					documentBodyAdapter.resetTotals();
					
					try {
						pr.put("quantity", count);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					is_in_order = true; 
					break;
				}
			}
		}		
		// For a new row, the article comes from the feature when its id is above 0 and the feature
		// is found, else from the product. is_weight and use_feature are stored as 1 or 0.
		if (!is_in_order) {
			String article = "";
			ProductFeature pf = null;
			if (productFeatureId > 0) {
				pf = ProductFeature.getProductFeature(getContext(), db, productFeatureId, 0L);
			}

			if (pf != null) {
				article = pf.getFeatureArticle();
			} else {
				article = product.getArticle();
			}

			pr = new JSONObject();
			try {
				pr.put("product_id", product.getProductId());
				pr.put("name", product.getName());
				pr.put("article", article);
				pr.put("product_feature_id", productFeatureId);
				pr.put("product_feature_name", productFeatureName);
				pr.put("quantity", count);
				pr.put("price", userPrice);
				pr.put("is_weight", product.isWeight() ? 1 : 0);
				pr.put("use_feature", productFeatureId > 0 ? 1 : 0);
				mMovementBody.put(pr);
				documentBodyAdapter.resetTotals();
				refreshViews();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			refreshViews();
		}
	}
	
	/**
	 * Asks for the quantity in a Calc dialog: unsigned, with 3 decimals for weight products.
	 * Values below 0.001, 0 included, add nothing, and the listener returns true either way. An
	 * accepted value goes through the merging addProduct, so it adds to an existing row.
	 */
	private void addWeightProduct(final Product product, final long productFeatureId, final String productFeatureName, final double userPrice) {
		Context context = getContext();
		
		Calc calc = new Calc(context, "");
		calc.setHint(context.getString(R.string.title_enter_quantity));
		calc.setTitle(context.getString(R.string.title_enter_quantity));
		calc.setDecimalPlaces(product.isWeight() ? 3 : 0);
		calc.setUnsigned(true);
		
		OnOkClickListener okClickListener = new OnOkClickListener() {
			
			@Override
			public boolean onOkClick(double value, String description) {
				if (value >= 0.001) {
					addProduct(product, productFeatureId, productFeatureName, value, userPrice);
				}
				return true;
			}
		};
		
		calc.setOkButton(okClickListener);
		calc.show();
	}
	

	private void refreshDocumentInfo() {
		// The kept document is shown only when it is the one asked for.
		if(mMovementBody.length() > 0 && mMovement.optLong("document_id", 0) == movementId) {
			refreshViews();
		} else {
			loadDocumentFromServer();
		}
	}
	
	/**
	 * Finds the spinner position of a warehouse id. An unknown id gives 0 (the first entry), and
	 * an empty list gives -1. With ids [5, 7], 7 gives 1 and 9 gives 0.
	 */
	private int getWarehousePositionById(long warehouseId) {
		int result = 0;
		
		for (int i =0; i < mWarehouses.size(); i++) {
			if (mWarehouses.get(i).optLong("warehouse_id") == warehouseId) {
				result = i;
				break;
			}
		}
		
		return mWarehouses.size() > 0 ? result : -1;
	}
	
	/**
	 * Refresh layout
	 */
	private void refreshViews() {
		// Redraws everything from mMovement and mMovementBody and decides which controls respond.
		// The list is notified first, so the counts below read the current body.
		documentBodyAdapter.notifyDataSetChanged();
		String comm = "";
		int doc_status = mMovement.optInt("status", 0);
		boolean is_cancelled = false;
		boolean is_receiving = false;
		
		comm = mMovement.optString("comment", "");
		
		tvComment.setText(comm);
		
		// The header reads rows/quantity/total. For example, two rows with quantities 1 and 0.5 at
		// prices 10 and 4 give 2 rows, quantity 1.5 shown with three decimals, and a total of 12.
		StringBuilder sb = new StringBuilder();
		sb.append(documentBodyAdapter.getCount());
		sb.append("/");		
		sb.append(documentBodyAdapter.getQuantity());			
		sb.append("/");		
		sb.append(documentBodyAdapter.getTotal());
		tvMovementTotal.setText(sb.toString());
		
		// The listeners are detached while the spinners are set from the document. For a status
		// other than 0 they are not reattached, so the warehouses of such a document cannot be
		// changed here.
		spSendWarehouse.setOnItemSelectedListener(null);
		spReceiveWarehouse.setOnItemSelectedListener(null);
		
		spSendWarehouse.setSelection(getWarehousePositionById(mMovement.optLong("warehouse_id", 0)));
		spReceiveWarehouse.setSelection(getWarehousePositionById(mMovement.optLong("alt_warehouse_id", 0)));
		
		// Status 0 is the only editable state: list clicks, spinners and action buttons respond.
		// Any other status hides all four action buttons and disables item clicks.
		if (doc_status == 0) {		
			spSendWarehouse.setEnabled(true);
			spReceiveWarehouse.setEnabled(true);
			
			// An empty body disables all four action buttons, delete included.
			if (mMovementBody.length() == 0) {
				btnDocumentSave.setEnabled(false);
				btnDocumentSend.setEnabled(false);
				btnDocumentReceive.setEnabled(false);
				btnDocumentDelete.setEnabled(false);
			} else {
				btnDocumentSave.setEnabled(true);
				btnDocumentSend.setEnabled(true);
				btnDocumentReceive.setEnabled(true);
				btnDocumentDelete.setEnabled(true);
			}
			
			// Visibility follows the "in" flag and confirm_send. Receiving with confirm_send shows
			// save, receive and delete; receiving without it shows save and delete. Sending with
			// confirm_send shows save and delete; sending without it shows save, send and delete.
			is_cancelled = mMovement.optInt("confirm_send", 0) > 0;
			is_receiving = mMovement.optBoolean("in", false);
			if (is_receiving) {
				if (is_cancelled) {
					btnDocumentSave.setVisibility(View.VISIBLE);
					btnDocumentReceive.setVisibility(View.VISIBLE);
					btnDocumentDelete.setVisibility(View.VISIBLE);
					btnDocumentSend.setVisibility(View.GONE);
				} else {
					btnDocumentDelete.setVisibility(View.VISIBLE);
					btnDocumentSave.setVisibility(View.VISIBLE);
					btnDocumentSend.setVisibility(View.GONE);
					btnDocumentReceive.setVisibility(View.GONE);
				}
			} else {
				if (is_cancelled) {
					btnDocumentSave.setVisibility(View.VISIBLE);
					btnDocumentDelete.setVisibility(View.VISIBLE);
					btnDocumentReceive.setVisibility(View.GONE);
					btnDocumentSend.setVisibility(View.GONE);
				} else {
					btnDocumentSave.setVisibility(View.VISIBLE);
					btnDocumentSend.setVisibility(View.VISIBLE);
					btnDocumentDelete.setVisibility(View.VISIBLE);
					btnDocumentReceive.setVisibility(View.GONE);
				}
			}
			// A movementId of 0 or less overrides the choice above: delete, send and receive are
			// hidden, and only save can show.
			if (movementId > 0) {
				btnDocumentDelete.setVisibility(View.VISIBLE);
			} else {
				btnDocumentDelete.setVisibility(View.GONE);
				btnDocumentSend.setVisibility(View.GONE);
				btnDocumentReceive.setVisibility(View.GONE);
			}

			lvDocumentProducts.setOnItemClickListener(this);
			lvDocumentProducts.setOnItemLongClickListener(this);
			spSendWarehouse.setOnItemSelectedListener(this);
			spReceiveWarehouse.setOnItemSelectedListener(this);
		} else {
			lvDocumentProducts.setOnItemClickListener(null);
			lvDocumentProducts.setOnItemLongClickListener(null);
			btnDocumentSave.setVisibility(View.GONE);
			btnDocumentSend.setVisibility(View.GONE);
			btnDocumentReceive.setVisibility(View.GONE);
			btnDocumentDelete.setVisibility(View.GONE);
			spSendWarehouse.setEnabled(false);
			spReceiveWarehouse.setEnabled(false);
		}
		
		tvSendUser.setText(mMovement.optString("send_user"));
		tvReceiveUser.setText(mMovement.optString("receive_user"));
		tvTitle.setText(mMovement.optString("document"));
	}

	//================================================================================
	// Network
	//================================================================================

	private void save(String command) {
		// Only one request runs at a time; a call made during a load or save is dropped. The
		// current body is put into mMovement under "products", and the whole object is sent with
		// the action word and movementId.
		synchronized (mSync) {
			if(mIsLoading) return;
			setLoading(true);

			PostData postData = mApi.makePostData();

			postData.putValue("action", command);
			postData.putValue("document_id", movementId);

			try {
				mMovement.put("products", mMovementBody);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			postData.putValue("document", mMovement);

			mApi.sendData("editmovement", postData, mOnMovementEditListener);

		}
	}
	
	/**
	 * Runs on success and on failure alike. The reply is handled only after the loading state ends
	 * and the views are redrawn.
	 */
	Api.OnSendDataFinish mOnMovementEditListener = new Api.OnSendDataFinish() {	
		@Override
		public void onSendDataFinish(PostData postData, Result result, boolean success) {
			setLoading(false);
			// Reattaches the list listeners that setLoading(true) removed, also when the save fails.
			refreshViews();
			if (success) {
				parseSuccessResponse(postData, result, success);
			} else {
				alert(getString(R.string.title_movement_error), getString(R.string.message_movement_save_error));
			}
		}
	};

	/**
	 * A reply with "movement_info" goes to the load listener, which replaces the kept document and
	 * so picks up any id the server assigned. A successful reply without it still shows the error
	 * dialog, using the server's "warning" text when present.
	 */
	private void parseSuccessResponse(PostData postData, Result result, boolean success) {
		if(result.hasKey("movement_info")) {
			mOnMovementLoadListener.onSendDataFinish(postData, result, success);
		} else {
			if(result.hasKey("warning")) {
				alert(getString(R.string.title_movement_error), result.getValue("warning", getString(R.string.message_movement_save_error)));
			} else {
				alert(getString(R.string.title_movement_error), getString(R.string.message_movement_save_error));
			}
		}
	}

	private void alert(String title, String message) {
		new Alert(getActivity(), title, message).show();
	}
	
	/**
	 * Uses the same single-request gate as save. It always ends in mOnMovementLoadListener,
	 * whether the request succeeds or not.
	 */
	private void loadDocumentFromServer() {
		synchronized (mSync) {
			if(mIsLoading) return;
			setLoading(true);

			PostData postData = mApi.makePostData();

			postData.putValue("document_id", movementId);

			mApi.sendData("getmovement", postData, mOnMovementLoadListener);
		}
	}

	Api.OnSendDataFinish mOnMovementLoadListener = new Api.OnSendDataFinish() {

		@Override
		public void onSendDataFinish(PostData postData, Result result, boolean success) {
			// The success flag is not read here; a missing "movement_info" is what marks a failed
			// load.
			JSONObject movementInfo = result.getValue("movement_info", (JSONObject) null);

			JSONArray w = result.getValue("warehouses", (JSONArray) null);
			// The warehouse list is replaced only when the reply carries one, and null entries are
			// skipped.
			if (w != null) {
				mWarehouses.clear();
				for ( int i = 0; i < w.length(); i++) {
					JSONObject wh = w.optJSONObject(i);

					if ( wh != null ) {
						mWarehouses.add(wh);
					}
				}

				mSpinnerAdapterWarehouses.notifyDataSetChanged();
			}

			setLoading(false);
			if (movementInfo != null) {
				// The reply's object replaces the header, and its "products" array becomes the
				// body. movementId is taken from the reply, so a document saved for the first time
				// gets the server's id.
				mMovement = movementInfo;
				mMovementBody = mMovement.optJSONArray("products");
				Log.d(LOG_TAG, mMovementBody.toString());
				movementId = mMovement.optLong("document_id", 0);
				refreshViews();
			} else {
				// Without a document, the user must retry or leave; see
				// showLoadMovementErrorDialog.
				showLoadMovementErrorDialog();
			}
		}
	};
	
	/**
	 * Show dialog "Error load movement from server" with two choices: try load once more ("Yes") or back to the previous fragment ("No")
	 */
	private void showLoadMovementErrorDialog() {
		YesNo d = new YesNo(getActivity(), 
							getActivity().getString(R.string.title_error_load_movement_from_server), 
							getActivity().getString(R.string.message_error_load_movement_from_server));
		
		// Not cancelable, so the dialog closes only by retrying or by leaving for the list.
		d.setCancelable(false);
		
		d.setNoButton(getActivity().getString(R.string.btn_no), new OnClickListener() {

			@Override
			public void onClick(View v) {
				finishFragment(ActivityMain.FRG_MOVEMENTS_LIST);
			}
		});
		
		d.setYesButton(getActivity().getString(R.string.btn_yes), new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadDocumentFromServer();
			}
		});

		d.show();
	}

	/**
	 * Showing the loading layout also detaches the list's click listeners, and hiding it does not
	 * reattach them. Callers therefore follow with refreshViews, which reattaches them for status
	 * 0.
	 */
	private void setLoading(boolean isLoading) {
		mIsLoading = isLoading;
		if(isLoading) {
			llLoading.setVisibility(View.VISIBLE);
			lvDocumentProducts.setOnItemClickListener(null);
			lvDocumentProducts.setOnItemLongClickListener(null);
		} else {
			llLoading.setVisibility(View.GONE);
		}
	}

	//================================================================================
	// Category menu
	//================================================================================

	/**
	 * Rebuild breadcrumbs navigation.
	 *
	 * @param categoryId the category_id
	 */
	private void refreshBreadcrumbs(long categoryId) {
		// Adds Home (tag 0) first, then one button per category on the path from Category.getPath,
		// each tagged with its id for onClick.
		clearBreadcrumbs();
		
		addBreadcrumb(getContext().getString(R.string.breadcrumb_home), 0);
		for (Category c : Category.getPath(db, categoryId)) {
			addBreadcrumb(c.getName(), c.getCategoryId());
		}
	}

	/**
	 * Clear the breadcrumb panel.
	 */
	private void clearBreadcrumbs() {
		llBreadcrumbs.removeAllViews();
	}

	/**
	 * Add the element to the breadcrumb panel.
	 *
	 * @param caption the caption
	 * @param tag the tag
	 */
	private void addBreadcrumb(String caption, long tag) {
		LayoutInflater li = LayoutInflater.from(getActivity());
		LinearLayout view = (LinearLayout)li.inflate(R.layout.breadcrumb, null);
		
		Button breadcrumb = (Button) view.findViewById(R.id.btnBreadcrumb);
		// Detached from the inflated wrapper because a view that already has a parent cannot be
		// added to another layout.
		view.removeView(breadcrumb);
		
		breadcrumb.setText(caption + " >");		
		// The long is boxed to a Long, the type that onClick casts the tag back to.
		breadcrumb.setTag(tag);
		breadcrumb.setOnClickListener(this);
		
		llBreadcrumbs.addView(breadcrumb);
	}

	//================================================================================
	// Interface Event listeners
	//================================================================================
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		
		// Asks before deleting. The position is captured when the dialog opens.
		YesNo d = new YesNo(getActivity(), getActivity().getString(R.string.title_confirm_delete), getActivity().getString(R.string.message_confirm_delete ));
		
		d.setCancelable(false);
		
		d.setNoButton(getActivity().getString(R.string.btn_no), new OnClickListener() {

			@Override
			public void onClick(View v) {}
		});
		
		d.setYesButton(getActivity().getString(R.string.btn_yes), new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteProduct(position);
			}
		});

		d.show();
		// Returning true consumes the long press, so no item click follows.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Edits the row in place: the dialog starts at the current quantity and the entered value
		// replaces it, unlike addProduct, which adds.
		final JSONObject pr = documentBodyAdapter.getItem(position);
		
		double count = pr.optDouble("quantity");
				
		// Weight is read from "is_weight", which addProduct sets, or from a "weight" key. Weight
		// rows allow 3 decimals.
		boolean weight = pr.optInt("is_weight", 0) > 0 || pr.optInt("weight", 0) > 0;
		
		Context context = getContext();
		
        Calc calc = new Calc(context, "");
        calc.setHint(context.getString(R.string.title_enter_quantity));
        calc.setTitle(context.getString(R.string.title_enter_quantity));
        calc.setDecimalPlaces(weight ? 3 : 0);
        calc.setUnsigned(true);
        calc.setValue(count);
        
        OnOkClickListener okClickListener = new OnOkClickListener() {
			
			@Override
			public boolean onOkClick(double value, String description) {
				// Values below 0.001 leave the row unchanged.
				if (value >= 0.001) {
					try {
						pr.put("quantity", value);
						documentBodyAdapter.resetTotals();
						refreshViews();
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
				return true;
			}
		};
		
		calc.setOkButton(okClickListener);
		calc.show();
	}
	
	@Override
	public void onClick(View v) {
		// During a request every click is ignored, breadcrumbs and menu buttons included.
		if (mIsLoading) return;

		// canEdit only gates adding products from the menu; the document buttons rely on
		// refreshViews having hidden them.
		boolean canEdit = mMovement != null && mMovement.optInt("status", 0) == 0;
		
		switch (v.getId()) {
			case R.id.btnDocumentSave:
				save("save");
				break;
			
			case R.id.btnDocumentReceive:
				save("receive");
				break;
			
			case R.id.btnDocumentSend:
				save("send");
				break;
			
			case R.id.btnDocumentCancel:
				finishFragment(ActivityMain.FRG_MOVEMENTS_LIST);
				// resetAll runs after finishFragment, so the next opening starts from empty static
				// state and refreshDocumentInfo loads from the server.
				resetAll();
				break;
				
			case R.id.btnDocumentDelete:
				// Delete is sent as one more editmovement action through save.
				save("delete");
				break;

			case R.id.tvComment:
				// The comment dialog edits mMovement directly; the change reaches the server only
				// with the next save.
				Comment comment_dialog = new Comment(getContext());
				comment_dialog.setTitle(getString(R.string.text_comment));
				comment_dialog.setValue(mMovement.optString("comment", ""));
				comment_dialog.setCancelable(true);
				comment_dialog.setCancelButton(getString(R.string.btn_cancel), null);
				comment_dialog.setOkButton(getString(R.string.btn_ok), new Comment.OnOkClickListener() {
					@Override
					public void onOkClick(View item, String selValue) {
						try {
							mMovement.put("comment", selValue);
							tvComment.setText(selValue);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				comment_dialog.show();
				break;

			case R.id.btnBreadcrumb:
				// The tag was set in addBreadcrumb. Moving to a category rebuilds both the menu
				// and the breadcrumb path.
				long cid = (Long) ((Button) v).getTag();									
				reloadMenu.refreshAll(cid);
				refreshBreadcrumbs(cid);				
				break;
			// btn_category and btn_product come from the FragmentOrderMenu that ReloadMenu
			// installs with this fragment as its click listener.
			case R.id.btn_category:
				BtnOrderMenu button = (BtnOrderMenu) v;
				long categoryId =  button.getCategory().getCategoryId();
				reloadMenu.refreshAll(categoryId);
				refreshBreadcrumbs(categoryId);
				break;
			case R.id.btn_product:
				// Products go through the feature picker with quantity 1.
				if (canEdit) {
					button = (BtnOrderMenu) v;
					Product product =  button.getProduct();
					addProduct(product, 1);
				}
				break;
		}
	}
	
	private void resetAll() {
		// Clears the static state that refreshDocumentInfo checks. The warehouse list is kept.
		movementId = 0;
		mMovementBody = new JSONArray();
		mMovement = new JSONObject();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// id is the warehouse_id given by the spinner adapter. Only a change is written and
		// followed by a redraw.
		if (parent.getId() == R.id.spSendWarehouse) { 
			if (mMovement.optLong("warehouse_id")  != id) {
				try {
					mMovement.put("warehouse_id", id);
					refreshViews();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (parent.getId() == R.id.spReceiveWarehouse) {
			 if (mMovement.optLong("alt_warehouse_id") != id) {
				try {
					mMovement.put("alt_warehouse_id", id);
					refreshViews();
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		//nothing select
	}
	
	/**
	 * Sets the defaultSellerId
	 * @param sellerId The seller id.
	 */
	public static void setDefaultSellerId(long sellerId) {
		defaultSellerId = sellerId;
	}
	
	//================================================================================
	// Inner Classes
	//================================================================================
	
	class DocumentBodyViewHolder {
		private JSONObject mItem;
		
		private TextView tvPName;
		
		private TextView tvPOptions;
		
		private TextView tvPQuantity;

		private TextView tvPTotal;
		
		public DocumentBodyViewHolder(View view) {
			tvPName		= view.findViewById(R.id.tvPName);
			tvPOptions 	= view.findViewById(R.id.tvPOptions);
			tvPQuantity	= view.findViewById(R.id.tvPQuantity);
			tvPTotal	= view.findViewById(R.id.tvPTotal);
		}
		
		public void init(JSONObject item) {
			mItem = item;
			
			// The options line joins article and feature with "; " only when both exist: "A1" and
			// "Red" give "A1; Red", an empty article gives "Red", and an empty feature gives "A1".
			// Articles show only while FragmentOrder.showArticles is set.
			String article = FragmentOrder.showArticles ? item.optString("article") : "";
			String feature = item.optString("product_feature_name");
			String comments = (feature.length() > 0 && article.length() > 0 ? article + "; " : article) + feature;
			
			tvPName.setText(item.optString("name"));			
			tvPOptions.setText(comments);
			boolean isWeight = item.optInt("is_weight", 0) > 0 || item.optInt("weight", 0) > 0;
			tvPQuantity.setText(formatQuantity(item.optDouble("quantity", 0), isWeight));
			// The row total formats quantity times price without rounding first, while getTotal
			// rounds each row to cents before summing.
			double sum_rounded = item.optDouble("quantity", 0) * item.optDouble("price", 0);
			tvPTotal.setText(Common.numFormat(sum_rounded, 2));
		}
		
		public JSONObject getItem() {
			return mItem;
		}
		
		private String formatQuantity(double quantity, boolean isWeight) {
			return Common.numFormat(quantity, isWeight ? 3 : 0);
		}
	}
	
	class DocumentBodyAdapter extends BaseAdapter {
		/**
		 * -1 marks a cached sum as stale, and resetTotals sets it again. Any change to
		 * mMovementBody without that call leaves the header showing old sums.
		 */
		private double mQuantity = -1;
		private double mTotal = -1;
		
		public String getQuantity() {
			if (mQuantity < 0) {
				mQuantity = 0;
				for (int i = 0; i < mMovementBody.length(); i++) {
					JSONObject pr = mMovementBody.optJSONObject(i);
					if(pr != null) {
						mQuantity += pr.optDouble("quantity", 0);
					}
				}
			}
			
			// Three decimals are used only when the sum has a fractional part at the 0.001 scale.
			// 2.5 gets three decimals, while 3.0004 rounds to 3.0 and gets none.
			boolean has_float = Math.abs(Math.round(mQuantity * 1000) / 1000d - Math.round(mQuantity)) >= 0.001;
			
			return Common.numFormat(mQuantity, has_float ? 3 : 0);
		}
		
		public String getTotal() {
			if (mTotal < 0) {
				mTotal = 0;
				for (int i = 0; i < mMovementBody.length(); i++) {
					JSONObject pr = mMovementBody.optJSONObject(i);
					if(pr == null) continue;
					
					double sum = pr.optDouble("quantity", 0) * pr.optDouble("price", 0);
					// Each row is rounded to cents before it is added: quantity 0.125 at price 1
					// is 12.5 cents, which rounds up to 0.13.
					double sum_rounded = Math.round(sum * 100) / 100d;
					mTotal += sum_rounded;
				}
			}
			
			return Common.numFormat(mTotal, 2);
		}
		
		@Override
		public int getCount() {
			// A load can replace mMovementBody, so the adapter reads the static field on every
			// call instead of holding its own reference.
			return mMovementBody == null ? 0 : mMovementBody.length();
		}

		@Override
		public JSONObject getItem(int position) {
			return mMovementBody == null ? null : mMovementBody.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DocumentBodyViewHolder holder = null;
			
			JSONObject item = getItem(position);
			if(item == null) return null;
			
			// Rows reuse recycled views through the holder kept in each view's tag.
			if(convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_movement_product, null);
				holder = new DocumentBodyViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (DocumentBodyViewHolder) convertView.getTag();
			}
			
			holder.init(item);
			
			return convertView;
		}
		
		public void resetTotals() {
			mQuantity = -1;
			mTotal = -1;
		}
	}
	
	/**
	 * Runnable class for reloading menu in separated thread.
	 */
	private class ReloadMenu implements Runnable {
		/**
		 * Loop flag. stop() clears it, and the thread ends after its current sleep.
		 */
		private boolean executeMe = true;
					
		/** The parent category. */
		private long currentParent = 0l;
			
		/** marker to reboot menu. */
		private boolean reload = false;
		/**
		 * Kept across category changes, so a category rebuild also applies the last filter text.
		 */
		private String filterText = "";
			
		/**
		 * Instantiates a new reload menu.
		 */
		public ReloadMenu() {
			// The polling thread starts as soon as the object is built in onCreateView.
			new Thread(this).start();
		}
			
		/*
		 *move back to parent category.
		 */
		private boolean categoryBack() {
			// Moves one level up and rebuilds the menu and breadcrumbs. At the root, id 0, it does
			// nothing and returns false.
			if (currentParent > 0) {
				Category category = Category.getCategory(db, currentParent);
				refreshAll(category.getParentId());
				refreshBreadcrumbs(category.getParentId());
				return true;				
			}
			return false;			
		}

		/**
		 * Stop.
		 */
		public void stop(){
			executeMe = false;
		}
			
		/**
		 * Refresh all.
		 */
		public void refreshAll(long categoryId) {
				// A request made while another is still pending is dropped: refreshAll(3) followed
				// by refreshAll(5) before the loop runs opens category 3.
				if (!reload){
					currentParent = categoryId;
					reload = true;
				}
		}
			
		/**
		 * Refresh with the product filter.
		 */
		public void refreshAll(String filterText) {
				// Sets only the filter; the current category stays.
				if (!reload){
					this.filterText = filterText;
					reload = true;
				}
		}
			
		/**
		 * Refresh.
		 */
		public void refresh() {
			if (!reload) {
				reload = true;
			}				
		}
			
		@Override
		public void run() {
			while(executeMe) {
				// Checks every 10 ms. A pending request replaces the menu pane with a new
				// FragmentOrderMenu for the current category and filter, whose buttons call back
				// into onClick.
				if (reload) {					
					FragmentOrderMenu fragmentOrderMenu = new FragmentOrderMenu();						
					Bundle args = new Bundle();
					args.putLong("categoryId", currentParent);
					args.putString("filterText", filterText);
					fragmentOrderMenu.setArguments(args);
					fragmentOrderMenu.setOnClickListener(FragmentMovement.this);
					fragmentOrderMenu.setDB(db);					
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					// The entry animation is used only outside list mode.
					if (viewMode != FragmentOrderMenu.VIEW_MODE_LIST) {
						transaction.setCustomAnimations(R.anim.scale_in, R.anim.slide_out_right);
					}					
					transaction.replace(R.id.flMenu, fragmentOrderMenu);
				    transaction.commit();
					// Cleared only after the commit, so requests that arrive while the transaction
					// is being built are dropped.
					reload = false;
				}
				
				try {
					TimeUnit.MILLISECONDS.sleep(10);
				} catch (Exception e) {
					//skip
				}
			}
		}
	}
}
