/*
 * Builds the settings screen. It inflates a layout and reads premium, notification and theme state
 * from the app's private SharedPreferences file, which is named after the package. It then sets
 * each card's label, visibility and click handler. Most handlers start another activity or an
 * external intent, and four of them log a Firebase Analytics event carrying the stored
 * "languageset" value, which defaults to "en". The prefs field and the two status TextView fields
 * are shared with the click handlers, which write a preference and then rewrite the matching label
 * so that label and stored value agree. Nearly every setup step and handler has its own try/catch
 * that prints the stack trace, so one failed lookup or launch does not stop the remaining setup.
 */
package com.ixnonor.crafts.fragment.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixnonor.crafts.activity.SignupActivity;
import com.ixnonor.crafts.animegenerator.favorite.AnimeFavoriteActivity;
import com.ixnonor.crafts.fragment.lanugage.LanguageActivity;
import com.ixnonor.crafts.keto.KetoExplore;
import com.ixnonor.crafts.newOnboarding.NewOnboardingActivity;
import com.ixnonor.crafts.onboarding_activity.PrivacyAndTerms;

import androidx.core.content.res.ResourcesCompat;
import androidx.appcompat.app.AppCompatDelegate;
import rstream.diy.papercrafts.R;

public class SettingsFragment extends Fragment {

    /**
     * Both labels are assigned inside the typeface try block in onCreateView, so they are set only
     * once that block has run past their lines. The theme and notification click handlers later
     * rewrite their text.
     */
    TextView notifyStatusText, themeStatusText;
    ImageView removeAdsArrow;
    SharedPreferences prefs;
    /**
     * Snapshot taken once per onCreateView from three stored flags. The theme click handler
     * rereads the flags itself, so it sees a purchase made after the view was built, while the
     * remove-ads label does not.
     */
    boolean isPremium = false;
    View rootView;
    /**
     * Used only to pick the first notification label; the click handler reads the stored
     * "notification" value directly on every click.
     */
    boolean notificationsOn = true;

