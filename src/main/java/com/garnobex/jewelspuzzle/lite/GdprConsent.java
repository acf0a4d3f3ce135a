/*
 * Decides whether to ask for ad-personalisation consent and, for users judged European, shows a
 * two-step dialog before the ad is added. showConsentPrompt checks game.gdprState and the panel's
 * enabled flag, runs isEuropeanUser, and then either shows the consent dialog or adds the ad at
 * once. The consent dialog and the opt-out dialog are each built later on
 * game.moreGamesPanel.handler and can reopen one another. Both keep the open dialog in one static
 * field, which their buttons dismiss. The answer buttons, and a cancel on the first dialog, call
 * finishConsent, which hands off to PuzzleGame.consentAnswered to save the state and add the ad.
 */
package com.garnobex.jewelspuzzle.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.TimeZone;

public class GdprConsent
{
    /**
     * Shared by both dialogs: each build overwrites it before show(), and every button handler
     * dismisses whatever this field holds when it is clicked.
     */
    private static AlertDialog dialog;

    /**
     * Показывает диалог о согласии показа рекламы с анализом пользовательских данных
     * (только для пользователей из ЕС), затем продолжает показ рекламы
     * @param activity - активити, в которой показывается диалог
     * @param game - ссылка на игру
     */
    public static void showConsentPrompt(final Context activity, final PuzzleGame game)
    {
        // gdprState: 0 - ещё не проверяли, 1 - пользователь не из ЕС
        boolean show = (game.gdprState == 0 || game.gdprState == 1)
                && game.moreGamesPanel.enabled;
        // show is true only while gdprState is 0 or 1 and the panel is enabled. A state of 10, set
        // by consentAnswered, skips both branches and goes straight to addAd.
        if (show && isEuropeanUser(activity))
        {
            showAdsConsentDialog(activity, false, game, false);
            // Returns without adding the ad; addAd runs later from consentAnswered once the dialog
            // flow ends.
            return;
        }
        else if ((game.gdprState == 0) && show)
        {
            // Records a non-European result once and saves it. State 1 still keeps show true, so
            // later calls run isEuropeanUser again but skip this save.
            game.gdprState = 1;
            game.storage.saveOptions(activity);
        }

        // показываем рекламу
        game.moreGamesPanel.addAd(activity, game);
    }

