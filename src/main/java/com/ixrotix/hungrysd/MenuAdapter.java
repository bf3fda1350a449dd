/*
 * Lists the dishes of one type from the Menu singleton and binds each row to the dish's text
 * fields, spicy icon, price, cart quantity and an image loaded by URL through the Universal Image
 * Loader singleton. getCount rebuilds the filtered list each time it is called, and getItem,
 * getDishName and getView index that list, so positions are only meaningful relative to the latest
 * getCount. The view-only flag and message switch rows into a read-only state that disables
 * ordering and shows a status overlay. Otherwise, rows with no stock remaining show a sold-out
 * overlay with disabled buttons.
 */
package com.ixrotix.hungrysd;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;

public class MenuAdapter extends BaseAdapter {
	private Context mContext;
	private boolean mViewOnly = false;
	/**
	 * Filter value for the dish "type" field, compared with equals, so the match is exact and
	 * case-sensitive. A new value takes effect at the next getCount call.
	 */
	private String mDishType = "rice";
	/**
	 * Filtered copy of the menu's dishes, in menu order, rebuilt by getCount.
	 */
	private ArrayList<ParseObject> mDishes = new ArrayList<ParseObject>();
	/**
	 * Text for the status overlay in view-only mode; while it is null, the overlay keeps whatever
	 * text its layout or a recycled row already holds.
	 */
	private String mMessage;
	private Date mCurrent;

	public MenuAdapter(Context context){
		mContext = context;
	}
	
	public void setViewOnly(boolean viewOnly){
		mViewOnly = viewOnly;
	}
	
	public void setMessage(String message){
		mMessage = message;
	}
	
	public void setCurrentTime(Date current){
		mCurrent = current;
	}
	
	public boolean inViewOnlyMode(){
		return mViewOnly;
	}
	
	public void setDishType(String dishType){
		mDishType = dishType;
	}
	
	/**
	 * The dish name is also the key getView uses to look up the cart quantity.
	 */
	public String getDishName(int pos){
		return mDishes.get(pos).getString("name");
	}

	@Override
	public int getCount() {
		// The list is cleared and refilled from the whole menu on every call. For example, if the
		// menu holds 5 dishes and 2 have type "rice", the method returns 2 and mDishes holds those
		// two in menu order.
		mDishes.clear();
		for (int i = 0; i < Menu.getInstance().numberOfDishes(); i++){
			ParseObject dish = Menu.getInstance().getDish(i);
			if (dish.getString("type").equals(mDishType)) mDishes.add(dish);
		}
		return mDishes.size();
	}

	@Override
	public ParseObject getItem(int pos) {
		return mDishes.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The row id is simply the position in the filtered list.
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		// A recycled row is reused as is, so the steps below overwrite each field, overlay and
		// button state that a previous dish may have set.
		if (view == null){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.menu_item, parent, false);
		}
		
		ParseObject dish = getItem(pos);

        // The typeface is loaded from assets on every getView call, once per row bound.
        Typeface type = Typeface.createFromAsset(mContext.getAssets(), "font/arial.ttf");
		
		ParseImageView dishImage = (ParseImageView) view.findViewById(R.id.dishImageView);
		TextView restName = (TextView) view.findViewById(R.id.restaurantTextView);
		TextView dishName = (TextView) view.findViewById(R.id.dishNameTextView);
        dishName.setTypeface(type);
		TextView unitPrice = (TextView) view.findViewById(R.id.unitPriceTextView);
        unitPrice.setTypeface(type);
		TextView number = (TextView) view.findViewById(R.id.orderNumTextView);
        number.setTypeface(type);
		
		TextView description = (TextView) view.findViewById(R.id.dishDescription);
		description.setText(dish.getString("description"));

		ImageView ivSpicy = (ImageView) view.findViewById(R.id.spicyLevel);
		// Levels 1 to 3 pick one of three spicy icons, and level 0 clears the image with a
		// transparent color.
		int level = dish.getInt("spicyLevel");
		switch(level){
			case 0: ivSpicy.setImageResource(android.R.color.transparent); break;
			case 1: ivSpicy.setImageResource(R.mipmap.spicy1); break;
			case 2: ivSpicy.setImageResource(R.mipmap.spicy2); break;
			case 3: ivSpicy.setImageResource(R.mipmap.spicy3); break;
		}

		String name = getDishName(pos);
		dishName.setText(name);
		restName.setText(dish.getString("providedBy"));
		unitPrice.setText(Globals.PRICE_FORMATTER.format(dish.getDouble("price")));
		// The quantity comes from the shopping cart singleton, keyed by the dish name string.
		number.setText(Integer.toString(ShoppingCart.getInstance().getQuantityForDish(name)));
		ParseFile imageFile = dish.getParseFile("image");
		
		ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
		// The image is fetched by the file's URL and set on the view asynchronously.
		imageLoader.displayImage(imageFile.getUrl(), dishImage);

        final RelativeLayout relativeLayoutSoldout = (RelativeLayout) view.findViewById(R.id.overlaySoldout);
		Button incrBtn = (Button)view.findViewById(R.id.incrementButton);
		Button decrBtn = (Button)view.findViewById(R.id.decrementButton);

		RelativeLayout itemOverlay = (RelativeLayout)view.findViewById(R.id.overlayItemStatus);

		// View-only mode disables both buttons and shows the status overlay with mMessage; the
		// sold-out overlay is hidden, as a recycled view may still show it.
		if (mViewOnly){

            relativeLayoutSoldout.setVisibility(View.GONE);
            incrBtn.setEnabled(false);
			decrBtn.setEnabled(false);
            itemOverlay.setVisibility(View.VISIBLE);

            TextView hourDescription = (TextView) view.findViewById(R.id.itemStatusContent);
            if (mMessage != null)
                hourDescription.setText(mMessage);
		}
        else {
			int remaining = dish.getInt("remaining");
			// Zero or negative stock counts as sold out: remaining 0 shows the overlay and
			// disables both buttons, while remaining 3 hides it and enables them.
			if (remaining <= 0){
				relativeLayoutSoldout.setVisibility(View.VISIBLE);

				incrBtn.setEnabled(false);
				decrBtn.setEnabled(false);
			}
			else{

				relativeLayoutSoldout.setVisibility(View.GONE);

				incrBtn.setEnabled(true);
				decrBtn.setEnabled(true);
			}

            // Hides the status overlay, which a recycled row may carry over from view-only mode.
            itemOverlay.setVisibility(View.GONE);
        }
		
		return view;
	}
}
