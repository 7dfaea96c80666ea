/*
 * Collects a device nickname and an optional account (email plus name) before joining a show, then
 * passes them with the database token to the result screen. onCreate reads the token from the
 * intent, sets up the action bar, and initViews finds the views, prefills them from defaults,
 * styles the terms and privacy lines and attaches listeners. The done button is enabled only while
 * the terms checkbox is checked. Its click runs isDataValid, which sets shareShow, and only on
 * success reads the fields again and navigates, sending the account fields only when shareShow is
 * true.
 */
package com.dranetra.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.entities.Account;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.MiscUtils;
import com.dranetra.utils.StringUtils;

public class JoinShowProfileActivity extends DataBaseActivity
{
	private static final String TAG = "JoinShowProfileActivity";
	/**
	 * Intent extra key under which callers pass the database token; onCreate copies its value,
	 * which may be null when the extra is absent, into dataBaseToken, and the done handler
	 * forwards it unchanged to the result activity.
	 */
	public static final String INTENT_DATABASE_TOKEN = "database_token";
	private LinearLayout joinShowProfileLayout;
	private EditText deviceNicknameEditText;
	private LinearLayout shareShowAccountLayout;
	private CheckBox shareShowCheckbox;
	private EditText accountEmailEditText;
	private EditText accountNameEditText;
	private CheckBox termsCheckbox;
	private TextView termsTextView;
	private TextView privacyTextView;
	private Button doneButton;
	/**
	 * Written only by isDataValid, and read by the done handler right after isDataValid returns
	 * true, so the value it reads was always computed for the current field contents.
	 */
	private boolean shareShow;

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
		
		super.onCreate(savedInstanceState);
		
		// The layout must be set before initViews, because every findViewById lookup there depends
		// on it.
		setContentView(R.layout.join_show_profile_activity);
		
		// Get Database token if any
    	this.dataBaseToken = this.getIntent().getStringExtra(JoinShowProfileActivity.INTENT_DATABASE_TOKEN);
    	
