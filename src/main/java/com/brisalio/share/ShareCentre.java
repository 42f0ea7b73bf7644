package com.brisalio.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers the share providers, and runs one share operation at a time for LoginAndPostActivity,
 * passing the activity's life-cycle calls on to it.
 */
public class ShareCentre {

	/**
	 * Every name ProviderFactory knows, in its order.
	 */
	private static final String[] PROVIDERS = { "Twitter", "Facebook", "Email", "Flickr", "Instagram", "Native" };

	private static final ProviderFactory factory = new ProviderFactory();
	private static IShareOperation running = null;

	public static IShareProvider createProviderFromName(Activity activity, String providerName) {
		return factory.createProviderFromName(activity, providerName);
	}

	public static String localizedProviderTitle(Context context, String providerName) {
		return factory.localizedProviderTitle(context, providerName);
	}

	/**
	 * The providers that can post here, one way or the other (Instagram only with its app).
	 */
	static List<String> providerNames(Activity activity) {
		List<String> names = new ArrayList<String>();
		for (String name : PROVIDERS) {
			IShareProvider provider = createProviderFromName(activity, name);
			if (provider.isPostingSupported(false) || provider.isPostingSupported(true))
				names.add(name);
		}
		return names;
	}

	/**
	 * Shows the provider list; the chosen one gets the post's text and link in LoginAndPostActivity.
	 */
	public static void selectShareActivity(final Activity activity, final IShareProvider.Post post) {
		final Dialog dialog = new Dialog(activity);
		View list = activity.getLayoutInflater().inflate(R.layout.layout_share_provider_list, null);
		ViewGroup group = (ViewGroup) list.findViewById(R.id.share_provider_group);
		for (final String name : providerNames(activity)) {
			TextView button = (TextView) activity.getLayoutInflater().inflate(R.layout.share_provider_button, group, false);
			button.setText(localizedProviderTitle(activity, name));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					activity.startActivity(new Intent(activity, LoginAndPostActivity.class)
							.putExtra(LoginAndPostActivity.EXTRA_PROVIDER, name)
							.putExtra(LoginAndPostActivity.EXTRA_TEXT, post.getPostText(name))
							.putExtra(LoginAndPostActivity.EXTRA_LINK, post.getPostLink(name)));
				}
			});
			group.addView(button);
		}
		dialog.setTitle(R.string.SHARE_TITLE);
		dialog.setContentView(list);
		dialog.show();
	}

	/**
	 * Logs in (at once, if the provider needs no login or has one), then posts. Any other end of
	 * the login goes to the activity.
	 */
	public static void loginAndPost(final IShareOperation post, IShareProvider provider, final Activity activity, boolean withEditor) {
		final IShareOperation.Delegate delegate = (IShareOperation.Delegate) activity;
		running = provider.operationLogin();
		running.startWithDelegate(new IShareOperation.Delegate() {
			@Override
			public void onShareOperationComplete(IShareOperation operation, IShareOperation.Status status) {
				if (status == IShareOperation.Status.SUCCESS)
					startOperation(post, activity);
				else
					delegate.onShareOperationComplete(operation, status);
			}

			@Override
			public void showViewForShareOperation(IShareOperation operation, View view) {
				delegate.showViewForShareOperation(operation, view);
			}

			@Override
			public void hideViewForShareOperation(IShareOperation operation, View view) {
				delegate.hideViewForShareOperation(operation, view);
			}
		});
	}

	public static void startOperation(IShareOperation operation, Activity activity) {
		running = operation;
		operation.startWithDelegate((IShareOperation.Delegate) activity);
	}

	public static void requestCancelRunningOperation() {
		if (running != null)
			running.requestCancel();
	}

	private static IShareOperation.Lifecycle lifecycle() {
		return (running instanceof IShareOperation.Lifecycle) ? (IShareOperation.Lifecycle) running : null;
	}

	public static void onCreate(Bundle savedInstanceState) {
		if (lifecycle() != null)
			lifecycle().onCreate(savedInstanceState);
	}

	public static void onResume() {
		if (lifecycle() != null)
			lifecycle().onResume();
	}

	public static void onPause() {
		if (lifecycle() != null)
			lifecycle().onPause();
	}

	public static void onDestroy() {
		if (lifecycle() != null)
			lifecycle().onDestroy();
		// The operation ends with its activity.
		running = null;
	}

	public static void onSaveInstanceState(Bundle outState) {
		if (lifecycle() != null)
			lifecycle().onSaveInstanceState(outState);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (lifecycle() != null)
			lifecycle().onActivityResult(requestCode, resultCode, data);
	}
}
