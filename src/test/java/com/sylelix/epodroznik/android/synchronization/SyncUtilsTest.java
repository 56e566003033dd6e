/*
 * Robolectric tests of SyncUtils against the shadowed account, content-resolver and alarm
 * services. They check that the sync account is added once, which periodic entries each turn-on
 * and turn-off call leaves per authority, what extras each manual request carries, and how the
 * alarm path and the MoneyBox timer behave. The timer runs on its own thread, so tests that depend
 * on it poll with sleeps and turn periodic sync off at the end to stop it.
 */
package com.sylelix.epodroznik.android.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.os.Bundle;
import android.os.Looper;

import com.sylelix.epodroznik.android.AppProperties;
import com.sylelix.epodroznik.android.DI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncUtilsTest {

    /**
     * TICKETS, MONEYBOX and the user-data authority are the three authorities the turn-off test
     * checks.
     */
    private static final String TICKETS = TicetsSynchronizationConst.TICKETS_AUTHORITY;
    private static final String MONEYBOX = "pl.pksczestochowa.epodroznik.moneybox.provider";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Account account = SyncUtils.getSyncAccount(context);
    private final AppProperties properties = DI.INSTANCE.getAppProperties();

    @Test
    public void syncAccountIsAddedOnce() {
        // A second call must return an equal account and must not add another account of the same
        // type.
        assertEquals(account, SyncUtils.getSyncAccount(context));
        assertEquals(1, AccountManager.get(context).getAccountsByType(account.type).length);
    }

    @Test
    public void periodicTicketSyncAndReget() {
        SyncUtils.turnONPeriodicSync(context);
        SyncUtils.turnONTicketRegetSync(context);

        assertEquals(1, ContentResolver.getIsSyncable(account, TICKETS));
        assertTrue(ContentResolver.getSyncAutomatically(account, TICKETS));
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, TICKETS);
        // Full and error-reget syncs coexist as two periodic entries on one authority because
        // their extras differ; the test expects them in the order they were turned on.
        assertEquals(2, syncs.size());
        assertEquals("SYNC_TYPE_FULL", syncs.get(0).extras.getString("SYNC_TYPE"));
        assertEquals("SYNC_TYPE_ERROR_REGET", syncs.get(1).extras.getString("SYNC_TYPE"));
        // Only the full sync's period is pinned to syncFrequency; the reget entry's period is not
        // checked.
        assertEquals(properties.getSyncFrequency(), syncs.get(0).period);
        // Stops the MoneyBox timer that turning on starts.
        SyncUtils.turnOFFPeriodicSync(context);
    }

    @Test
    public void turnOffStopsAutoSyncAndRemovesPeriodicEntries() {
        // A MoneyBox entry set directly by changeSyncFrequency must also be gone after turn-off.
        SyncUtils.changeSyncFrequency(context, MONEYBOX, 600);
        SyncUtils.turnONPeriodicSync(context);
        SyncUtils.turnONTicketRegetSync(context);
        SyncUtils.turnOFFPeriodicSync(context);

        // Auto-sync must be off on every one of the three authorities.
        for (String authority : new String[]{TICKETS, MONEYBOX, UserDataSynchronizationConst.USER_DATA_AUTHORITY}) {
            assertFalse(ContentResolver.getSyncAutomatically(account, authority));
        }
        // Periodic entries are checked only for MoneyBox and tickets, not for user data.
        assertTrue(ContentResolver.getPeriodicSyncs(account, MONEYBOX).isEmpty());
        assertTrue(ContentResolver.getPeriodicSyncs(account, TICKETS).isEmpty());
    }

    @Test
    public void manualTicketSync() {
        SyncUtils.synchronizeTicketsManually(context);

        // The shadow keeps the extras of the latest requestSync made for this account and
        // authority.
        Bundle extras = ShadowContentResolver.getStatus(account, TICKETS).syncExtras;
        // A manual ticket sync must be marked manual and expedited, and must be of the full type.
        assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        assertEquals("SYNC_TYPE_FULL", extras.getString("SYNC_TYPE"));
    }

    @Test
    public void reservationSyncCarriesTicketIdOnlyWhenGiven() {
        SyncUtils.synchronizeReservation(context, 7L, 9L);
        Bundle extras = ShadowContentResolver.getStatus(account, TICKETS).syncExtras;
        assertEquals("SYNC_TYPE_RESERVATION", extras.getString("SYNC_TYPE"));
        assertEquals(7L, extras.getLong("RESERVATION_ID"));
        assertEquals(9L, extras.getLong("TICKET_ID"));

        // With 7 and 9 both ids were stored; with 8 and null, RESERVATION_ID is 8 and the
        // TICKET_ID key is absent altogether rather than set to zero.
        SyncUtils.synchronizeReservation(context, 8L, null);
        extras = ShadowContentResolver.getStatus(account, TICKETS).syncExtras;
        assertEquals(8L, extras.getLong("RESERVATION_ID"));
        assertFalse(extras.containsKey("TICKET_ID"));
    }

    @Test
    public void moneyBoxSyncHasNoSyncType() {
        SyncUtils.synchronizeMoneyBox(context);

        Bundle extras = ShadowContentResolver.getStatus(account, MONEYBOX).syncExtras;
        assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        // MoneyBox requests carry the manual flag but no SYNC_TYPE key at all.
        assertFalse(extras.containsKey("SYNC_TYPE"));
    }

    @Test
    public void changeSyncFrequencyReplacesThePeriod() {
        SyncUtils.changeSyncFrequency(context, MONEYBOX, 600);
        SyncUtils.changeSyncFrequency(context, MONEYBOX, 1200);

        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, MONEYBOX);
        // Setting 600 and then 1200 must leave a single entry with period 1200, not two entries.
        assertEquals(1, syncs.size());
        assertEquals(1200, syncs.get(0).period);
    }

    @Test
    public void alarmFallbackRequestsSyncThroughReceiver() throws Exception {
        long before = System.currentTimeMillis();
        // A period of 3600 seconds must become a repeating RTC_WAKEUP alarm of 3,600,000 ms whose
        // first trigger is at least one period after the time taken just before.
        SyncUtils.addPeriodicSyncECLAIR(context, TICKETS, new Bundle(), 3600);

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(3_600_000L, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() >= before + 3_600_000L);

        // Firing the alarm's PendingIntent sends a broadcast to SyncReceiver; idling the main
        // looper delivers it, and the receiver's requestSync raises the request count to 1.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowContentResolver.getStatus(account, TICKETS).syncRequests);
    }

    @Test
    public void moneyBoxFrequencyFollowsVisibility() throws Exception {
        // A token signs the user in, which the timer needs before it touches the MoneyBox entry;
        // the next test covers the signed-out case.
        AccountManager.get(context).setAuthToken(account, "pl.pksczestochowa.epodroznik", "token");

        SyncUtils.turnONPeriodicSync(context);
        // With no activity started the app is not visible, so the timer sets the background
        // period.
        assertEquals(properties.getMoneyBoxBackgroundSyncFreq(), awaitMoneyBoxPeriod());

        // setup starts an activity, which raises the started count so that isAppVisible turns true
        // and adjusting then sets syncFrequency.
        Robolectric.buildActivity(Activity.class).setup();
        SyncUtils.adjustMoneyBoxSyncFreqValue(false);
        assertEquals(properties.getSyncFrequency(), awaitMoneyBoxPeriod());

        // Turned on again, the new timer's first tick adds the removed entry once more.
        SyncUtils.turnOFFPeriodicSync(context);
        SyncUtils.turnONPeriodicSync(context);
        assertEquals(properties.getSyncFrequency(), awaitMoneyBoxPeriod());
        SyncUtils.turnOFFPeriodicSync(context);
    }

    @Test
    public void moneyBoxFrequencyIsLeftAloneWithNobodySignedIn() throws Exception {
        SyncUtils.turnONPeriodicSync(context);
        // Polls up to 100 times at 50 ms, about 5 s, for the timer's first log line, then waits
        // 200 ms more so that a late add to MoneyBox would show.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("MoneyBoxTimerTask").isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertFalse(ShadowLog.getLogsForTag("MoneyBoxTimerTask").isEmpty());
        // The timer ran, as the log proves, yet with no token it added no MoneyBox entry.
        assertTrue(ContentResolver.getPeriodicSyncs(account, MONEYBOX).isEmpty());
        SyncUtils.turnOFFPeriodicSync(context);
    }

    /**
     * The timer works on its own thread: waits for the MoneyBox entry it sets.
     */
    private long awaitMoneyBoxPeriod() throws InterruptedException {
        // Up to 100 polls of 50 ms, about 5 s; if no entry appears by then, get(0) throws
        // IndexOutOfBoundsException and the test fails.
        for (int i = 0; i < 100 && ContentResolver.getPeriodicSyncs(account, MONEYBOX).isEmpty(); i++) {
            Thread.sleep(50);
        }
        PeriodicSync sync = ContentResolver.getPeriodicSyncs(account, MONEYBOX).get(0);
        // The MoneyBox entry must carry no extras at all.
        assertTrue(sync.extras.isEmpty());
        return sync.period;
    }
}