		this.initActionBar();
		this.initViews();
	}

	/**
	 * Home and up navigation are both disabled, so the action bar shows no up arrow and offers no
	 * way back from this screen.
	 */
	private void initActionBar() {
		getSupportActionBar().setTitle(R.string.activity_join_show_profile_action_bar_title);
		getSupportActionBar().setLogo(R.drawable.expoleads_x_white);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
	}

	private void initViews() {
		this.joinShowProfileLayout = (LinearLayout) findViewById(R.id.join_show_profile_layout);
		this.deviceNicknameEditText = (EditText) findViewById(R.id.join_show_profile_device_nickname);
		this.shareShowAccountLayout = (LinearLayout) findViewById(R.id.join_show_profile_share_show_account_layout);
		this.shareShowCheckbox = (CheckBox) findViewById(R.id.join_show_profile_share_show_option_checkbox);
		this.accountEmailEditText = (EditText) findViewById(R.id.join_show_profile_account_email);
		// Moving focus down from the email field always goes to the name field, whatever order the
		// layout gives them.
		this.accountEmailEditText.setNextFocusDownId(R.id.join_show_profile_account_name);
		this.accountNameEditText = (EditText) findViewById(R.id.join_show_profile_account_name);
		this.termsCheckbox = (CheckBox) findViewById(R.id.join_show_profile_terms_checkbox);
		this.termsTextView = (TextView) findViewById(R.id.join_show_profile_terms_textview);
		this.privacyTextView = (TextView) findViewById(R.id.join_show_profile_privacy_textview);
		this.doneButton = (Button) findViewById(R.id.join_show_profile_done_btn);
		this.doneButton.setOnClickListener(doneButtonOnClickListener);
		
		// Only a non-empty default nickname is written; an empty one leaves the field as the
		// layout defines it.
		String deviceNickName = this.getDefaultDeviceNickname();
		if(!deviceNickName.isEmpty())
		{
			this.deviceNicknameEditText.setText(deviceNickName);
		}
		
		// A default account fills both account fields. Those values take part in isDataValid even
		// while the share section is hidden.
		Account defaultAccount = this.getDefaultAccount();
		if (defaultAccount != null) {
			this.accountEmailEditText.setText(defaultAccount.getLogin());
			this.accountNameEditText.setText(defaultAccount.getAccountName());
		}
		
		
		// The added space separates the two parts, so the second part starts exactly at
		// termsTextPart1.length(). For example, a first part of 8 characters becomes 9 with the
		// space, and a second part of 9 characters gets its spans over the range 9 to 18.
		String termsTextPart1 = this.getString(R.string.layout_join_show_profile_terms_text_part1) + " ";
		String termsTextPart2 = this.getString(R.string.layout_join_show_profile_terms_text_part2);
		
		String termsText = termsTextPart1 + termsTextPart2;
		
		SpannableString termsSpannableString = new SpannableString(termsText);
		
		// Set the normal style and underline to the second part
		StyleSpan normalStyleSpan = new StyleSpan(Typeface.NORMAL);
		// The normal style and the underline cover only the second part; the first part keeps
		// whatever style the TextView itself sets.
		termsSpannableString.setSpan(normalStyleSpan, termsTextPart1.length(), termsTextPart1.length() + termsTextPart2.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		UnderlineSpan spanUnderlinePart2 = new UnderlineSpan();
		termsSpannableString.setSpan(spanUnderlinePart2, termsTextPart1.length(), termsTextPart1.length() + termsTextPart2.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		this.termsTextView.setText(termsSpannableString);
		
		
		
		
		
		// Built the same way as the terms line: a first part plus a space, then a second part that
		// gets the normal style and the underline.
		String privacyTextPart1 = this.getString(R.string.layout_join_show_profile_privacy_text_part1) + " ";
		String privacyTextPart2 = this.getString(R.string.layout_join_show_profile_privacy_text_part2);
		
		String privacyText = privacyTextPart1 + privacyTextPart2;
		
		SpannableString privacySpannableString = new SpannableString(privacyText);
		
		// Set the normal style and underline to the second part
		StyleSpan privacyNormalStyleSpan = new StyleSpan(Typeface.NORMAL);
		privacySpannableString.setSpan(privacyNormalStyleSpan, privacyTextPart1.length(), privacyTextPart1.length() + privacyTextPart2.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		UnderlineSpan privacySpanUnderlinePart2 = new UnderlineSpan();
		privacySpannableString.setSpan(privacySpanUnderlinePart2, privacyTextPart1.length(), privacyTextPart1.length() + privacyTextPart2.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		this.privacyTextView.setText(privacySpannableString);
		
		// The button stays disabled until the terms checkbox is checked, also when a rotation
		// restores it checked. The checkbox listener below is the only place that enables it.
		this.doneButton.setEnabled(false);
		
		// Keeps the done button's enabled state equal to the checkbox state on every change; the
		// listener reads isChecked() from the field, which matches the isChecked argument.
		this.termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (JoinShowProfileActivity.this.termsCheckbox.isChecked()) {
					doneButton.setEnabled(true);
				} else {
					doneButton.setEnabled(false);
				}
			}
		});
		
		// Tapping the terms line hands a view intent for the terms page to whatever app handles
		// web links.
		this.termsTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "http://cdn.showapp.example/docs/terms.html" ) );

				JoinShowProfileActivity.this.startActivity( browse ); 
			}
		});
		
		this.privacyTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "http://cdn.showapp.example/docs/privacy.html" ) );

				JoinShowProfileActivity.this.startActivity( browse );  
			}
		});
		
		// The section starts hidden even when a default account has filled its fields. isDataValid
		// still reads the hidden fields, so those values are validated, but they are sent only
		// when the share option is checked.
		this.shareShowAccountLayout.setVisibility(View.GONE);
		
		// Checking fades the account section in over the platform's short animation time.
		// Unchecking hides it at once, with no animation, and leaves its field contents in place.
		this.shareShowCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (JoinShowProfileActivity.this.shareShowCheckbox.isChecked()) 
				{
					// Alpha is set to zero before the view becomes visible, so the section does
					// not flash at full opacity before the fade starts.
					JoinShowProfileActivity.this.shareShowAccountLayout.setAlpha(0.0f);
					JoinShowProfileActivity.this.shareShowAccountLayout.setVisibility(View.VISIBLE);
					
					// setListener(null) clears any listener left on this view's animator by an
					// earlier animation.
					JoinShowProfileActivity.this.shareShowAccountLayout.animate()
						.alpha(1f)
						.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
						.setListener(null);
				}
				else
				{
					JoinShowProfileActivity.this.shareShowAccountLayout.setVisibility(View.GONE);
				}

			}
		});
		
	}
	
	private View.OnClickListener doneButtonOnClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			// The keyboard is hidden first, through the layout's window token, so it does not
			// cover the alert or the next screen.
			InputMethodManager inputManager = (InputMethodManager)JoinShowProfileActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(JoinShowProfileActivity.this.joinShowProfileLayout.getWindowToken(),0);
			
			// Repeats the terms check on click, so an unchecked box shows an alert instead of
			// continuing.
			if (!JoinShowProfileActivity.this.termsCheckbox.isChecked())
			{
				DisplayError(getString(R.string.alert_title_join_show_profile_terms_error), getString(R.string.alert_msg_join_show_profile_terms_error));
			}
			else
			{
				if(isDataValid())
				{
			
					// These values are re-read and trimmed exactly as in isDataValid, so what is
					// sent matches what was validated. Without shareShow no account is sent.
					String deviceNickName = JoinShowProfileActivity.this.deviceNicknameEditText.getText().toString().trim();
					// Blank strings stand for no account when shareShow is false, even if the
					// fields contain text.
					String accountName = shareShow ? JoinShowProfileActivity.this.accountNameEditText.getText().toString().trim() : "";
					String accountEmail = shareShow ? JoinShowProfileActivity.this.accountEmailEditText.getText().toString().trim() : "";
					
					// Go to the result layout
					ActivityNavigator.gotoJoinShowResultActivity(JoinShowProfileActivity.this, 
							"", 
							"", 
							deviceNickName, 
							accountName, 
							accountEmail, 
							JoinShowProfileActivity.this.dataBaseToken);
				}
			}

		}
	};
	
	private void DisplayError(String title, String message) {

		// Shows an alert with the given title and message, the system alert icon, and OK and
		// cancel labels; both trailing arguments are null.
		MiscUtils.AlertModule(JoinShowProfileActivity.this, 
				title, message, android.R.drawable.ic_dialog_alert,
				1, getString(R.string.button_ok), getString(R.string.button_cancel),
				null, null);
	}
	
	/**
	 * Checks the device nickname, then the account pair. It shows one alert for the first failure
	 * and returns false. On success it records in shareShow whether an account was entered and the
	 * share option is checked.
	 */
	private boolean isDataValid() {
		
		// Every value is trimmed, so a field that holds only spaces counts as empty.
		String deviceNickName = this.deviceNicknameEditText.getText().toString().trim();
		String accountName = this.accountNameEditText.getText().toString().trim();
		String accountEmail = this.accountEmailEditText.getText().toString().trim();
		
		if (deviceNickName.isEmpty()) {
			DisplayError(getString(R.string.alert_title_registration_name_error), getString(R.string.alert_msg_registration_name_error));
			return false;
		}
		
		// Both account fields empty is valid and means no account; shareShow becomes false even if
		// the share checkbox is checked.
		if(accountEmail.equals("") && accountName.equals(""))
		{
			this.shareShow = false;
			return true;
		}
		
		// Both fields must be filled
		if(accountEmail.equals("") || accountName.equals(""))
		{
			DisplayError(getString(R.string.alert_title_master_account_invalid), getString(R.string.alert_msg_master_account_invalid));
			return false;
		}
		
		// The email format check is handled by StringUtils and gives the same alert as a missing
		// field.
		if (!StringUtils.checkEmailFormat(accountEmail)) {
			DisplayError(getString(R.string.alert_title_master_account_invalid), getString(R.string.alert_msg_master_account_invalid));
			return false;
		}
		
		// With a complete, well-formed account, sharing follows the checkbox. If the box is
		// unchecked, the fields pass validation but blank strings are sent instead.
		this.shareShow = this.shareShowCheckbox.isChecked();
		return true;
	}
}
