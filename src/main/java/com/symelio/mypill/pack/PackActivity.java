/*
 * Main screen that shows the user's packs as horizontally swiped pages, one PackFragment view per
 * pack taken from PacksLogic. onCreate sets up the helpers, builds and updates PacksLogic, loads
 * the pill theme and builds the pages. On each resume, updatePacksDisplayIfNeeded() rebuilds the
 * pages according to the redraw result PacksLogic reports. Tapping a pill or ring opens a day menu
 * run by DayContextLogic, which calls back into this activity as its DayContextListener through
 * redrawPacks() and redrawDay(). A long press marks a pill taken and may reschedule reminders
 * through ReminderLogic.
 */
package com.symelio.mypill.pack;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.symelio.commons.LocalVariableSettings;
import com.symelio.mypill.R;
import com.symelio.mypill.calendar.CalendarActivity;
import com.symelio.mypill.dao.ContraceptionType;
import com.symelio.mypill.dao.PackTheme;
import com.symelio.mypill.database.HistoryHelper;
import com.symelio.mypill.geetok.ui.FeedActivity;
import com.symelio.mypill.help.HelpActivity;
import com.symelio.mypill.logic.DayContextLogic;
import com.symelio.mypill.logic.ExtendedDayInfo;
import com.symelio.mypill.logic.PacksLogic;
import com.symelio.mypill.logic.ServiceManager;
import com.symelio.mypill.reminders.ReminderLogic;
import com.symelio.mypill.settings.LocalVariable;
import com.symelio.mypill.settings.SettingsActivity;
import com.symelio.mypill.settings.SettingsAttribute;
import com.symelio.mypill.utils.Utils;
import com.symelio.mypill.wizard.WizardActivity;
import com.github.ysamlan.horizontalpager.HorizontalPager;

public class PackActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, DayContextLogic.DayContextListener {
	
	/**
	 * Request codes for started screens; onActivityResult forwards every result to ServiceManager
	 * whatever the code.
	 */
	public static final int GEETOK_STATUS_ACTIVITY_REQUEST = 8;
	private static final int SETTINGS_ACTIVITY_REQUEST = 3;
	private static final int HELP_ACTIVITY_REQUEST = 6;
	private static final int CALENDAR_ACTIVITY_REQUEST = 2;
	
	HistoryHelper historyHelper;
	
	/**
	 * False during the first resume after onCreate, which has already updated the packs; set at
	 * the end of every resume pass so later resumes ask PacksLogic for an update.
	 */
	private boolean updatePacksOnResume = false;
	/**
	 * True when onCreate received saved state; the first resume then acts on the redraw result of
	 * onCreate's own updatePacks() instead of updating again.
	 */
	private boolean activityRestored = false;
	private boolean contypeChanged = false;
	int numberOfPages;
	HorizontalPager packsScrollView;
	/**
	 * Indexed by pack index, so redrawDay() can find a day's page from day.packIndex.
	 */
	PackFragment[] packPages = null;
	
	
	private PacksLogic packsLogic;
	private ReminderLogic remindersLogic;
	private DayContextLogic dayContextLogic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		ServiceManager.getInstance().initServices(this);
		Log.i(Utils.getLogTag(this), "Creating pack activity");
        printScreenDensity();        
        this.activityRestored = savedInstanceState != null;
	
		ActionBar actionBar = this.getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(null);
		
 		historyHelper = new HistoryHelper(this);
 		remindersLogic = new ReminderLogic(this);
 		dayContextLogic = new DayContextLogic(this, this);
 		
 		actionBar.setTitle(R.string.Yourpack);
 		
		// The flag decides whether PacksLogic is created as for a changed contraception type.
		contypeChanged = LocalVariableSettings.checkFlag(LocalVariable.ContraceptionChangedFlag, this);
		
    	numberOfPages = SettingsAttribute.PackPages.getInt(this);		
		packsLogic = PacksLogic.createInstance(this, historyHelper, numberOfPages, contypeChanged);
		packsLogic.updatePacks();
		// loadTheme() reads packsLogic.packSetup, so it must follow createInstance. It also sets
		// PillView.themeImagesCache before buildPages() creates the page views.
		loadTheme();
		
    	packsScrollView = new HorizontalPager(getApplicationContext()); 
    	packsScrollView.setBackgroundResource(R.drawable.pack_bg);        
		setContentView(packsScrollView);
        
       	buildPages();
        
