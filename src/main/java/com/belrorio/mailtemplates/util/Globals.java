/*
 * Static helpers for an Android app: checks for null or empty values, resource and toast lookups,
 * typed reads and writes of private SharedPreferences files, launching, refreshing and closing
 * activities, broadcasts, and building email intents. The class has no fields; the only state it
 * touches is the preference files, two of which ("inapp" and "preferences") back the premium and
 * EEA flag checks. The email path runs from getEmailStringArray, which splits an address string,
 * through getEmailIntent, which builds the intent, to startEmailActivity, which launches it. Apart
 * from the preference readers and writers and the toast helper, each method catches its own
 * exceptions and logs or falls back to a default instead of throwing.
 */
package com.belrorio.mailtemplates.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.belrorio.mailtemplates.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class Globals {

    /**
     * The CharSequence and String overloads give the same answer: a String argument binds to the
     * String overload and other CharSequences bind here, and null or zero length yields false.
     */
    public static boolean isValidValue(CharSequence s) {
        try {
            return s != null &&  s.length() != 0;
        } catch(Exception e) {
            return false;
        }
    }

    public static boolean isValidValue(String s) {
        try {
            return s != null &&  s.length() != 0;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Only the array length is checked, so an array holding empty or null entries still counts as
     * valid; for example {""} returns true.
     */
    public static boolean isValidValue(String[] s) {
        try {
            return s != null &&  s.length != 0;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Java picks this overload for a declared ArrayList and the List overload for other lists;
     * both treat null and empty the same way.
     */
    public static boolean isValidValue(ArrayList<?> arrayList) {
        try {
            return arrayList != null &&  arrayList.size() > 0;
        } catch(Exception e) {
            return false;
        }
    }

    public static boolean isValidValue(List<?> list) {
        try {
            return list != null &&  list.size() > 0;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns "" instead of throwing when the id is not found or the context is null.
     */
    public static String getStringFromResources(int id, Context context) {

        String string = "";

        try {
            string = context.getResources().getString(id);
        } catch (Exception e) {
        }

        return string;
    }

    public static void showToastMessage(String message, Context c) {

        // A null message shows nothing, but an empty string still produces an empty toast.
        if (message == null) {return;}

        Toast toast = Toast.makeText(c, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * True only when an active network exists and reports connected or connecting; a missing
     * service or any failure yields false.
     */
    public static boolean isConnected(Context c) {

        boolean connected = false;

        try {
            ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm.getActiveNetworkInfo() != null) {
                connected =  cm.getActiveNetworkInfo().isConnectedOrConnecting();
            }
        } catch (Exception e) {
        }

        return connected;
    }

    /**
     * Each save opens the named private file, writes one key and calls apply, which updates the
     * in-memory values at once and writes to disk in the background, so a load made right after
     * sees the new value. The overloads differ only in the typed put call, and a later load must
     * use the matching type.
     */
    public static void savePreferences(String prefKey, String value, String prefFile, Context context) {

        SharedPreferences.Editor editor = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE).edit();
        editor.putString(prefKey, value);
        editor.apply();
    }

    public static void savePreferences(String prefKey, int value, String prefFile, Context context) {

        SharedPreferences.Editor editor = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE).edit();
        editor.putInt(prefKey, value);
        editor.apply();
    }

    public static void savePreferences(String prefKey, long value, String prefFile, Context context) {

        SharedPreferences.Editor editor = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE).edit();
        editor.putLong(prefKey, value);
        editor.apply();
    }

    public static void savePreferences(String prefKey, float value, String prefFile, Context context) {

        SharedPreferences.Editor editor = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE).edit();
        editor.putFloat(prefKey, value);
        editor.apply();
    }

    public static void savePreferences(String prefKey, boolean value, String prefFile, Context context) {

        SharedPreferences.Editor editor = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE).edit();
        editor.putBoolean(prefKey, value);
        editor.apply();
    }

    /**
     * The loaders return the default when the key is absent; reading a key with a getter of a
     * different type than it was stored with throws ClassCastException, which these methods pass
     * on to the caller.
     */
    public static String loadStringPreferences(String prefKey, String prefFile, Context context, String defaultValue) {

        SharedPreferences prefs = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        return prefs.getString(prefKey, defaultValue);
    }

    public static int loadIntPreferences(String prefKey, String prefFile, Context context, int defaultValue) {

        SharedPreferences prefs = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        return prefs.getInt(prefKey, defaultValue);
    }

    public static long loadLongPreferences(String prefKey, String prefFile, Context context, long defaultValue) {

        SharedPreferences prefs = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        return prefs.getLong(prefKey, defaultValue);
    }

    public static float loadFloatPreferences(String prefKey, String prefFile, Context context, float defaultValue) {

        SharedPreferences prefs = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        return prefs.getFloat(prefKey, defaultValue);
    }

    public static boolean loadBooleanPreferences(String prefKey, String prefFile, Context context, boolean defaultValue) {

        SharedPreferences prefs = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        return prefs.getBoolean(prefKey, defaultValue);
    }

    /**
     * Reads the flag from the "inapp" file; a missing key or any read failure, such as a type
     * mismatch, gives false.
     */
    public static boolean isPremiumUser(Context context) {

        boolean isPremium = false;

        try {
            isPremium = loadBooleanPreferences("com.belrorio.mailtemplates.inapp.premium", "inapp", context, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isPremium;
    }

    public static boolean isRequestLocationInEeaOrUnknown(Context context) {

        boolean isInEeaOrUnknown = true;

        // Use default of true in all cases

        try {
            // Reads from the "preferences" file; a failed read keeps the initial true.
            isInEeaOrUnknown = loadBooleanPreferences("is_eea_or_unknown", "preferences", context, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isInEeaOrUnknown;
    }

    /**
     * Resolves the target by action only. setFlags replaces every flag on the intent, so the
     * caller's value is the full set, and a non-Activity context needs FLAG_ACTIVITY_NEW_TASK in
     * it. Failures, including no matching activity, are only logged.
     */
    public static void startGenericActivity(Context context, String action, Bundle extras, int flag) {

        try {

            Intent intent = new Intent(action);

            if (extras != null) {
                intent.putExtras(extras);
            }

            intent.setFlags(flag);
            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Targets an explicit class; unlike the action overload, this one adds flags with addFlags.
     */
    public static void startGenericActivity(Context context, Bundle extras, int flags, Class<?> className) {
        try {
            Intent intent = new Intent(context, className);

            if (extras != null) {
                intent.putExtras(extras);
            }

            intent.addFlags(flags);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts an activity by finishing the current one and launching the named component. Returns
     * true when the relaunch was issued, and false when isRefresh is false or any step throws; if
     * the launch throws after finish(), the activity still closes and false is returned.
     */
    public static boolean refreshActivity(Activity activity, String packageName, String className, boolean isRefresh, Bundle extras, int flag) {

        try {

            if (isRefresh) {
                activity.finish();

                Intent intent = new Intent();
                intent.setClassName(packageName, className);

                if (extras != null) {
                    intent.putExtras(extras);
                }

                intent.setFlags(flag);
                activity.startActivity(intent);

                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same as the overload above, except the component is given as a class resolved against
     * context.
     */
    public static boolean refreshActivity(Activity activity, boolean isRefresh, Bundle extras, int flag, Context context, Class<?> className) {

        try {

            if (isRefresh) {

                activity.finish();

                Intent intent = new Intent(context, className);

                if (extras != null) {
                    intent.putExtras(extras);
                }

                intent.setFlags(flag);
                activity.startActivity(intent);

                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends an implicit broadcast identified only by its action; any failure is ignored and the
     * caller gets no signal.
     */
    public static void sendGenericBroadcast(Context context, String action, Bundle extras) {

        try {
            Intent intent = new Intent();
            intent.setAction(action);

            if (extras != null) {
                intent.putExtras(extras);
            }

            context.sendBroadcast(intent);
        } catch (Exception e) {
            // ignore
        }
    }

    public static void closeGenericActivity(Activity activity) {

        if (activity == null) {return;}

        try {
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The address is parsed into the intent's data Uri; if no app can handle that action and data,
     * startActivity throws and the no_app_available string is shown as a toast.
     */
    public static void startExternalActivity(String address, String action, Activity activity) {

        try {

            Uri uri = Uri.parse(address);
            Intent intent = new Intent(action);
            intent.setData(uri);
            activity.startActivity(intent);

        } catch (Exception e) {

            String message = Globals.getStringFromResources(R.string.no_app_available, activity);
            Globals.showToastMessage(message, activity);

            e.printStackTrace();
        }
    }

    /**
     * Shares plain text through a system chooser titled "Share via", and on failure shows the same
     * no_app_available toast.
     */
    public static void startExternalActivity(String text, Activity activity) {

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(intent, "Share via"));
        } catch (Exception e) {
            String message = Globals.getStringFromResources(R.string.no_app_available, activity);
            Globals.showToastMessage(message, activity);

            e.printStackTrace();
        }
    }

    /**
     * Adds the recipients even when the array is null or empty, unlike getEmailIntent, and wraps
     * the intent in a chooser titled by R.string.send_email.
     */
    public static void startEmailActivity(Activity activity, String[] to, String subject, String text) {

        try {
            Resources resources = activity.getResources();

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            // setData clears any type set earlier by setType, so the launched intent matches by
            // the mailto: scheme only.
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

            activity.startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.send_email)));

        } catch (Exception e) {

            String message = Globals.getStringFromResources(R.string.no_app_available, activity);
            Globals.showToastMessage(message, activity);

            e.printStackTrace();
        }
    }

    /**
     * Builds, for example, "AppName (1.4)" from app_name and the installed versionName; if the
     * package lookup fails or the version is null or empty, only the app name is returned.
     */
    public static String getSupportEmailSubject(Context context) {

        Resources resources = context.getResources();

        String appName = resources.getString(R.string.app_name);
        String versionName = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        String subject = appName;

        if (isValidValue(versionName)) {
            subject = appName + " (" + versionName + ")";
        }

        return subject;
    }

    /**
     * Launches the intent directly, without a chooser or the no_app_available toast; failures are
     * only logged.
     */
    public static void startEmailActivity(Activity activity, String[] to, String[] cc, String[] bcc,
                                          String subject, String text, String attachment) {
        try {
            activity.startActivity(getEmailIntent(activity, to, cc, bcc, subject, text, attachment));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each address list and the attachment is added only when it is non-empty, so null or
     * zero-length arrays leave those extras unset. The same intent object is returned even if a
     * step throws, carrying whatever was set before the failure; a failed attachment step leaves
     * an intent without EXTRA_STREAM.
     */
    public static Intent getEmailIntent(Context context, String[] to, String[] cc, String[] bcc,
                                        String subject, String text, String attachment) {
        Intent i = null;
        try {
            i = new Intent(android.content.Intent.ACTION_SENDTO);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, text);
            // As in startEmailActivity, this setData drops the message/rfc822 type set just above.
            i.setData(Uri.parse("mailto:"));
            if (isValidValue(to)) {
                i.putExtra(Intent.EXTRA_EMAIL, to);
            }
            if (isValidValue(cc)) {
                i.putExtra(Intent.EXTRA_CC, cc);
            }
            if (isValidValue(bcc)) {
                i.putExtra(Intent.EXTRA_BCC, bcc);
            }
            if (isValidValue(attachment)) {
                try {

                    Uri uri = Uri.parse(attachment);

                    // Resolves against the mailto: intent before EXTRA_STREAM is added, then
                    // grants read on the attachment to every matching package. The app keeps
                    // only read access to a picked document, so it can grant no more.
                    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // These flags apply to the app that finally receives the intent, in addition
                    // to the per-package grants made above.
                    i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    i.putExtra(Intent.EXTRA_STREAM, uri);

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Splits comma-separated addresses without trimming, and the -1 limit keeps trailing empty
     * entries, so "a, b," gives ["a", " b", ""]. Null or empty input returns null, and a value
     * without commas becomes a one-element array.
     */
    public static String[] getEmailStringArray(String value) {

        String[] tempArray = null;

        if (!isValidValue(value)) {
            return tempArray;
        }

        try {
            if (value.contains(",")) {
                tempArray = value.split(",", -1);
            } else {
                tempArray = new String[]{value};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tempArray;
    }

    /**
     * Hides the soft keyboard attached to the view's window; a null view returns at once and
     * failures are only logged.
     */
    public static void hideKeyboard(Activity activity, View view) {

        if (view == null) {return;}

        try {
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the input method to show the keyboard for this view with no extra flags; a null view
     * returns at once.
     */
    public static void showKeyboard(Activity activity, View view) {

        if (view == null) {return;}

        try {
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.showSoftInput(view, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
