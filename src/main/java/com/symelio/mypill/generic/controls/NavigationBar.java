package com.symelio.mypill.generic.controls;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.ThemeColor;

import java.util.LinkedList;
import java.util.List;

/**
 * Wraps the views under R.id.navigation_bar, which the parent view must contain.
 */
public class NavigationBar {

	private Context		context;
	
	private TextView	titleView;
	private LinearLayout	buttonsView;
	private InputMethodManager imm;
	private EditText	searchInputView;

	/**
	 * Kept in the order added, so the other buttons can be hidden while search is shown.
	 */
	private List<ImageView> buttons = new LinkedList<ImageView>();
	
	// the search button, if one was added to the NavigationBar
	private ImageView	searchButton;
	
	/**
	 * Constructor 
	 * 
	 * @param context
	 * @param parentView
	 * @param titleResId - title text resource, -1 for none
	 */
	public NavigationBar(Context context, ViewGroup parentView, int titleResId) {
		this.context = context;
		
		// look for the navigation bar views
		View view = parentView.findViewById(R.id.navigation_bar);
		
		titleView = (TextView) view.findViewById(R.id.navigation_bar_text);
		buttonsView = (LinearLayout) view.findViewById(R.id.navigation_bar_buttons);
		searchInputView = (EditText) view.findViewById(R.id.navigation_bar_search_input);
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// apply the current ThemeColor
		ThemeColor.setNavigationBarAttributes(view, titleView);
		ThemeColor.setNavigationBarAttributes(view, searchInputView);
		
		// title
		if(titleResId != -1) {
			// -1 keeps whatever title the layout already has.
			titleView.setText(titleResId);
		}
	}
	
	/**
	 * Add a button to the NavigationBar.
	 * 
	 * @param imageResId
	 * @param tag
	 * @param onClickListener
	 * @return the added button
	 */
	public ImageView addButton(	int imageResId, 
								Object tag, 
								View.OnClickListener onClickListener) {
		
		// Because buttonsView is passed as root, the new button is attached to it and buttonsView
		// itself is returned. The lookup below therefore searches the whole bar.
		LinearLayout layout = (LinearLayout) View.inflate(	context, 
															R.layout.navigation_bar_button, 
															buttonsView);
		
		ImageView button = (ImageView) layout.findViewWithTag("navbarbtn");
		
		button.setImageResource(imageResId);
		// Replacing the "navbarbtn" tag leaves the newly inflated button as the only one carrying
		// it. Later lookups then never return an earlier button.
		button.setTag(tag);
		if(onClickListener != null) {
			button.setOnClickListener(onClickListener);
		}
		
		buttons.add(button);
		
		buttonsView.invalidate();
		
		return button;
	}
	
	/**
	 * Add a search button to the NavigationBar.
	 * 
	 * @param searchImageResId
	 * @param cancelImageResId
	 * @param listener
	 */
	public void addSearchButton(final int searchImageResId, final int cancelImageResId, final SearchListener listener) {

		// setSearchVisible uses searchButton, so this must run before setSearchText or any search
		// toggle.
		searchButton = addButton(searchImageResId, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// toggle title <-> input
				if(searchInputView.getVisibility() == View.VISIBLE) {
					setSearchVisible(false, searchImageResId, true);
					
					// clear the search on hide
					searchInputView.setText("");
					
					// Hiding the search box empties it and tells the listener the search was
					// cleared.
					listener.onSearchClear();
				} else {
					setSearchVisible(true, cancelImageResId, true);
				}
			}
		});
		
		// set the on key listener for input
		searchInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Only the search action is consumed. Returning false leaves other actions to
		        // their default handling.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		            imm.hideSoftInputFromWindow(searchInputView.getWindowToken(), 0);
		            listener.onSearch(searchInputView.getText().toString());
		            handled = true;
		        }
		        return handled;
		    }
		});
	}

	/**
	 * Hide or display the search edit text (and hide or display the right buttons).
	 * 
	 * @param visible
	 * @param newImageResId
	 * @param setFocus
	 */
	private void setSearchVisible(final boolean visible, int newImageResId, boolean setFocus) {
		// The title and the search input are never visible at the same time.
		titleView.setVisibility(visible ? View.GONE : View.VISIBLE);
		searchInputView.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		for(ImageView v : buttons) {
			if(v != searchButton) {
				v.setVisibility(visible ? View.GONE : View.VISIBLE);
			}
		}
		
		// change the image
		searchButton.setImageResource(newImageResId);
		
		if(setFocus) {
			// and set the focus
			if(visible) searchInputView.requestFocus();
			// The keyboard request is delayed 100 ms so the input is visible and focused first.
			searchInputView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(visible) {
						imm.showSoftInput(searchInputView, 0);
					} else {
						imm.hideSoftInputFromWindow(searchInputView.getWindowToken(), 0);
					}
				}
			}, 100); 
		}		
	}

	/**
	 * Sets the search text, automatically enables the search input.
	 * 
	 * @param searchText
	 */
	public void setSearchText(String searchText) {
		// Always shows navbar_cross, whatever cancel image was given to addSearchButton. No focus
		// is requested, so the keyboard does not open.
		setSearchVisible(true, R.drawable.navbar_cross, false);
		searchInputView.setText(searchText);
	}

	/**
	 * Callback for when we want to receive the searchText.
	 */
	public interface SearchListener {
		void onSearch(String searchText);
		void onSearchClear();
	}
}