    /**
     * Loads Roboto-Regular.ttf from the given context's assets. onCreateView calls it separately
     * for every label it styles.
     */
    public Typeface getRobotoTypeface(Context c) {
        return Typeface.createFromAsset(c.getAssets(),
                "Roboto-Regular.ttf");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this view and the framework attaches
        // it to the container.
        rootView = inflater.inflate(R.layout.fragment_settings2, container, false);

        // Private preferences file named after the package; the analytics code in the click
        // handlers opens the same file again to read "languageset".
        prefs = requireContext().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        // Any one of the three flags is enough. For example, with only "sixMonthSubscribed" stored
        // as true, isPremium is true and the card gets the premium label.
        isPremium = prefs.getBoolean("purchased", false) || prefs.getBoolean("monthlySubscribed", false) || prefs.getBoolean("sixMonthSubscribed", false);
        // With nothing stored the default is true, so a fresh install shows notifications as on.
        notificationsOn = prefs.getBoolean("notification", true);

        final CardView tellFriendRelative = rootView.findViewById(R.id.tellFriendRelative);
        final CardView privacyPolicy = rootView.findViewById(R.id.privacyPolicy);
        final CardView termsOfUse = rootView.findViewById(R.id.TermsOfUse);
        final CardView rateApp = rootView.findViewById(R.id.RateApp);
        final CardView moreApps = rootView.findViewById(R.id.moreappsRelative);
        final CardView removeAds = rootView.findViewById(R.id.RemoveAds);
        final CardView notifyLayout = rootView.findViewById(R.id.autoMay);
        final CardView changePrefsLayout = rootView.findViewById(R.id.changePrefs);
        final CardView favLayout = rootView.findViewById(R.id.favs);
        final CardView LanguageChoser = rootView.findViewById(R.id.changelanguage);
        final CardView requestCategoryLayout = rootView.findViewById(R.id.newCategory);
        final CardView darkTheme = rootView.findViewById(R.id.darkTheme);
        final CardView ketoRecipes = rootView.findViewById(R.id.ketoRecipe);
        // Hidden without any condition. The click listener and ripple attached further down
        // remain, but a GONE view receives no clicks.
        ketoRecipes.setVisibility(View.GONE);
        final CardView getHelpLayout = rootView.findViewById(R.id.NeedHelpRelative);
        removeAdsArrow = rootView.findViewById(R.id.RemoveAdsarrow);
        ScrollView scrollView = rootView.findViewById(R.id.scrollView);

        try {
            // The help card is hidden and given a listener with an empty body.
            getHelpLayout.setVisibility(View.GONE);
            getHelpLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The request-category card is hidden for any package name containing "kids", e.g. one
        // ending in ".kids", and shown for every other package.
        if (getActivity().getPackageName().contains("kids")) {
            requestCategoryLayout.setVisibility(View.GONE);
        } else {
            requestCategoryLayout.setVisibility(View.VISIBLE);
        }

        try {
            // Looks up this app's own package to read its versionName. A versionName of "2.1"
            // gives the label "Version 2.1". On NameNotFoundException the text keeps its layout
            // default.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = "Version " + pInfo.versionName;

            TextView versionText = rootView.findViewById(R.id.version);

            versionText.setText(version);
            versionText.setTypeface(getRobotoTypeface(getContext()));
            Log.d("versionnum", "no: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("versionnum", "error: " + e.getMessage());
            e.printStackTrace();
        }


        // A single try covers all the typeface and label setup. If one lookup or cast throws,
        // every later line in the block is skipped. Those labels keep the default font, and
        // themeStatusText or notifyStatusText may stay unassigned.
        try {
            ((TextView) rootView.findViewById(R.id.privacyPolicyText1)).setTypeface(getRobotoTypeface(getContext()));
            ((TextView) rootView.findViewById(R.id.changelanguageText)).setTypeface(getRobotoTypeface(getContext()));
            ((TextView) rootView.findViewById(R.id.TermsOfUseText1)).setTypeface(getRobotoTypeface(getContext()));
            ((TextView) rootView.findViewById(R.id.text1)).setTypeface(getRobotoTypeface(getContext()));
            ((TextView) rootView.findViewById(R.id.newCategoryText)).setTypeface(getRobotoTypeface(getContext()));
            ((TextView) rootView.findViewById(R.id.ketoText)).setTypeface(getRobotoTypeface(getContext()));
            themeStatusText = rootView.findViewById(R.id.darkThemearrow);
            themeStatusText.setTypeface(getRobotoTypeface(getContext()));
            ((TextView) rootView.findViewById(R.id.text4)).setTypeface(getRobotoTypeface(getContext()));
            TextView removeAdsText = rootView.findViewById(R.id.RemoveAdsText);
            removeAdsText.setTypeface(getRobotoTypeface(getContext()));
            // Premium users see the premium_user string instead of the remove-ads caption.
            if (isPremium) {
                removeAdsText.setText(getString(R.string.premium_user));
            }
            notifyStatusText = rootView.findViewById(R.id.autoMayarrow);
            notifyStatusText.setTypeface(getRobotoTypeface(getContext()));

            // The first label comes from the notificationsOn snapshot; after that, only the click
            // handler changes it.
            if (notificationsOn) {
                notifyStatusText.setText(getString(R.string.notify_on));
            } else {
                notifyStatusText.setText(getString(R.string.notify_off));
            }
            ((TextView) rootView.findViewById(R.id.autoMayText)).setTypeface(getRobotoTypeface(getContext()));
            ((TextView) rootView.findViewById(R.id.favsText)).setTypeface(getRobotoTypeface(getContext()));
            ((TextView) rootView.findViewById(R.id.changePrefsText)).setTypeface(getRobotoTypeface(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Disabling the card stops touches from triggering the remove-ads click listener set
        // below, and hiding the arrow drops the visual hint that the card opens something.
        if (isPremium) {
            removeAdsArrow.setVisibility(View.GONE);
            removeAds.setEnabled(false);
        }

        try {
            // The stored codes match the AppCompatDelegate constants the click handler applies: -1
            // is MODE_NIGHT_FOLLOW_SYSTEM ("Auto", also used when nothing is stored), 2 is
            // MODE_NIGHT_YES ("Dark") and 1 is MODE_NIGHT_NO ("Light"). Any other stored value
            // leaves the layout's text unchanged.
            if (prefs.getInt("themeOfApp", -1) == -1) {
                themeStatusText.setText("Auto");
            } else if (prefs.getInt("themeOfApp", -1) == 2) {
                themeStatusText.setText("Dark");
            } else if (prefs.getInt("themeOfApp", -1) == 1) {
                themeStatusText.setText("Light");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The premium check is repeated on every click from the stored flags rather than taken
            // from isPremium.
            darkTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Theme switching is a premium feature; cycles Auto -> Dark -> Light -> Auto
                    if(prefs.getBoolean("purchased", false) || prefs.getBoolean("monthlySubscribed", false) || prefs.getBoolean("sixMonthSubscribed", false)) {
                        try {
                            // Each step stores the next code first, then passes the same code to
                            // AppCompatDelegate.setDefaultNightMode, then updates the label, so the stored value, the applied
                            // value and the label stay in step. With an unknown stored code the
                            // click does nothing.
                            if (prefs.getInt("themeOfApp", -1) == -1) {
                                prefs.edit().putInt("themeOfApp", 2).apply();
                                // setDefaultNightMode applies app-wide, and started AppCompat
                                // activities can be recreated as a result. When this fragment's
                                // view is rebuilt, the label is set again from the stored code.
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                                themeStatusText.setText("Dark");

                            } else if (prefs.getInt("themeOfApp", -1) == 2) {
                                prefs.edit().putInt("themeOfApp", 1).apply();
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                                themeStatusText.setText("Light");

                            } else if (prefs.getInt("themeOfApp", -1) == 1) {
                                prefs.edit().putInt("themeOfApp", -1).apply();
                                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                                themeStatusText.setText("Auto");

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            boolean onSalePlan = prefs.getBoolean("sixMonthSubscribed", false);
                            if(onSalePlan){
                                try {
                                    if (prefs.getInt("themeOfApp", -1) == -1) {
                                        prefs.edit().putInt("themeOfApp", 2).apply();
                                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                                        themeStatusText.setText("Dark");

                                    } else if (prefs.getInt("themeOfApp", -1) == 2) {
                                        prefs.edit().putInt("themeOfApp", 1).apply();
                                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                                        themeStatusText.setText("Light");

                                    } else if (prefs.getInt("themeOfApp", -1) == 1) {
                                        prefs.edit().putInt("themeOfApp", -1).apply();
                                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                                        themeStatusText.setText("Auto");

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // Users without premium get a dialog titled with
                                // discovered_premium. Its only button opens onboarding through
                                // openOnboardingFromDialog.
                                AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                                alert.setTitle(getString(R.string.discovered_premium));
                                alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.get_it_now), (dialog, which) -> openOnboardingFromDialog(dialog, which));

                                alert.show();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                // Dismisses the dialog before launching, so it is not left over the settings
                // screen. It passes the same "fromCardView" extra as the remove-ads card, so
                // onboarding sees one entry marker from both paths.
                private void openOnboardingFromDialog(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        Intent registerIntent = new Intent(getContext(), NewOnboardingActivity.class);
                        registerIntent.putExtra("fromCardView", "fromCardView");
                        getContext().startActivity(registerIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        }catch (Exception e){
            Log.d("settingstheme", "error: " + e.getMessage());
            e.printStackTrace();
        }

        // Launching and logging sit in separate try blocks, so the "ketoRecipePage" event is still
        // logged if starting KetoExplore throws.
        ketoRecipes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(getContext(), KetoExplore.class);
                    getContext().startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Bundle bundle = new Bundle();
                    // The language parameter comes from the same preferences file, with "en" when
                    // "languageset" has never been stored.
                    bundle.putString("language", getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getString("languageset", "en"));
                    FirebaseAnalytics.getInstance(getActivity()).logEvent("ketoRecipePage", bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Stores "premiumFromSettings" as false before opening onboarding with the "fromCardView"
        // extra.
        removeAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean("premiumFromSettings", false).apply();
                try {
                    Intent registerIntent = new Intent(getContext(), NewOnboardingActivity.class);
                    registerIntent.putExtra("fromCardView", "fromCardView");
                    getContext().startActivity(registerIntent);
                    Log.d("clickedcard", "ads");
                    // Nested inside the launch try, so "settingsPremiumButton" is logged only when
                    // startActivity returned without throwing.
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("language", getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getString("languageset", "en"));
                        FirebaseAnalytics.getInstance(getActivity()).logEvent("settingsPremiumButton", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens SignupActivity. As with the language card, the analytics event is logged only
        // after the launch succeeds.
        requestCategoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(getActivity(),SignupActivity.class);
                    startActivity(intent);
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("language", getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getString("languageset", "en"));
                        FirebaseAnalytics.getInstance(getActivity()).logEvent("settingsRequestCategory", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        notifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the stored flag on each click and flips it, updating the label before
                // storing the new value. The else-if test is the negation of the first, so exactly
                // one branch runs. apply() updates the in-memory value at once, so the log lines
                // read back the new value.
                if (!prefs.getBoolean("notification", true)) {
                    notifyStatusText.setText(getString(R.string.notify_on));
                    prefs.edit().putBoolean("notification", true).apply();
                    Log.d("notificatonis", "f " + prefs.getBoolean("notification", true));
                } else if (prefs.getBoolean("notification", true)) {
                    notifyStatusText.setText(getString(R.string.notify_off));
                    prefs.edit().putBoolean("notification", false).apply();
                    Log.d("notificatonis", "t " + prefs.getBoolean("notification", true));
                }
                Log.d("clickedcard", "notification");
            }
        });

        // Opens onboarding with "openPage" set to "changePref", instead of the "fromCardView"
        // extra used by the premium paths.
        changePrefsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(getContext(), NewOnboardingActivity.class);
                    intent.putExtra("openPage", "changePref");
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            LanguageChoser.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("premiumidVals", "5 multiplelanguages: " + prefs.getBoolean("multiplelanguages", false));
        // The final visibility is decided here: without a stored true "multiplelanguages" flag
        // (default false), the language card is hidden.
        if (prefs.getBoolean("multiplelanguages", false)) {
            LanguageChoser.setVisibility(View.VISIBLE);
        } else {
            LanguageChoser.setVisibility(View.GONE);
        }

       LanguageChoser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(getContext(), LanguageActivity.class);
                    startActivity(intent);
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("language", getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getString("languageset", "en"));
                        FirebaseAnalytics.getInstance(getActivity()).logEvent("settingslanguageChoser", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Privacy and terms open the same PrivacyAndTerms activity. They differ only in which
        // extra key is present, "privacy" or "termsofuse".
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(getContext(), PrivacyAndTerms.class);
                    intent.putExtra("privacy", "privacy");
                    startActivity(intent);
                    Log.d("clickedcard", "pirvacy policy");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        termsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(getContext(), PrivacyAndTerms.class);
                    intent.putExtra("termsofuse", "termsofuse");
                    startActivity(intent);
                    Log.d("clickedcard", "terms of use");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the favorites screen. Any failure is caught, and the stack trace is printed.
        favLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Started from getActivity() rather than from the fragment.
                    Intent intent = new Intent(getActivity(), AnimeFavoriteActivity.class);
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        tellFriendRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.d("clickedcard", "tell friends");
                    // Shares a plain-text store link built from the package name. createChooser
                    // makes the system show the app picker each time instead of reusing a default
                    // app.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Enjoy this awesome app");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                    startActivity(Intent.createChooser(sendIntent, "Enjoy this awesome app"));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });

        rateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.d("clickedcard", "rate app");
                    // The toast is shown before the launch, so it appears even when the store
                    // intent fails.
                    Toast.makeText(getContext(), "Please add review in Google Play.", Toast.LENGTH_SHORT).show();
                    Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // If the web-page fallback below also throws, the outer catch prints it.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException er) {
                        // No store app installed, fall back to the web page
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        moreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the developer's store page with ACTION_VIEW. The log after the try
                    // runs whether or not the launch succeeded.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("clickedcard", "more apps");
            }
        });

        try {
            // Each card gets its own ripple drawable from a separate getDrawable call. A failure
            // on any of these cards skips the remaining ones through the outer catch.
            privacyPolicy.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            termsOfUse.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            tellFriendRelative.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            requestCategoryLayout.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            moreApps.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            rateApp.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            removeAds.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            favLayout.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            darkTheme.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            ketoRecipes.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            try {
                // A missing ripple resource on the notification card is caught here; any other
                // exception reaches the outer catch.
                notifyLayout.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.ripple, null));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The same view is also kept in the rootView field.
        return rootView;
    }

}
