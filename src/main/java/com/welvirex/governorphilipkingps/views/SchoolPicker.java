/*
 * Lets the user find a school by typing a search term and tapping a result, or by choosing on the
 * map in MapPicker. Each edit to the search box sends a schoolsearch request once the box holds
 * three or more characters. The success callback refills the shared schools list and rebuilds the
 * list adapter over it. Picking from the list stores the school, makes it the default and returns
 * its schoolid with RESULT_OK; a result from MapPicker is passed through the same way. Focus and
 * keyboard changes hide or shift the top layout.
 */
package com.welvirex.governorphilipkingps.views;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvirex.governorphilipkingps.R;
import com.welvirex.governorphilipkingps.api.APIRequest;
import com.welvirex.governorphilipkingps.api.APIRequestDelegate;
import com.welvirex.governorphilipkingps.model.DBSchool;
import com.welvirex.governorphilipkingps.persistence.WelvirexStorageManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolPicker extends Activity implements APIRequestDelegate{

	//Array list for schools
	private ArrayList<DBSchool> schools;
	
	//Array adapter for school objects
	ArrayAdapter<DBSchool> schoolsAdapter;
	
	//Layout objects
	private ListView listView = null;
	private EditText txtSearch = null;
	private LinearLayout linLayoutTop = null;
	private LinearLayout masterLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Remove title bar from application
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//Set master xml file
		setContentView(R.layout.activity_school_picker);

		//Set objects from layout xml file
		listView = findViewById(R.id.schoolsListView);
		txtSearch = findViewById(R.id.txtSearch);
		linLayoutTop = findViewById(R.id.linLayoutTop);
		masterLayout = findViewById(R.id.masterLayout);
				
		//Create empty schools list
		schools = new ArrayList<DBSchool>();
		
		//attach methods to listeners
		attachListeners();
		
	}
	
	
	
	private void dummySchoollist() {
		
		//Add some schools to that dummy array
		schools.add(new DBSchool(5,"Mountain Springs Demo", false) );
		schools.add(new DBSchool(247,"Riverbend Grammar", false) );
		schools.add(new DBSchool(152,"Lakeview Primary", false) );

		//reload the school list
		reloadList();
	
	}

	
	/**
	 * Builds a new adapter over the current schools list and attaches it, so the ListView redraws
	 * from the list's present contents.
	 */
	private void reloadList() {
		
		schoolsAdapter = new SchoolListItem();
		listView.setAdapter(schoolsAdapter);

	}
	
	private void attachListeners() {
		
		if(listView != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					System.out.println("here...");
					
					// The adapter is backed by this same list, so the clicked position indexes the
					// school shown in that row.
					DBSchool school = schools.get(position);
					selectSchool(school);
				}
			});
		}
		
		if(txtSearch != null) {
			txtSearch.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Runs after every change, so each keystroke that leaves more than two
					// characters sends a new request.
					doSearch();
				}
			});
			
			txtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Hides the top layout while the search box has focus and restores it when
					// focus leaves.
					if(hasFocus) {
						linLayoutTop.setVisibility(View.GONE);
					} else {
						linLayoutTop.setVisibility(View.VISIBLE);
					}
					
				}
				
			});
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    System.out.println("here");
	    // When the keyboard becomes hidden, the top layout gets a top margin of -250 pixels,
	    // pulling it upward; when the keyboard is shown the margin goes back to 0. Other
	    // keyboardHidden values leave the layout unchanged.
	    if(newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES)
	    {
	    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = -250;

	    	linLayoutTop.setLayoutParams(layoutParams);
	    }
	    else if(newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO)
	    {
	    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = 0;

	    	linLayoutTop.setLayoutParams(layoutParams);
	    }
	}
	
	private void doSearch() {
		try {
			
			// Needs at least three characters: typing "Riv" sends a query, while "Ri" or an empty
			// box clears the list so nothing is shown.
			if(txtSearch.getText().length() > 2) {
				System.out.println("Create JSON attr");
				JSONObject attr = new JSONObject();
				attr.put("qry", txtSearch.getText());
				
				System.out.println("Create Request");
				APIRequest request = new APIRequest("schoolsearch");
				// This activity is the delegate, so the reply arrives in
				// APIRequest_ReturnedSuccessfully below.
				request.setDelegate(this);
	
				System.out.println("Send Request");
				request.sendRequest(attr);
			} else {
				emptySchoolArray();
				reloadList();
			}

	 
		}catch (JSONException e) {
			System.out.println("JSON Exception: " + e.getMessage());
		}

	}
	
	
	/**
	 * Same flow as in MapPicker: reuse a stored school with this id or add it, make it the
	 * default, return its schoolid with RESULT_OK and close. If neither the lookup nor the add
	 * yields a school, the activity stays open.
	 */
	private void selectSchool(DBSchool newschool) {
        //Create storage Manager
        WelvirexStorageManager storageManager = new WelvirexStorageManager(this);
        
        //Get the school object.
        System.out.println("Retrieving current school...");
        
        DBSchool school = storageManager.getSchoolWithId(newschool.getSchoolid());
        
        //If school is null, school isn't currently registered on the tablet, so add it.
        if(school == null) {
            System.out.println("School doesn't exist, creating new school....");
            school = storageManager.addSchool(newschool.getSchoolid(), newschool.getSchoolname(), newschool.getLoadscreenurl_lanscape(), newschool.getLoadscreenurl_portrait(), false);
        }
        
        if(school == null) {
            System.out.println("Error, could not create or open school.");
            
        } else {
            System.out.println("Setting school as default..");
            storageManager.setDefaultSchool(school);
            
            //Return the selected school id to the caller
            System.out.println("Loading School");
            Intent newIntent = new Intent();
            newIntent.putExtra("schoolid", school.getSchoolid());
            setResult(RESULT_OK, newIntent);
            finish();
        }
    }

	/**
	 * Removes entries from the end one at a time, emptying the same list object that the adapter
	 * and click listener use.
	 */
	public void emptySchoolArray() {
		while (!schools.isEmpty()) schools.remove(schools.size() - 1);
	}

	@Override
	public void APIRequest_ReturnedSuccessfully(APIRequest requestObject,JSONObject data) {
		// A reply without a schools key leaves the current list untouched.
		if(data.has("schools")) {
			
			//empty the schools array ready for new entries
			emptySchoolArray();
			
			//Enumerate through the schools and add to array
			JSONArray schoolsJsonArray = null;
			// If an entry fails to parse, the loop stops, but the schools added before it are
			// still shown, because reloadList runs after the catch.
			try {
				schoolsJsonArray = data.getJSONArray("schools");
				System.out.println("Server return " + schoolsJsonArray.length() + " schools");
				
				for (int i = 0, schoolslength = schoolsJsonArray.length(); i < schoolslength; i++) {
					JSONObject jsonSchool = (JSONObject) schoolsJsonArray.get(i);
					DBSchool dbSchool = new DBSchool(jsonSchool);
					schools.add(dbSchool);
				}
			} catch (JSONException e) {
				System.out.println("JSON Exception: " + e.getMessage());
			}
			reloadList();
		} else {
			System.out.println("Error: return does not contain school array");
		}
	}

	@Override
	public void APIRequest_ReturnFailed(APIRequest requestObject, int errorcode, String errormessage) {
	
	}
	
	public void MSButton_Clicked(View view) {
		Intent intent = new Intent(this, MapPicker.class);
		// The request code 501 is what onActivityResult checks to recognise the map picker's
		// result.
		startActivityForResult(intent, MAPPICKER_RESULT);
	}
	
	private final static int MAPPICKER_RESULT = 501;
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful MapPicker result is forwarded: its schoolid extra becomes this
        // activity's own result and the activity closes, so the caller gets the map choice
        // directly. A cancelled map pick leaves this picker open.
        if (resultCode == RESULT_OK && requestCode == MAPPICKER_RESULT) {
             Intent newIntent = new Intent();
             newIntent.putExtra("schoolid", data.getStringExtra("schoolid"));
             setResult(RESULT_OK, newIntent);
             finish();
        }
        
    }
	
	/**
	 * Adapter over the schools list; each row uses the school_listitem layout and shows only the
	 * school name.
	 */
	private class SchoolListItem extends ArrayAdapter<DBSchool> {
		
		public SchoolListItem() {
			super(SchoolPicker.this, R.layout.school_listitem, schools);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			//Make sure we hae a view to work with (May have been given one)
			View itemView = convertView;
			
			// Reuses a recycled row when one is passed in and inflates a new one otherwise.
			if(itemView == null) {
				itemView = getLayoutInflater().inflate(R.layout.school_listitem, parent, false);
			}
			
			//Find the schhool to work with
			DBSchool school = schools.get(position);
			
			//Fill in the view
			TextView txtView = itemView.findViewById(R.id.schoolitem_txtTitle);
			txtView.setText(school.getSchoolname());
			
			return itemView;
		}
		
	}
	
}