    /**
     * Posts the dialog build to the panel's handler, so it runs later on that handler's thread.
     * inUiThread only changes the text's top padding and is passed on to the opt-out dialog.
     * baseContext is cast to Activity to read the display metrics, so a non-Activity context
     * throws inside run(). That exception is swallowed, leaving no dialog and no call to
     * finishConsent.
     */
    public static void showAdsConsentDialog(final Context baseContext, final boolean noflash, final PuzzleGame game, final boolean inUiThread)
    {
        try
        {
            game.moreGamesPanel.handler.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        final Context context = baseContext;

                        DisplayMetrics metrics = new DisplayMetrics();
                        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);                       
                        int minsize = Math.min(metrics.heightPixels, metrics.widthPixels);
                        // padding is one fortieth of the shorter screen side, so 720 pixels gives
                        // 18. It also sizes the empty spacer under the buttons.
                        int padding = minsize / 40;

                        // считаем относительную плотность пикселей
                        boolean oem_large_font25 = (noflash && ((minsize * 1.0f) / (metrics.densityDpi + 1) < 2.2f));
                        // With noflash set, shorter side divided by (densityDpi + 1) is a rough
                        // size in inches. For example, 720 pixels at 320 dpi gives 720 / 321 ≈
                        // 2.24, which is under 2.3 but not under 2.2, so only the 45 flag is set.
                        // The + 1 keeps a zero density from dividing by zero.
                        boolean oem_large_font45 = (noflash && ((minsize * 1.0f) / (metrics.densityDpi + 1) < 2.3f));

                        // увеличен ли системный шрифт?
                        try
                        {
                            float fontScale = context.getResources().getConfiguration().fontScale;
                            if (fontScale > 1.02f) oem_large_font25 = true;
                            // The system font scale can turn either flag on even when noflash is
                            // false: a scale of 1.15 sets only the 25 flag, and 1.3 sets both. If
                            // the configuration cannot be read, the density-based values stand.
                            if (fontScale > 1.22f) oem_large_font45 = true;
                        }
                        catch (Exception ex) { }

                        // Only the body text uses this factor; the buttons keep their default text
                        // size.
                        float textscale = (oem_large_font25) ? 0.9f : 1.0f; // уменьшаем текст при крупном шрифте

                        LinearLayout dialog_panel = new LinearLayout(context);
                        dialog_panel.setOrientation(LinearLayout.VERTICAL);


                        Button yes = new Button(context);
                        yes.setText(R.string.gdpr_yes_continue);
                        yes.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        yes.setOnClickListener(new Button.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                // Yes ends the flow through the same finishConsent call that a
                                // cancel uses.
                                dialog.dismiss();

                                finishConsent(game);
                            }
                         });


                        Button no = new Button(context);
                        no.setText(R.string.gdpr_no_see_ads_that);
                        no.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        no.setOnClickListener(new Button.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                dialog.dismiss();

                                // No swaps to the opt-out dialog with the same flags, so it is
                                // sized the same way. From there, Back or a cancel returns here.
                                showOptOutDialog(context, noflash, game, inUiThread);
                            }
                        });


                        TextView text = new TextView(context);
                        text.setText(R.string.gdpr_text1);
                        // The size is read in pixels from the Yes button's default text size, so
                        // the button must exist before this line. The body text then follows the
                        // button font, scaled by textscale.
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textscale * yes.getTextSize());
                        // Top padding drops to 0 only when the 45 flag is set and inUiThread is
                        // true; in every other case all four sides get padding.
                        text.setPadding(padding, ((!oem_large_font45 || !inUiThread) ? padding : 0), padding, padding);
                        text.setOnClickListener(new TextView.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                // Tapping the body text opens the privacy policy page with
                                // ACTION_VIEW.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("http://developer-blog.example/p/privacy-policy-en.html"));
                                context.startActivity(intent);
                            }});


                        RelativeLayout empty = new RelativeLayout(context);
                        // Spacer of padding by padding pixels that leaves a gap below the last
                        // button.
                        empty.setLayoutParams(new RelativeLayout.LayoutParams(padding, padding));


                        dialog_panel.setPadding(padding, 0, padding, 0);
                        dialog_panel.addView(text);
                        dialog_panel.addView(yes);
                        dialog_panel.addView(no);
                        dialog_panel.addView(empty);


                        // Cancelable, so the back key fires onCancel, which ends the flow exactly
                        // like Yes.
                        dialog = new AlertDialog.Builder(game.activityContext)
                                .setTitle(R.string.app_name)
                                .setCancelable(true)
                                .setView(dialog_panel)
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        finishConsent(game);
                                    }
                                })
                                .create();

                        dialog.show();

                        // The window is stretched to full screen width after show(), and only when
                        // large text is expected.
                        if (oem_large_font45)
                        {
                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                    catch (Exception ex) { }
                }
            });
        }
        catch (Exception ex) { }
    }
    
    /**
     * Проверяет, находится ли пользователь в одной из стран ЕС или соседних европейских стран
     * @param baseContext  
     */
    private static boolean isEuropeanUser(Context baseContext)
    {
        // Starts true, so a device that gives no country from any source is treated as European.
        boolean result = true;

        // VERSION_CODES.ICE_CREAM_SANDWICH == API 14
        if (Build.VERSION.SDK_INT < 14) return false;


        // Stays 0 while no source has produced a two-letter code; set to 2 once a source gave one
        // that is not in the list.
        int country_state = 0; // 2 - страна определена и не входит в список

        // страна сети оператора (кроме CDMA и устройств без модема)
        try
        {
            TelephonyManager tm = (TelephonyManager) (baseContext.getSystemService(Context.TELEPHONY_SERVICE));
            if (tm != null)
            {
                // CDMA and radio-less devices skip this step, leaving the SIM, locale and time
                // zone to decide.
                if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                {
                    String code = tm.getNetworkCountryIso(); // может вернуть NULL или пустую строку
                    // Only two-letter codes count; null, empty or longer values leave
                    // country_state unchanged.
                    if (code != null && code.length() == 2)
                    {
                        // A listed code returns at once, and later sources are never consulted.
                        if (EuCountry.isEuCountryCode(code.toUpperCase())) return true;
                        else country_state = 2;
                    }
                }
            }
        }
        catch (Exception ex)
        {

        }


        // страна SIM-карты
        try
        {
            // The SIM is checked even after an unlisted network code, so a listed SIM country
            // still returns true.
            TelephonyManager tm = (TelephonyManager) (baseContext.getSystemService(Context.TELEPHONY_SERVICE));
            if (tm != null)
            {
                String code = tm.getSimCountryIso(); // может вернуть NULL или пустую строку
                if (code != null && code.length() == 2)
                {
                    if (EuCountry.isEuCountryCode(code.toUpperCase())) return true;
                    else country_state = 2;
                }
            }
        }
        catch (Exception ex)
        {

        }
        // If the network or SIM gave an unlisted country, the result is false and the locale and
        // time zone are never read.
        if (country_state == 2) return false;


        // если сеть и SIM страну не дали - проверяем страну из локали
        try
        {
            Resources resources = baseContext.getResources();
            Configuration configuration = resources.getConfiguration();
            Locale locale = configuration.locale;
            // The locale is reached only when neither network nor SIM gave a two-letter code. An
            // unlisted locale country sets country_state, but the time zone check below still runs
            // and can return true.
            String code = locale.getCountry();
            if (code != null && code.length() == 2)
            {
                if (EuCountry.isEuCountryCode(code.toUpperCase())) return true;
                else country_state = 2;
            }
        }
        catch (Exception ex)
        {

        }


        // часовой пояс: содержит "euro" и не относится к городам из списка исключений
        try
        {
            // For example, Europe/Berlin becomes europe/berlin: 13 characters, contains euro and
            // names no excluded city, so the result is true. europe/moscow is excluded and sets
            // country_state to 2 instead.
            String name = TimeZone.getDefault().getID().toLowerCase();
            // IDs shorter than 10 characters, such as UTC, are ignored and leave country_state as
            // the locale step left it.
            if (name.length() >= 10)
            {
                if (name.contains("euro") && !EuropeanTimeZone.isExcludedCity(name))
                {
                    return true;
                }
                country_state = 2;
            }
        }
        catch (Exception ex)
        {

        }
        // Worked cases: locale US with zone America/New_York gives false, while no codes at all
        // and zone UTC keep the initial true.
        if (country_state == 2) result = false;


        return result;
    }

    /**
     * City names that, when found as a substring of a lowercased zone ID, stop an otherwise
     * matching euro zone from counting.
     */
    private enum EuropeanTimeZone
    {
        Kaliningrad,
        Kiev,
        Minsk,
        Moscow,
        Samara,
        Simferopol,
        Uzhgorod,
        Volgograd,
        Zaporozhye;

        public static boolean isExcludedCity(String name)
        {
            // Both sides are lowercased, the name here and each enum name below, so the match
            // ignores case.
            name = name.toLowerCase();
            for (EuropeanTimeZone code : EuropeanTimeZone.values())
            {
                if (name.contains(code.name().toLowerCase())) return true;
            }
            return false;
        }
    }

    /**
     * Two-letter codes are matched by enum name. The list includes non-EU neighbours and both
     * GB/UK and GR/EL, so either spelling of those countries matches.
     */
    private enum EuCountry
    {
        AT,  // Austria
        BE,  // Belgium
        BG,  // Bulgaria
        HR,  // Croatia
        CY,  // Cyprus
        CZ,  // Czech Republic
        DK,  // Denmark
        EE,  // Estonia
        FI,  // Finland
        FR,  // France
        DE,  // Germany
        GR,  // Greece
        HU,  // Hungary
        IE,  // Ireland
        IT,  // Italy
        LV,  // Latvia
        LT,  // Lithuania
        LU,  // Luxembourg
        MT,  // Malta
        NL,  // Netherlands
        PL,  // Poland
        PT,  // Portugal
        RO,  // Romania
        SK,  // Slovakia
        SI,  // Slovenia
        ES,  // Spain
        SE,  // Sweden
        GB,  // United Kingdom
        GF,  // French Guiana
        PF,  // French Polynesia
        TF,  // French Southern Territories
        EL,  // Greece
        UK,  // United Kingdom
        ME,  // Montenegro
        IS,  // Iceland
        AL,  // Albania
        RS,  // Serbia
        TR,  // Turkey
        MK;  // North Macedonia


        // проверяем страну на вхождение в список (ЕС и соседние страны)
        public static boolean isEuCountryCode(String code)
        {
            for (EuCountry country : EuCountry.values())
            {
                // equalsIgnoreCase makes the match case-free, and a null code never matches, so
                // the method returns false.
                if (country.name().equalsIgnoreCase(code)) return true;
            }
            return false;
        }
    }
    
    /**
     * Every path that completes the prompt ends here. consentAnswered stores the final state and
     * resumes ads.
     */
    private static void finishConsent(PuzzleGame game)
    {
        game.consentAnswered();
    }

    /**
     * Built like the consent dialog and posted on the same handler. Both answer buttons end the
     * flow through finishConsent, while Back and a cancel reopen the consent dialog, so cancelling
     * here does not finish the flow.
     */
    private static void showOptOutDialog(final Context baseContext, final boolean noflash, final PuzzleGame game, final boolean inUiThread)
    {
        try
        {
            game.moreGamesPanel.handler.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        final Context context = baseContext;

                        DisplayMetrics metrics = new DisplayMetrics();
                        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int minsize = Math.min(metrics.heightPixels, metrics.widthPixels);
                        int padding = minsize / 40;

                        // считаем относительную плотность пикселей
                        boolean oem_large_font25 = (noflash && ((minsize * 1.0f) / (metrics.densityDpi + 1) < 2.2f));
                        // Same size checks as the consent dialog, so the same flags give both
                        // dialogs the same look.
                        boolean oem_large_font45 = (noflash && ((minsize * 1.0f) / (metrics.densityDpi + 1) < 2.3f));

                        // увеличен ли системный шрифт?
                        try
                        {
                            float fontScale = context.getResources().getConfiguration().fontScale;
                            if (fontScale > 1.02f) oem_large_font25 = true;
                            if (fontScale > 1.22f) oem_large_font45 = true;
                        }
                        catch (Exception ex) { }

                        float textscale = (oem_large_font25) ? 0.9f : 1.0f; // уменьшаем текст при крупном шрифте

                        LinearLayout dialog_panel = new LinearLayout(context);
                        dialog_panel.setOrientation(LinearLayout.VERTICAL);


                        Button yes = new Button(context);
                        yes.setText(R.string.gdpr_i_opted);
                        yes.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        yes.setOnClickListener(new Button.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                dialog.dismiss();

                                finishConsent(game);
                            }
                        });


                        Button no = new Button(context);
                        no.setText(R.string.gdpr_i_dont_have);
                        no.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        no.setOnClickListener(new Button.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                dialog.dismiss();

                                finishConsent(game);
                            }
                        });


                        Button back = new Button(context);
                        back.setText(R.string.gdpr_back);
                        back.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        back.setOnClickListener(new Button.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                dialog.dismiss();

                                // Back posts a fresh consent dialog, which repeats the whole size
                                // computation.
                                showAdsConsentDialog(context, noflash, game, inUiThread);
                            }
                        });


                        TextView text = new TextView(context);
                        // The text size comes from the first button here as well, scaled by
                        // textscale.
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textscale * yes.getTextSize());
                        text.setPadding(padding, ((!oem_large_font45) ? padding : 0), padding, padding);
                        text.setText(R.string.gdpr_text2);
                        text.setPadding(padding, padding, padding, padding);
                        text.setOnClickListener(new TextView.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                // Tapping the text tries to open the Google Play services ads
                                // settings screen by its explicit component. If that activity
                                // cannot be started, the exception is caught and nothing happens.
                                try
                                {
                                    // экран настроек рекламы в сервисах Google
                                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    ComponentName cn = new ComponentName("com.google.android.gms",
                                            "com.google.android.gms.ads.settings.AdsSettingsActivity");
                                    intent.setComponent(cn);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                    context.startActivity(intent);
                                }
                                catch (Exception ex)
                                {

                                }
                            }
                        });


                        RelativeLayout empty = new RelativeLayout(context);
                        empty.setLayoutParams(new RelativeLayout.LayoutParams(padding, padding));


                        dialog_panel.setPadding(padding, 0, padding, 0);
                        dialog_panel.addView(text);
                        dialog_panel.addView(yes);
                        dialog_panel.addView(no);
                        dialog_panel.addView(back);
                        dialog_panel.addView(empty);


                        // onCancel here goes back to the consent dialog rather than finishing,
                        // unlike the first dialog.
                        dialog = new AlertDialog.Builder(game.activityContext)
                                .setTitle(R.string.gdpr_how_to_disable)
                                .setView(dialog_panel)
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showAdsConsentDialog(context, noflash, game, inUiThread);
                                    }
                                })
                                .setCancelable(true)
                                .create();


                        dialog.show();

                        if (oem_large_font45)
                        {
                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                    catch (Exception ex) { }
                }
            });
        }
        catch (Exception ex) { }
    }
}
