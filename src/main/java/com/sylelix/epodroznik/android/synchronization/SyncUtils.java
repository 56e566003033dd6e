/*
 * Schedules and requests background syncs for the app's single local account, which getSyncAccount
 * finds or creates. Periodic syncs go through ContentResolver on FROYO and later, and on older
 * versions through a repeating AlarmManager broadcast to SyncReceiver, and removal follows the
 * same split. turnONPeriodicSync also starts one shared Timer that checks app visibility every
 * minute and, when it changes, switches the MoneyBox sync period between a foreground and a
 * background value. SYNC_FREQ_MONEYBOX caches the last applied period so that unchanged values are
 * skipped. turnOFFPeriodicSync stops the timer, removes periodic syncs for three authorities and
 * clears that cache.
 */
package com.sylelix.epodroznik.android.synchronization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.os.Build;
import android.os.Bundle;

import com.sylelix.epodroznik.android.DI;
import com.sylelix.epodroznik.android.EPApplication;
import com.sylelix.epodroznik.android.UserProfileManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import outer.ALog;

public class SyncUtils {

    /**
     * The running timer, or null when stopped; startMoneyBoxFreqTimer and stopMoneyBoxFreqTimer
     * both test it, so at most one timer runs at a time.
     */
    private static Timer moneyBoxSyncFreqChanger = null;
    /**
     * Last MoneyBox period in seconds passed to changeSyncFrequency; -1 marks that none has been
     * applied since start or since turnOFFPeriodicSync.
     */
    private static int SYNC_FREQ_MONEYBOX = -1;

    /**
     * Returns the existing account with the fixed name and type, so repeated calls reuse one
     * account instead of adding duplicates; when none exists, one is created with no password or
     * user data and returned.
     */
    public static Account getSyncAccount(Context context) {

        String accountName = "pks-czestochowa";
        String accountType = "pl.pksczestochowa.epodroznik";
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account acc = null;

        for (Account a : accountManager.getAccountsByType(accountType)) {
            if (a.name.equals(accountName) && a.type.equals(accountType)) {
                acc = a;
                break;
            }
        }

        if (acc == null) {
            acc = new Account(accountName, accountType);

            accountManager.addAccountExplicitly(acc, null, null);
        }

        return acc;
    }

    /**
     * The authority becomes the intent action, so each authority maps to its own PendingIntent
     * while repeated calls for the same authority match one another, which lets a later
     * setRepeating replace the alarm and cancel remove it.
     */
    private static PendingIntent getPendingIntentForECLAIRSync(Context context, String accountAuthority) {

        Intent intent = new Intent(context, SyncReceiver.class);
        intent.setAction(accountAuthority);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * The first alarm fires one full period from now and then repeats; RTC_WAKEUP wakes the device
     * at each firing.
     */
    public static void addPeriodicSyncECLAIR(Context context, String accountAuthority, Bundle extras, long pollFrequency) {

        PendingIntent p = getPendingIntentForECLAIRSync(context, accountAuthority);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long time = System.currentTimeMillis();
        // pollFrequency is in seconds; the long literal keeps the product in long, e.g. 3600 gives
        // 3,600,000 ms.
        long freqInMillis = 1000L * pollFrequency;
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time + freqInMillis, freqInMillis, p);
    }

    /**
     * Before scheduling, the authority is marked syncable and auto-syncing for the shared account;
     * the framework keys a periodic sync by account, authority and extras, so calling again with
     * the same extras updates the period instead of adding a second entry.
     */
    public static void addPeriodic(Context context, Bundle extras, String accountAuthority, long pollFrequency) {
        Account acc = SyncUtils.getSyncAccount(context);
        ContentResolver.setIsSyncable(acc, accountAuthority, 1);
        ContentResolver.setSyncAutomatically(acc, accountAuthority, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            ContentResolver.addPeriodicSync(acc, accountAuthority, extras, pollFrequency);
        } else {
            addPeriodicSyncECLAIR(context, accountAuthority, extras, pollFrequency);
        }
    }

    /**
     * Rebuilds the PendingIntent that the add path used for this authority, so cancel matches the
     * alarm scheduled there.
     */
    private static void removePeriodicSyncECLAIR(Context context, String accountAuthority, Bundle extras) {

        PendingIntent p = getPendingIntentForECLAIRSync(context, accountAuthority);

        if (p != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(p);
        }
    }

