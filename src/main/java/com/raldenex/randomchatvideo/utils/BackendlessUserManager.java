/*
 * Sends user reports, account creation and account removal to the Backendless data service.
 * reportUser blocks the reported id locally, then looks up the ReportUser record for that id and
 * either creates it with a count of one or increments it, using the last reporter to skip repeat
 * reports from the same user in a row. createUser and removeAccount act on the current user held
 * by AppPreferences, and createUser writes the new object id back there on success. All server
 * calls are asynchronous, and their faults are only logged or ignored.
 */
package com.raldenex.randomchatvideo.utils;

import android.content.Context;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.raldenex.randomchatvideo.object.ReportUser;
import com.raldenex.randomchatvideo.object.XUser;

import java.util.List;

public class BackendlessUserManager {

    private Context appContext;

    private static BackendlessUserManager instance;

    /**
     * A lazily created singleton that keeps the first Context it is given; the public constructor
     * still allows separate instances.
     */
    public static BackendlessUserManager getInstance(Context context) {
        if (instance == null) {
            instance = new BackendlessUserManager(context);
        }
        return instance;
    }

    public BackendlessUserManager(Context context) {
        this.appContext = context;
    }

    //===================== For report User feature =========================//

    public void reportUser(final String reportedUserId) {
        if (reportedUserId == null) {
            return;
        }

        // In non-debug builds the id is blocked locally before any server check, including the
        // self-report case below.
        if (!AppConfig.isDebug) {
            AppPreferences.getInstance(appContext).blockUser(reportedUserId);
        }

        final String currentUserId = AppPreferences.getInstance(appContext).getCurrentUser().getUserId();

        // Reporting yourself stops here, without a server request.
        if (currentUserId.equals(reportedUserId)) {
            return;
        }

        // quotes are doubled so the id can't break out of the string literal
        String whereClause = "violatorUserID = '" + reportedUserId.replace("'", "''") + "'";
        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        dataQuery.setWhereClause(whereClause);


        Backendless.Persistence.of(ReportUser.class).find(dataQuery, new AsyncCallback<BackendlessCollection<ReportUser>>() {
            @Override
            public void handleResponse(BackendlessCollection<ReportUser> backendlessCollection) {
                processReports(backendlessCollection);
            }

            public void processReports(BackendlessCollection<ReportUser> collection) {
                AppLog.logDebug(">>> custom objects: " + collection);

                List<ReportUser> reportUsers = collection.getData();
                // There is no record yet for this violator, so one is created with count 1.
                if (reportUsers.size() == 0) {

                    ReportUser reportUser = new ReportUser();
                    reportUser.setViolatorUserID(reportedUserId);
                    reportUser.setNum(1);
                    reportUser.setLastReporter(currentUserId);
                    saveReport(reportUser);

                    showReportThanks();
                } else {

                    // If several records match, only the first one is updated.
                    ReportUser reportUser = reportUsers.get(0);

                    int reportNumber = reportUser.getNum();
                    String lastReporter = null;
                    try {
                        lastReporter = reportUser.getLastReporter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A repeat report from the last reporter is thanked but not counted. Example:
                    // with num 3 and last reporter A, a report from B gives 4 with last reporter
                    // B, another from B leaves it at 4, and then one from A gives 5.
                    if (lastReporter != null && lastReporter.equals(currentUserId)) {
                        showReportThanks();
                        return;
                    }

                    reportUser.setLastReporter(currentUserId);
                    reportUser.setNum(reportNumber + 1);
                    saveReport(reportUser);

                    // Thanks are shown as soon as the save has started, without waiting for its
                    // result.
                    showReportThanks();
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // Lookup failures are only logged; the user sees no toast.
                AppLog.logDebug("getReportUser error post or not?" + fault.getMessage());
            }
        });
    }

    private void saveReport(ReportUser reportUser) {
        // The outcome of the save is discarded, since both the success and fault handlers do
        // nothing.
        Backendless.Persistence.save(reportUser, new AsyncCallback<ReportUser>() {
            @Override
            public void handleResponse(ReportUser response) {
                onReportSaved(response);
            }

            @Override
            public void handleFault(BackendlessFault fault) {
            }

            public void onReportSaved(ReportUser response) {
            }
        });
    }

    private void showReportThanks() {
        AndroidUtils.showToast(appContext, "Thanks for this report!");
    }

    public void createUser() {
        AppLog.logDebug("createUser()!");
        final XUser currentUser = AppPreferences.getInstance(appContext).getCurrentUser();

        // Needs a stored user with a QB user id; otherwise nothing is sent.
        if (currentUser == null || currentUser.getQbUserId() == null) {
            return;
        }

        String deviceId = AndroidUtils.generateDeviceId(appContext);
        // This changes the cached user returned by AppPreferences, so the new id is visible in
        // memory at once but is stored only after a successful save.
        currentUser.setUserId(deviceId);
        // Clearing objectId makes save create a new record instead of updating an existing one.
        currentUser.setObjectId(null);

        Backendless.Persistence.save(currentUser, new AsyncCallback<XUser>() {
            @Override
            public void handleResponse(XUser response) {
                onUserCreated(response);
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                AppLog.logDebug("createAndUpdateNewProfile error " + fault.getMessage());
            }

            public void onUserCreated(XUser response) {
                AppLog.logDebug("createAndUpdateNewProfile success");
                // Persists the objectId assigned by the server, which removeAccount needs to find
                // the record later.
                currentUser.setObjectId(response.getObjectId());
                AppPreferences.getInstance(appContext).setCurrentUser(currentUser);
            }
        });
    }

    public void removeAccount() {
        XUser currentUser = AppPreferences.getInstance(appContext).getCurrentUser();

        // Only a user already saved to the server, and so holding an objectId, can be removed.
        if (currentUser == null || currentUser.getObjectId() == null) {
            return;
        }

        //call the backend to remove user
        Backendless.Persistence.of(XUser.class).remove(currentUser, new AsyncCallback<Long>() {
            @Override
            public void handleResponse(Long response) {
                onAccountRemoved(response);
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                AppLog.logDebug("removeThisAccount error " + fault.getMessage());
            }

            public void onAccountRemoved(Long response) {
                // Local preferences are left unchanged after removal.
                AppLog.logDebug("removeThisAccount response " + response);
            }
        });
    }
}
