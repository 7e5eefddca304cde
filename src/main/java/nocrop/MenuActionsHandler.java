/*
 * Carries out menu and navigation actions for the editor screen: a feedback email, sharing the
 * store link, opening the website and the store page, choosing JPEG or PNG for saving, and
 * handling the back button. Most actions log an analytics event and then fire an implicit Intent.
 * The back handler reads the shared EditorHelper's loaded and saved flags to decide whether to ask
 * before finishing the activity. When no app can handle the Intent, feedback and rating show a
 * toast instead of failing.
 */
package nocrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import co.mountainreacher.nocropstories.R;

import externalservices.AnalyticsApplication;

import java.util.Locale;

public class MenuActionsHandler {
	
	private EditorHelper editor;
	private AnalyticsApplication analytics;
	private final boolean IS_PAID;
	private static final String APP_PACKAGE = "co.mountainreacher.nocropstories";
	
	public MenuActionsHandler(EditorHelper editor, AnalyticsApplication analytics, boolean isPaid){
		this.editor = editor;
		this.analytics = analytics;
		IS_PAID = isPaid;
	}
	
    public void sendFeedBack (final Activity activity) {
		final Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getResources().getString(R.string.f_email) });
		i.putExtra(Intent.EXTRA_SUBJECT, "Feedback - " + activity.getResources().getString(R.string.f_appname));
		// Stays Unknown if the package manager cannot find this app's own package, so the mail is
		// still built and sent.
		String appInfo = "Unknown";
		try {
			final PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			appInfo = "App version: " + pInfo.versionName + " (" + pInfo.versionCode + ")";
		} 
		catch(PackageManager.NameNotFoundException nNFE) {
		}
		// The body lists app version, OS release, package name and language ahead of a placeholder
		// line for the user's own text.
		i.putExtra(Intent.EXTRA_TEXT, appInfo 
				+ "\nAndroid version: " + Build.VERSION.RELEASE 
				+ "\nPackage: " + activity.getApplication().getApplicationInfo().packageName 
				+ "\nMy language: " + Locale.getDefault().getLanguage()
				+ "\n\n(write your comments here)"
		);
		try {
			// Wrapping the Intent in a chooser lets the user pick a mail app; if none exists, the
			// catch shows a toast instead.
			activity.startActivity(Intent.createChooser(i, activity.getResources().getString(R.string.send_mail)));
		} catch(final ActivityNotFoundException anfe) {
			Toast.makeText(activity, activity.getResources().getString(R.string.no_email_clients_installed), Toast.LENGTH_SHORT).show();
		}
	}
    
    public void shareApp(Activity activity){
		analytics.sendAnalyticsEvent("CRM", "Share");
		final Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
        // The text is the localized prompt followed by the public store URL for APP_PACKAGE.
        sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.share_checkout) + ": https://play.google.com/store/apps/details?id=" + APP_PACKAGE);
        sendIntent.setType("text/plain");
        activity.startActivity(sendIntent);
    }
    
    public void aboutUs(Activity activity){
		analytics.sendAnalyticsEvent("CRM", "Website");
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources().getString(R.string.f_web_page)));
		activity.startActivity(browserIntent);
    }
    
    public void onBackPressed(final Activity activity){
		// Confirmation is needed only when an image is loaded and not yet saved. Choosing exit
		// logs Not saved and finishes, while cancel just closes the dialog and keeps the activity
		// open.
		if(editor.hasLoadedImage() && !editor.hasSavedImage()){
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(activity.getResources().getString(R.string.do_u_want_exit));
			alert.setPositiveButton(activity.getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					analytics.sendAnalyticsEvent("Exit", "Not saved");
					activity.finish();
				}
			});
			alert.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.show();
		}
		else{
			// Saved is checked first, so a saved image logs Saved even if the loaded flag is
			// false. Not loaded is logged only when neither flag is set, and every path through
			// this branch finishes the activity.
			if(editor.hasSavedImage()){
				analytics.sendAnalyticsEvent("Exit", "Saved");
			}
			else if(!editor.hasLoadedImage()){
				analytics.sendAnalyticsEvent("Exit", "Not loaded");
			}
			activity.finish();
		}
    }
    
    public void goToStore(Context context){
    	analytics.sendAnalyticsEvent("CRM", "Rate App");
		final Intent link = new Intent(Intent.ACTION_VIEW);
    	link.setData(Uri.parse("market://details?id=" + APP_PACKAGE)); 
    	try {
    		context.startActivity(link);
    	} catch(final ActivityNotFoundException anfe) {
    		Toast.makeText(context, context.getResources().getString(R.string.no_store_installed), Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Uses the editor passed in, not the field. The positive button sets JPEG and the negative one
     * PNG, and closing the dialog any other way leaves the saving format unchanged.
     */
    public void imageFormat(Context context, final EditorHelper editor){
    	final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getResources().getString(R.string.image_format));
		alert.setPositiveButton("JPEG", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				editor.setSavingFormat(Bitmap.CompressFormat.JPEG);
			}
		});
		alert.setNegativeButton("PNG", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				editor.setSavingFormat(Bitmap.CompressFormat.PNG);
			}
		});
		alert.show();

    }

}