    /**
     * Periodic syncs are keyed by account, authority and extras, so each entry of the authority is
     * removed with its own extras, going over a copy of the list.
     */
    public static void remPeriodic(Context context, String accountAuthority) {
        Bundle extras = new Bundle();
        Account acc = SyncUtils.getSyncAccount(context);
        // Automatic sync is switched off on both version paths, before the periodic entries or the
        // alarm are removed.
        ContentResolver.setSyncAutomatically(acc, accountAuthority, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            for (PeriodicSync sync : new ArrayList<>(ContentResolver.getPeriodicSyncs(acc, accountAuthority))) {
                ContentResolver.removePeriodicSync(acc, accountAuthority, sync.extras);
            }
        } else {
            removePeriodicSyncECLAIR(context, accountAuthority, extras);
        }
    }

    /**
     * A repeated start is a no-op; the first tick runs immediately (delay 0) and then every 60
     * seconds at a fixed rate.
     */
    private static void startMoneyBoxFreqTimer() {

        if (moneyBoxSyncFreqChanger != null) {
            return;
        }
        moneyBoxSyncFreqChanger = new Timer("MoneyBox Sync Freq Timer");
        moneyBoxSyncFreqChanger.scheduleAtFixedRate(new MoneyBoxTimerTask(), 0, 60 * 1000);
    }

    /**
     * The field is nulled after cancel because a cancelled Timer cannot take new tasks, so the
     * next start must build a fresh one.
     */
    private static void stopMoneyBoxFreqTimer() {

        if (moneyBoxSyncFreqChanger == null) {
            return;
        }
        moneyBoxSyncFreqChanger.cancel();
        moneyBoxSyncFreqChanger = null;
    }

    /**
     * Adds the full ticket sync at the configured frequency, then starts the visibility timer,
     * whose immediate first tick applies the MoneyBox period for registered users.
     */
    public static void turnONPeriodicSync(Context context) {
        Bundle extras = new Bundle();
        extras.putString("SYNC_TYPE", "SYNC_TYPE_FULL");
        /**
         ** Uruchomienie synchronizacji okresowej co określony czas
         **/
        SyncUtils.addPeriodic(
                context,
                extras,
                TicetsSynchronizationConst.TICKETS_AUTHORITY,
                DI.INSTANCE.getAppProperties().getSyncFrequency());

        startMoneyBoxFreqTimer();
    }

    /**
     * This uses the same authority as the full sync but different SYNC_TYPE extras, so on FROYO
     * and later it becomes a separate periodic entry next to the full one; on the alarm path the
     * PendingIntent depends only on the authority, so it replaces the existing alarm.
     */
    public static void turnONTicketRegetSync(Context context) {
        Bundle extras = new Bundle();
        extras.putString("SYNC_TYPE", "SYNC_TYPE_ERROR_REGET");

        SyncUtils.addPeriodic(
                context,
                extras,
                TicetsSynchronizationConst.TICKETS_AUTHORITY,
                DI.INSTANCE.getAppProperties().getSyncFrequency());

    }

    /**
     * The timer is stopped before the removals, so no further ticks are scheduled to set the
     * MoneyBox period again.
     */
    public static void turnOFFPeriodicSync(Context context) {

        stopMoneyBoxFreqTimer();

        /** Usunięcie synchronizacji okresowej co określony czas **/
        SyncUtils.remPeriodic(
                context,
                TicetsSynchronizationConst.TICKETS_AUTHORITY);

        /** Usunięcie synchronizacji pobierania danych użytkownika **/
        SyncUtils.remPeriodic(
                context,
                UserDataSynchronizationConst.USER_DATA_AUTHORITY);

        /** Usunięcie synchronizacji dla moneyBox **/
        SyncUtils.remPeriodic(
                context,
                "pl.pksczestochowa.epodroznik.moneybox.provider");
        // The entry is gone, so the next timer's first tick must add it again.
        SYNC_FREQ_MONEYBOX = -1;
    }

    /**
     * Requests a one-time full ticket sync; the manual flag makes the framework ignore the
     * automatic-sync setting and backoff, and the expedited flag moves the request ahead of
     * others.
     */
    public static void synchronizeTicketsManually(Context context) {
        Account acc = SyncUtils.getSyncAccount(context);

        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putString("SYNC_TYPE", "SYNC_TYPE_FULL");

        ContentResolver.requestSync(
                acc,
                TicetsSynchronizationConst.TICKETS_AUTHORITY,
                extras);
    }

    /**
     * TICKET_ID is put only when ticketId is non-null, so the adapter can tell that it is absent
     * because the key is missing.
     */
    public static void synchronizeReservation(Context context,
                                              long reservationId, Long ticketId) {

        Account acc = SyncUtils.getSyncAccount(context);

        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putString("SYNC_TYPE", "SYNC_TYPE_RESERVATION");
        extras.putLong("RESERVATION_ID", reservationId);
        if (ticketId != null) {
            extras.putLong("TICKET_ID", ticketId);
        }

        ContentResolver.requestSync(
                acc,
                TicetsSynchronizationConst.TICKETS_AUTHORITY,
                extras);
    }

