package com.lantavel.themestudio.common.material;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.android.common.inbuymodule.SuggestApkUtils;
import com.lantavel.themestudio.common.R;

/**
 * Asks the user to rate this theme: the rate button opens this app's store page, the other one
 * closes the dialog.
 */
public class RateDialog extends Dialog implements View.OnClickListener {

	public RateDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_dialog);
		findViewById(R.id.btn_rate_ok).setOnClickListener(this);
		findViewById(R.id.btn_rate_later).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (R.id.btn_rate_ok == v.getId()) {
			String pkg = getContext().getPackageName();
			// The package name has no "id=", so it is used unchanged as the store package. It is
			// also fromPkg, so the referrer names this app with position "rate".
			SuggestApkUtils.goToInstallApk(getContext(), pkg, pkg, "rate");
		}
		// Either button closes the dialog, including after the store page has been opened.
		dismiss();
	}
}