        Log.v(Utils.getLogTag(this), "Finished creating pack activity");        
	}

    /**
     * Rebuilds every page from scratch. It clears the pager, then for each page creates the
     * type-specific fragment, gives it that pack plus the same last-pill, reminder and theme
     * values, inflates its view and adds it in pack order. The page count follows numberOfPages at
     * the moment of the call.
     */
    private void buildPages() {
        packsScrollView.removeAllViewsInLayout();
    	packPages = new PackFragment[numberOfPages];
        long lastPillTaken = LocalVariableSettings.getLong(LocalVariable.LastPillTaken, this);
        long reminderTime = SettingsAttribute.ReminderTime.getLong(this);
        int pillPackTheme = SettingsAttribute.PillPackTheme.getInt(this);
        for (int i = 0; i < numberOfPages; i++) {
        	PackFragment fragment = PackFragment.newInstance(packsLogic.packSetup.contraceptionType);
        	fragment.setData(packsLogic.getPack(i), lastPillTaken, reminderTime, pillPackTheme);
    		fragment.inflate(this, packsScrollView);
        	packsScrollView.addView(fragment.rootView);
        	packPages[i] = fragment;
        }    	
    }	
	
    @Override
    protected void onResume() {
        super.onResume();
    	Log.i(Utils.getLogTag(this), "Resuming pack activity" + (this.activityRestored ? " (RESTORED)" : ""));
    	// A set ShowTrialExpired value drops the restored shortcut and forces a full update on
    	// this resume.
    	if (LocalVariableSettings.getBoolean(LocalVariable.ShowTrialExpired, this)) {
			this.activityRestored = false;
			this.updatePacksOnResume = true;
    	}
    	ServiceManager.getInstance().activityResumed(this);
    	updatePacksDisplayIfNeeded();
    	// The packs are brought up to date above before ReminderLogic sees PacksLogic on app open.
    	remindersLogic.handleAppOpen(packsLogic);
    	
    	checkMigrationNotify();

		// Reset after the resume pass, so later redraw logs no longer report a contraception
		// change.
		this.contypeChanged = false;
		Log.v(Utils.getLogTag(this), "Resume finished");
    }
    
    /**
     * On a restored activity, the redraw result from onCreate is used as is. Otherwise a changed
     * contraception type recreates PacksLogic and reloads the theme, and any other case just
     * updates the existing PacksLogic. RedrawFirst and RedrawAll both lead to redrawPacks(), and
     * any other result leaves the pages alone.
     */
    public void updatePacksDisplayIfNeeded() {
    	if (this.updatePacksOnResume || this.activityRestored) {
    		if (!this.activityRestored) {
				this.contypeChanged = LocalVariableSettings.checkFlag(LocalVariable.ContraceptionChangedFlag, this);
    			if (this.contypeChanged) {
    				Log.d(Utils.getLogTag(this), "Contraception changed, forcing rebuild of packs");
			    	numberOfPages = SettingsAttribute.PackPages.getInt(this);		
					packsLogic = PacksLogic.createInstance(this, historyHelper, numberOfPages, true);
					packsLogic.updatePacks();
					loadTheme();
    			} else {
					packsLogic.updatePacks();
					Log.d(Utils.getLogTag(this), "PackLogic decided Redraw = " + packsLogic.getRedrawResult().toString());
    			}
    		}
    		
    		switch (packsLogic.getRedrawResult()) 
    		{
	    		case RedrawFirst: 
	    			redrawPacks(true); 
	    			break;
	    		
	    		case RedrawAll:   
	    			redrawPacks(false); 
	    			break;

	    		default:
	    			break;
    		}
    	}
		// Clearing here keeps a stale result from being acted on by a later resume. Setting the
		// flags then sends every later resume through the update path.
		packsLogic.clearRedrawResult(); // clear result anyway
		this.updatePacksOnResume = true;    	
		this.activityRestored = false;
    }
    
    
	@Override
	public void onWindowFocusChanged (boolean hasFocus) 
	{
		// Each time the window gains focus while ShouldShowWizardFlag is set, the wizard starts
		// 1.5 seconds later with the first-open extra.
		if (hasFocus)
		{
			if (LocalVariableSettings.checkFlag(LocalVariable.ShouldShowWizardFlag, this)) 
			{
				final Activity activity = this;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Intent i = new Intent(activity, WizardActivity.class);
						i.putExtra("first-open", true);
						PackActivity.this.startActivity(i);
					}
				}, 1500);
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	
    @Override
    protected void onPause() 
	{
    	Log.v(Utils.getLogTag(this), "Pack activity onPause()");
        super.onPause();
    }
	  
	@Override 
	protected void onStop() 
	{
    	Log.v(Utils.getLogTag(this), "Pack activity onStop()");
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ServiceManager.getInstance().onActivityResult(requestCode, resultCode, data);		
		Log.v(Utils.getLogTag(this), "Pack activity got result " + resultCode + " for request code " + requestCode);
		// A note saved or cleared from the day menu changes its day's menu item: the packs are rebuilt
		// from the history on the resume that follows. Other results are only forwarded above.
		switch (requestCode) {
		case 1: // DayContextLogic's note request
			if (resultCode == RESULT_OK) {
				LocalVariableSettings.setBoolean(LocalVariable.PackConfigChangedFlag, this, true);
			}
			return;
		default:
			return;
		}
	}
	
    /**
     * Runs on every resume; while the flag is set, the notice's Show button opens settings and
     * Close just dismisses it.
     */
    private void checkMigrationNotify() {
		if (LocalVariableSettings.checkFlag(LocalVariable.MigrationNotifyRequiredFlag, this))
		{
			new AlertDialog.Builder(this)
				.setTitle(R.string.migration_notice_title)
				.setMessage(R.string.migration_notice_body)
				.setPositiveButton(R.string.Show, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openSettings();
					}
				})
				.setNegativeButton(R.string.Close, null)
				.show();
		}
	}
	
	/**
	 * Only the pill type fills the themed image cache, from the PillPackTheme ordinal; for ring
	 * and patch the cache is left as it was.
	 */
	private void loadTheme() {
		if (packsLogic.packSetup.contraceptionType == ContraceptionType.Pill) {
			int pillPackThemeOrdinal = SettingsAttribute.PillPackTheme.getInt(this);
			PackTheme packTheme = PackTheme.fromOrdinal(pillPackThemeOrdinal);
			Log.d(Utils.getLogTag(this), "Loading pill pack theme " + packTheme.name());
			PillView.themeImagesCache = packTheme.createImagesCache(getResources());
		}			
	}
	
	/**
	 * Logs the screen size in density-independent pixels; for example, 1080 px wide at density 3.0
	 * logs 360dp.
	 */
	private void printScreenDensity() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		
		Resources r = getResources();
		float displayDensity = r.getDisplayMetrics().density;
		float heightDp = outMetrics.heightPixels / displayDensity;
		float widthDp = outMetrics.widthPixels / displayDensity;
		Log.v(Utils.getLogTag(this), "Screen width = " + widthDp + "dp, height = " + heightDp + "dp");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pack, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Known items start their screen and report the item handled; any other item goes to the
		// superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_settings:
			openSettings();
			break;
		case R.id.action_geetok:
			Intent i = new Intent(this, FeedActivity.class);
			this.startActivityForResult(i, GEETOK_STATUS_ACTIVITY_REQUEST);
			break;
		case R.id.action_help:
			Intent ih = new Intent(this, HelpActivity.class);
			this.startActivityForResult(ih, HELP_ACTIVITY_REQUEST);
			break;
		case R.id.action_calendar:
			Intent ic = new Intent(this, CalendarActivity.class);
			this.startActivityForResult(ic, CALENDAR_ACTIVITY_REQUEST);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}	

	@Override
	public void onClick(View v) {
		Log.v(Utils.getLogTag(this), "Clicked on view with tag " + v.getTag());
		// Tapping a pill or ring opens its context menu, which onCreateContextMenu fills from the
		// day stored in the view's tag.
		switch (v.getId()) {
		case R.id.ring:
		case R.id.pill:
			this.openContextMenu(v);
			break;
		}		
	}
	
	@Override
	public boolean onLongClick(View v) {
		// The press counts as handled for a pill or ring even when the day is not changed; any
		// other view returns false.
		boolean handled = false;
		switch (v.getId()) {
		case R.id.ring:
		case R.id.pill:
			ExtendedDayInfo selectedDay = (ExtendedDayInfo)v.getTag();
				// We allow changing a day only if it's today and there's a reminder or missed pill. 
			if (selectedDay != null && 
					(selectedDay.isToday && selectedDay.hasReminder() || selectedDay.getHasMissedPillRecord()))  {
				// The day is redrawn in place, and reminders are rescheduled only when
				// markTakenPill reports that they need it.
				boolean rescheduleReminders = packsLogic.markTakenPill(selectedDay);
				redrawDay(selectedDay);
				if (rescheduleReminders) {
					remindersLogic.handlePillTaken(packsLogic);
				}
			}
			handled = true;
			break;			
		}
		return handled;
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The view's tag holds the ExtendedDayInfo set when the pack was drawn, and
		// DayContextLogic builds the menu for that day.
		ExtendedDayInfo selectedDay = (ExtendedDayInfo)v.getTag();		
		dayContextLogic.createContextMenu(selectedDay, packsLogic, getMenuInflater(), menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// DayContextLogic handles the item first, and only an unhandled item reaches the
		// superclass.
		boolean res = dayContextLogic.contextItemSelected(item, packsLogic, remindersLogic);   
		return res || super.onContextItemSelected(item);
	}	
	
	@Override
	public void redrawPacks(boolean onlyFirst) {
		Log.i(Utils.getLogTag(this), "Redrawing " + (onlyFirst ? "first pack" : "ALL packs") + (contypeChanged ? " contraception changed" : ""));
		buildPages();
	}
	
	@Override
	public void redrawDay(ExtendedDayInfo day) {
		// Redraws one day in place through the page at the day's pack index, without rebuilding
		// any page.
		PackFragment packFragment = packPages[day.packIndex];
		packFragment.redrawDay(day, this);
	}
    
    /**
     * The result arrives in onActivityResult, which only forwards it.
     */
    private void openSettings() {
    	Intent i = new Intent(this, SettingsActivity.class);
    	startActivityForResult(i, SETTINGS_ACTIVITY_REQUEST);		
    }
}