    /**
     * No SYNC_TYPE extra is sent with this request, only the manual and expedited flags.
     */
    public static void synchronizeMoneyBox(Context context) {

        Account acc = SyncUtils.getSyncAccount(context);

        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        ContentResolver.requestSync(
                acc,
                "pl.pksczestochowa.epodroznik.moneybox.provider",
                extras);
    }

    /**
     * Always uses empty extras, so on FROYO and later it updates or creates the authority's
     * empty-extras periodic entry; on older versions it re-arms that authority's alarm with the
     * new period, which replaces the previous one.
     */
    public static void changeSyncFrequency(Context context, String accountAuthority, int pollFrequency) {
        Account acc = SyncUtils.getSyncAccount(context);
        ContentResolver.setIsSyncable(acc, accountAuthority, 1);
        ContentResolver.setSyncAutomatically(acc, accountAuthority, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            ContentResolver.addPeriodicSync(acc, accountAuthority, new Bundle(), pollFrequency);
        } else {
            // update freq for Android 2.x
            PendingIntent p = getPendingIntentForECLAIRSync(context, accountAuthority);
            if (p != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                long time = System.currentTimeMillis();
                long freqInMillis = 1000 * pollFrequency;
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time + freqInMillis, freqInMillis, p);
            }
        }
    }

    /**
     * One instance exists per timer. firstRun forces an adjustment on the first tick, and
     * wasVisible keeps the visibility seen at the last adjustment so later ticks act only when it
     * changes.
     */
    private static class MoneyBoxTimerTask extends TimerTask {

        boolean wasVisible = false;
        boolean inProgress = false;
        boolean firstRun = true;

        @Override
        public void run() {

            if (inProgress) {
                ALog.d("MoneyBoxTimerTask", "task in progress... nothing to do");
                return;
            } else {
                inProgress = true;
            }
            try {
                boolean isVisible = EPApplication.isAppVisible();
                ALog.d("MoneyBoxTimerTask",
                        String.format("firstRun: %b, isVisible: %b, wasVisible: %b", firstRun, isVisible, wasVisible));
                // XOR is true only when visibility flipped, e.g. wasVisible true and isVisible
                // false means the app went to the background. wasVisible is updated even for an
                // unregistered user, so a later registration waits for the next change.
                if (firstRun || (wasVisible ^ isVisible)) {
                    firstRun = false;
                    UserProfileManager uMng = new UserProfileManager();
                    if (uMng.isRegisteredUser()) {
                        ALog.d("MoneyBoxTimerTask", "adjustMoneyBoxSyncFreqValue()");
                        // Passing false lets the cached-period check skip the call when the period
                        // already matches.
                        SyncUtils.adjustMoneyBoxSyncFreqValue(false);
                    }
                    wasVisible = isVisible;
                } else {
                    ALog.d("MoneyBoxTimerTask", "App ui state not changed... nothing to do.");
                }
            } catch (Exception e) {
                ALog.e("MoneyBoxTimerTask", e);
            } finally {
                inProgress = false;
            }
        }
    }

    /**
     * Static synchronized, so it locks the class. Example: app visible with sync frequency 900 and
     * cache 900, so it returns early; after the app goes to the background with a background
     * frequency of 3600, it calls changeSyncFrequency with 3600 and caches 3600. changeAnyway true
     * forces the call even when the value is unchanged.
     */
    static synchronized void adjustMoneyBoxSyncFreqValue(boolean changeAnyway) {

        int freq;
        if (EPApplication.isAppVisible()) {
            freq = DI.INSTANCE.getAppProperties().getSyncFrequency();
        } else {
            freq = DI.INSTANCE.getAppProperties().getMoneyBoxBackgroundSyncFreq();
        }
        if (freq == SYNC_FREQ_MONEYBOX && changeAnyway == false) {
            ALog.d("SyncUtils", "adjustMoneyBoxSyncFreqValue(): SYNC_FREQ_MONEYBOX not changed... nothing to do.");
            return;
        }
        ALog.d("SyncUtils", "adjustMoneyBoxSyncFreqValue(): Changing MoneyBox Freq to " + freq);

        // The application context is used because the timer thread has no caller context.
        changeSyncFrequency(EPApplication.getApplicationInstance().getApplicationContext(),
                "pl.pksczestochowa.epodroznik.moneybox.provider",
                freq);
        // The cache is updated only after the call returns, so an exception leaves the old value
        // and a later adjustment tries again.
        SYNC_FREQ_MONEYBOX = freq;
    }
}
