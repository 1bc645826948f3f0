/*
 * Registers, at application start, a scheme handler for "<scheme>://shell_info/getReswizard" that
 * opens a dialog listing offline packages. The handler posts one shared Runnable to the main
 * thread. That Runnable reposts itself every 500 ms until an RNXActivity is on top, then shows a
 * dialog with a button and an empty list. Pressing the button reads the downloaded, prepared and
 * loaded package maps from ResWizard and fills the list with pipe-separated rows. Tapping a
 * "current" row flips the isLoaded flag of the matching loaded package and reports the new state
 * in a toast.
 */
package com.obdetro.react.modules.updater;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdetro.react.activity.RNXActivity;
import com.obdetro.react.init.RnxInitHelper;
import com.obdetro.react.modules.scheme.SchemeManager;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.DepPackage;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.standardwormpex.application.OnApplicationCreate;
import com.evsafen.standardwormpex.toast.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import updatermodule.R;

public class NewUpdaterIniter  {

    @OnApplicationCreate
    public static void init(Application app){
        // The interceptor is bound to this exact scheme path; the app argument is not used.
        SchemeManager.addInterceptor(RnxInitHelper.scheme + "://shell_info/getReswizard",
                                     new SchemeManager.SchemeInterceptor() {

                                         // A single Runnable instance, so the retry below can
                                         // repost itself with `this`.
                                         Runnable showRunnable = new Runnable() {
                                             @Override
                                             public void run() {
                                                 // Polls with no limit: while any other activity is
                                                 // on top, it checks again every 500 ms.
                                                 if (!(ActivityStackUtil.getCurrentTopActivity() instanceof RNXActivity)) {
                                                     HandlerProvider.getMainHandler().postDelayed(this, 500);
                                                     return;
                                                 }

                                                 // Only the view is inflated here; the list stays
                                                 // empty until the button is pressed.
                                                 View inflate = View.inflate(ApplicationUtil.getContext(), R.layout.scheme_reswizard_list, null);
                                                 Button button = (Button) inflate.findViewById(R.id.my_button);
                                                 final ListView listView = (ListView) inflate.findViewById(R.id.list_view);
                                                 button.setOnClickListener(new View.OnClickListener() {
                                                     // Adds one row per map entry in the form
                                                     // key|desc|version|state[|dep:minVersion...]; a null
                                                     // or empty map adds nothing. E.g. key "a_android",
                                                     // desc "current", version 7, isLoaded 1, one
                                                     // dependency "b" with minVersion 2 gives
                                                     // "a_android|current|7|USING|b:2".
                                                     void addContent(List<String> files,
                                                                     Map<String, com.obdetro.reswizard.core.model.Package> packageMap,
                                                                     String desc) {
                                                         if (packageMap == null || packageMap.isEmpty()) {
                                                             return;
                                                         }

                                                         Set<Map.Entry<String, com.obdetro.reswizard.core.model.Package>> entrySet = packageMap
                                                                                                                                         .entrySet();

                                                         for (Map.Entry<String, com.obdetro.reswizard.core.model.Package> packageEntry : entrySet) {
                                                             StringBuilder sb = new StringBuilder(packageEntry.getKey());
                                                             com.obdetro.reswizard.core.model.Package value = packageEntry.getValue();
                                                             sb.append("|");
                                                             sb.append(desc);
                                                             sb.append("|");
                                                             sb.append(value.version);
                                                             sb.append("|");
                                                             // Only isLoaded 0 shows NO_USE; any other value
                                                             // shows USING.
                                                             sb.append(value.isLoaded == 0 ? "NO_USE" : "USING");

                                                             // Dependency segments follow the four fixed fields,
                                                             // so a row always has at least four parts for the
                                                             // tap handler.
                                                             if (value.depPackages != null) {
                                                                 for (DepPackage dp : value.depPackages) {
                                                                     sb.append("|");
                                                                     sb.append(dp.projectId);
                                                                     sb.append(":");
                                                                     sb.append(dp.minVersion);
                                                                 }
                                                             }

                                                             files.add(sb.toString());
                                                         }
                                                     }

                                                     @Override
                                                     public void onClick(View v) {
                                                         // A fresh list on each press, so the rows are
                                                         // rebuilt from the current ResWizard state instead
                                                         // of piling up.
                                                         List<String> files = new ArrayList<>();

                                                         // One try covers all three reads: if one throws,
                                                         // later categories are skipped, but rows already
                                                         // added are still shown.
                                                         try {
                                                             Map<String, com.obdetro.reswizard.core.model.Package> map = ResWizard
                                                                                                                             .getInstance()
                                                                                                                             .getAllDownloadedPackage();
                                                             addContent(files, map, "downloaded");

                                                             map = ResWizard
                                                                           .getInstance()
                                                                           .getAllPreparedPackage();
                                                             addContent(files, map, "prepared");

                                                             map = ResWizard
                                                                           .getInstance()
                                                                           .getAllLoadedPackage();
                                                             addContent(files, map, "current");
                                                         } catch (Exception e) {
                                                             e.printStackTrace();
                                                         }

                                                         // The adapter is bound to whatever activity is on
                                                         // top when the button is pressed.
                                                         ArrayAdapter<String> array = new ArrayAdapter<>(
                                                                 ActivityStackUtil.getCurrentTopActivity(),
                                                                 android.R.layout.simple_expandable_list_item_1, files);
                                                         listView.setAdapter(array);

                                                         // The listener is set again on every press; each
                                                         // time it replaces the previous one.
                                                         listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                             @Override
                                                             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                                 TextView itemTextView = (TextView) view;
                                                                 String item = itemTextView.getText().toString();

                                                                 // The pipe is escaped because split takes a regex;
                                                                 // sps[0] is the package key and sps[1] is the
                                                                 // category.
                                                                 String[] sps = item.split("\\|");

                                                                 // Fewer than four fields means the row isn't in the
                                                                 // layout that addContent writes.
                                                                 if (sps.length < 4) {
                                                                     showToast("error");
                                                                     return;
                                                                 }

                                                                 // Only rows from the loaded map, labelled "current",
                                                                 // can be toggled; downloaded and prepared rows just
                                                                 // show a toast.
                                                                 if (!"current".equals(sps[1])) {
                                                                     showToast("no use not current");
                                                                     return;
                                                                 }
                                                                 // The package is looked up again by key, so a
                                                                 // package no longer in the loaded map ends with the
                                                                 // "empty" toast.
                                                                 com.obdetro.reswizard.core.model.Package aPackage = ResWizard
                                                                                                                          .getInstance()
                                                                                                                          .getAllLoadedPackage()
                                                                                                                          .get(sps[0]);
                                                                 if (aPackage == null) {
                                                                     showToast("empty");
                                                                     return;
                                                                 }
                                                                 // Any non-zero isLoaded becomes 0, and 0 becomes 1;
                                                                 // the row text keeps its old state until the button
                                                                 // is pressed again.
                                                                 if (aPackage.isLoaded != 0) {
                                                                     aPackage.isLoaded = 0;
                                                                     showToast("no use package : " + aPackage.packageId);
                                                                 } else {
                                                                     aPackage.isLoaded = 1;
                                                                     showToast("using : " + aPackage.packageId);
                                                                 }
                                                             }

                                                             void showToast(String msg) {
                                                                 // Toasts use the application context, so they don't
                                                                 // depend on the dialog's activity.
                                                                 ShadowToast.show(Toast.makeText(ApplicationUtil
                                                                                                         .getContext(), msg, Toast.LENGTH_LONG));
                                                             }
                                                         });
                                                     }
                                                 });

                                                 // The dialog is attached to the top activity, which
                                                 // was checked to be an RNXActivity when this run
                                                 // began, and uses the React Native AppCompat light
                                                 // theme.
                                                 new AlertDialog.Builder(
                                                         ActivityStackUtil.getCurrentTopActivity(), com.facebook.react.R.style.Theme_ReactNative_AppCompat_Light)
                                                                                   .setTitle("离线包信息")
                                                                                   .setView(inflate)
                                                                                   .setNeutralButton("关闭",
                                                                                                     new DialogInterface.OnClickListener() {
                                                                                                         @Override
                                                                                                         public void onClick(DialogInterface dialog, int which) {
                                                                                                             dialog.dismiss();
                                                                                                         }
                                                                                                     }).show();
                                             }
                                         };

                                         @Override
                                         public boolean intercept(Uri uri, String id) {
                                             // Posting moves the dialog work to the main thread;
                                             // true is returned for every matching call, and uri
                                             // and id are not read.
                                             HandlerProvider.getMainHandler().post(showRunnable);
                                             return true;
                                         }
                                     });
    }

}
