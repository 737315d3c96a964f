/*
 * Shows a loading image while one "sync" request is made through Api. The single result is then
 * handed to each data type's update in a fixed order, with the progress stepping by five from 5 to
 * 90. Control then goes back through finishFragment to the stored return target with its
 * arguments. Progress values travel as message codes to percentHandler, which redraws ImageView
 * with ImageProcessor's partly coloured bitmap. setLastFragmentId must run before the request
 * finishes, or the defaults are used.
 */
package ua.com.telvolio.gscafe.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.obj.Barcode;
import ua.com.telvolio.gscafe.obj.Category;
import ua.com.telvolio.gscafe.obj.Customer;
import ua.com.telvolio.gscafe.obj.Discount;
import ua.com.telvolio.gscafe.obj.OrderInfo;
import ua.com.telvolio.gscafe.obj.Payment;
import ua.com.telvolio.gscafe.obj.PaymentMethod;
import ua.com.telvolio.gscafe.obj.PaymentReason;
import ua.com.telvolio.gscafe.obj.Place;
import ua.com.telvolio.gscafe.obj.Price;
import ua.com.telvolio.gscafe.obj.Product;
import ua.com.telvolio.gscafe.obj.ProductFeature;
import ua.com.telvolio.gscafe.obj.ProductOption;
import ua.com.telvolio.gscafe.obj.Seller;
import ua.com.telvolio.gscafe.obj.Shift;
import ua.com.telvolio.gscafe.obj.Zone;
import ua.com.telvolio.gscafe.obj.prro.CheckboxKassa;

public class FragmentSync extends FragmentGSCafe {
	private ImageView ivLoading;
	private ImageProcessor imageProcessor; 
	private Handler percentHandler;
	/**
	 * If no target was stored, finishFragment receives 0 and null args.
	 */
	private int returnTo = 0;
	private Bundle args = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sync, container, false);
		ivLoading = (ImageView) rootView.findViewById(R.id.ivLoading);
		imageProcessor = new ImageProcessor();
		
		// A Handler built without a Looper binds to the creating thread's Looper, here the one
		// running onCreateView, so image updates happen on that thread whatever thread the
		// callback runs on.
		percentHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
          	Bitmap image = imageProcessor.setProgress(msg.what);
                if(image != null) ivLoading.setImageBitmap(image);
            }
		};
		
		// Progress 0 draws the first picture with no pixels copied from the second, before the
		// request starts.
		percentHandler.sendEmptyMessage(0);
		
		final Api api = new Api(getActivity());				
		api.sendData("sync", api.makePostData(), new Api.OnSendDataFinish() {			
			@Override
			public void onSendDataFinish(Api.PostData data, Api.Result result, boolean success) {
				
				percentHandler.sendEmptyMessage(5);
				// Every update gets the same result and db, and the calls run one after another in
				// this order.
				new Seller(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(10);
				new Zone(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(15);
				new Place(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(20);
				new Category(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(25);
				new Product(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(30);
				new Shift(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(35);
				new OrderInfo(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(40);
				new PaymentMethod(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(45);
				new PaymentReason(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(50);
				new Payment(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(55);
				new Price(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(60);
				new ProductFeature(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(65);
				new ProductOption(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(70);
				new Customer(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(75);
				new Discount(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(80);
				new Barcode(getActivity(), db).update(result);
				
				percentHandler.sendEmptyMessage(85);
				new CheckboxKassa(getActivity(), db).update(result);
				percentHandler.sendEmptyMessage(90);
				// 90 is the last progress sent, so the image stops at 90 percent before the
				// fragment is left.
				finishFragment(returnTo, args);
			}
		});
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void setLastFragmentId(int lastFragmentId, Bundle args) {
		// 1003 and 1004 are never stored as a return target
		if(lastFragmentId != ActivityMain.FRG_LOGIN && lastFragmentId != ActivityMain.FRG_SYNC){
			this.returnTo = lastFragmentId;
			this.args = args;
		}
	}
	
	/**
	 * Same as the two-argument form with null args, which replaces stored args with null when the
	 * id is accepted.
	 */
	public void setLastFragmentId(int lastFragmentId) {
		this.setLastFragmentId(lastFragmentId, null);
	}
	
	public class ImageProcessor {
		/**
		 * Both bitmaps are decoded when ImageProcessor is built, which needs getResources, so the
		 * fragment must be attached.
		 */
		Bitmap fromImage = BitmapFactory.decodeResource(getResources(), R.drawable.cocktails_bw);
		Bitmap toImage = BitmapFactory.decodeResource(getResources(), R.drawable.cocktails);
		boolean mIsError = false;
		Bitmap mImage;
		
		public ImageProcessor() {
			// mImage is never changed later, so each setProgress call starts again from the
			// uncoloured copy rather than adding to earlier progress.
			mImage = fromImage.copy(fromImage.getConfig(), fromImage.isMutable());
		    if (null == mImage)
		    	mIsError = true;
		}

		public Bitmap setProgress(int p) {
			if (mImage == null)
				return null;

			// Clamps p to 0..100, so 120 acts as 100 and -5 acts as 0.
			if (p > 100)
				p = 100;
			else if (p < 0)
				p = 0;

			int[] toPixels, fromPixels;
			int w = mImage.getWidth();
			int h = mImage.getHeight();
			fromPixels = new int[w * h];
			toPixels = new int[w * h];
			mImage.getPixels(fromPixels, 0, w, 0, 0, w, h);
			// toImage is read with mImage's width and height, so it must be at least that size, or
			// getPixels throws.
			toImage.getPixels(toPixels, 0, w, 0, 0, w, h);

			// copy the colored pixels from the end, proportional to the progress
			int skip = h * 0;
			// skip is zero, so delta is p percent of the pixel count. For example, a 100x50 image
			// at p = 30 gives 30 * 5000 * 0.01 = 1500 pixels.
			int delta = (int) (p * (w * h - 2 * skip) * 0.01) + skip;
			// j walks back from the last pixel while delta counts down, so colour fills from the
			// bottom row upward, right to left in each row. i only bounds the loop.
			for (int i = 0, j = toPixels.length - 1; i < toPixels.length && j >= 0 && delta > 0; i++, j--, delta--) {
				fromPixels[j] = toPixels[j];
			}

			// A new bitmap is returned on every call, and the handler shows it.
			Bitmap finalImage = Bitmap.createBitmap(w, h, mImage.getConfig());
			finalImage.setPixels(fromPixels, 0, w, 0, 0, w, h);

			return finalImage;
		}
	}
}
