/*
 * Exercises the remote-control screen reached from the map's More menu: SIM number and balance,
 * the carrier-query chat, recharge orders and records, wake-up and power-off, the shop link and
 * the map's low-balance reminder. accountWithSim prepares the account, watch and SIM through
 * SBHttpClient directly, then resets the client so openSms can log in through the UI. WatchServer
 * calls such as setBalance, reportPosition, watchSms and orderPaid set the server state each test
 * depends on. dialogText, texts, listHas and dialogWith read back what dialogs and lists show,
 * because dialog windows are outside the activity's view tree.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static org.robolectric.Shadows.shadowOf;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.bean.ChargeRecord;
import com.norrerix.child_watch.bean.Online;
import com.norrerix.child_watch.bean.PhoneChargeMessage;
import com.norrerix.child_watch.bean.SResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.server.WatchServer;

@RunWith(AppTestRunner.class)
public class SimChargesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Called before any test so the server is up before the first activity launches.
        AppTestSupport.server();
    }


    /** An account with a watch whose SIM number is set, as the app's SIM screen would leave it. */
    private static WatchServer accountWithSim(String phone, String machineNo, String sim) throws Exception {
        WatchServer server = AppTestSupport.server();
        AppTestSupport.registerWithWatch(phone, "pw1234", machineNo);
        // With sim null the watch keeps no SIM number, the state
        // withoutASimNumberTheWatchIsNotWoken needs.
        if (sim != null) {
            SBHttpClient.login(phone, "pw1234", "en");
            // addWatch yields the watch id for machineNo that SetSimWithoutCheck takes; this needs
            // the logged-in session from the line above.
            SBHttpClient.SetSimWithoutCheck(server.addWatch(machineNo), sim);
            // The direct session is reset so that the UI log-in in openSms starts on its own.
            SBHttpClient.reSetClient();
        }
        return server;
    }

    /** From the launcher, logged in, through the map's "More" menu to the remote-control screen. */
    private static More_SMS_Activity openSms(String phone) {
        MapActivity map = AppTestSupport.loginToMap(phone, "pw1234");
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_toSMSControl_more).performClick();
        return next(more, More_SMS_Activity.class);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog has been shown or the latest one is closed, so
        // contains checks fail and waitFor keeps retrying.
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    private static String texts(View v) {
        // Depth-first walk that appends each TextView's text plus a newline, buttons and edit
        // fields included. A view that is not a ViewGroup stops the loop at once, so leaves return
        // only their own text.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void simNumberAndBalanceAreShownAndRechargeOpensTheRecords() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = accountWithSim("13980000001", "868000000000001", "13987650001");
        // With a known balance of 23.5, the fee button shows it in a dialog instead of opening the
        // chat screen.
        server.setBalance("868000000000001", 23.5f);

        More_SMS_Activity sms = openSms("13980000001");
        TextView sim = (TextView) sms.findViewById(R.id.btn_doSetSimNo_moreSMS);
        waitFor("the SIM number", () -> sim.getText().toString().equals("13987650001"));
        // Once loaded, the SIM number is drawn in the btn_text_bg colour.
        assertEquals(sms.getResources().getColor(R.color.btn_text_bg), sim.getCurrentTextColor());
        sms.findViewById(R.id.btn_toShowSimFee_moreSMS).performClick();
        waitFor("the balance", () -> dialogText().contains("23.5"));
        // The balance dialog's confirm button is the recharge action and opens the records.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_customDialog).performClick();
        next(sms, ChargeRecordsActivity.class);
    }

    private static boolean listHas(PhoneChargeActivity charge, String text, int status) {
        // Matches a chat row by exact text and status. In these tests, status 1 is what a sent
        // query and the carrier's reply show, and status 2 is what a query refused for an offline
        // watch shows.
        ListView list = (ListView) charge.findViewById(R.id.lv_charge_message);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PhoneChargeMessage m = (PhoneChargeMessage) list.getAdapter().getItem(i);
            if (m.getMsg().equals(text) && m.getStatus() == status) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withoutAKnownBalanceTheWatchTextsTheCarrierAndTheReplyIsShown() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = accountWithSim("13980000002", "868000000000002", "13987650002");
        // reportPosition puts the watch online, and with no balance set the fee button opens
        // PhoneChargeActivity instead of a balance dialog.
        server.reportPosition("868000000000002", 22.54, 114.05, 1, 8);

        More_SMS_Activity sms = openSms("13980000002");
        TextView sim = (TextView) sms.findViewById(R.id.btn_doSetSimNo_moreSMS);
        waitFor("the SIM number", () -> sim.getText().toString().equals("13987650002"));
        sms.findViewById(R.id.btn_toShowSimFee_moreSMS).performClick();
        PhoneChargeActivity charge = next(sms, PhoneChargeActivity.class);
        // the server has no automatic query for this SIM: the app asks for the carrier's number and text
        waitFor("the manual-query offer", () -> dialogText().contains(charge.getString(R.string.dialog_autoQueryFail_phoneCharge_chat)));
        // Cancelling the offer leaves the manual form, with the receiver field shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle_longTimeDialog).performClick();
        EditText receiver = (EditText) charge.findViewById(R.id.tv_receiver);
        assertTrue(receiver.isShown());

        EditText text = (EditText) charge.findViewById(R.id.tv_inputMessage);
        text.setText("CXYE");
        charge.findViewById(R.id.btn_message_send).performClick();
        // Text with no receiver is refused with tip_input_phoneCharge_chat; the toast is checked
        // without waiting, so this check happens locally.
        assertEquals(charge.getString(R.string.tip_input_phoneCharge_chat), ShadowToast.getTextOfLatestToast());

        receiver.setText("10086");
        text.setText("CXYE");
        charge.findViewById(R.id.btn_message_send).performClick();
        waitFor("the query sent", () -> listHas(charge, "CXYE", 1));
        // Waits until the second-resolution clock has moved on, so the carrier's reply is stamped
        // a later second than the query.
        String sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        waitFor("the next second", () -> !new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).equals(sent));
        server.watchSms("868000000000002", "10086", "Balance 12.30");
        waitFor("the carrier's reply", () -> {
            // Idling the main looper for up to five seconds lets delayed main-thread work run,
            // which the reply needs to reach the list.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            return listHas(charge, "Balance 12.30", 1);
        });
    }

    /** The SIM balance dialog's "Recharge" button: the charge records. */
    private static ChargeRecordsActivity openRecords(More_SMS_Activity sms) {
        // Relies on a balance set with setBalance, because that dialog with sms_surplus appears
        // instead of the chat screen.
        sms.findViewById(R.id.btn_toShowSimFee_moreSMS).performClick();
        waitFor("the balance", () -> dialogText().contains(sms.getString(R.string.sms_surplus)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_customDialog).performClick();
        return next(sms, ChargeRecordsActivity.class);
    }

    @Test
    public void aRechargeIsOrderedUnpaidAndOncePaidItIsListedInTheRecords() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = accountWithSim("13980000003", "868000000000003", "13987650003");
        server.setBalance("868000000000003", 30f);
        More_SMS_Activity sms = openSms("13980000003");
        TextView sim = (TextView) sms.findViewById(R.id.btn_doSetSimNo_moreSMS);
        waitFor("the SIM number", () -> sim.getText().toString().equals("13987650003"));

        ChargeRecordsActivity records = openRecords(sms);
        ListView list = (ListView) records.findViewById(R.id.lv_showWarnInfo_message);
        // A new watch has no records listed yet.
        assertEquals(0, list.getAdapter().getCount());
        // The title button starts a recharge for this watch.
        records.findViewById(R.id.btn_title).performClick();
        PayActivity pay = next(records, PayActivity.class);
        TextView simNo = (TextView) pay.findViewById(R.id.tv_simNo_pay);
        waitFor("the watch to recharge", () -> simNo.getText().toString().contains("13987650003"));
        // 'Tom' is the watch nickname that registerWithWatch leaves, also checked on the map in
        // StartToMapTest.
        assertTrue(((TextView) pay.findViewById(R.id.tv_nickname_pay)).getText().toString().contains("Tom"));
        pay.findViewById(R.id.btn_doPay_pay).performClick();
        TextView result = (TextView) pay.findViewById(R.id.tv_result_pay);
        // Before payment the order shows pay_result_unpaid.
        waitFor("the provider's answer", () -> result.getText().toString().equals(pay.getString(R.string.pay_result_unpaid)));

        int watchId = server.addWatch("868000000000003");
        // getChargeRecord returns a JSON string with exactly one order, the one just made, even
        // though the records list above showed none.
        List<ChargeRecord> unpaid = JSON.parseArray((String) SBHttpClient.getChargeRecord(watchId, 0).getResult(), ChargeRecord.class);
        assertEquals(1, unpaid.size());
        // Once orderPaid marks the order paid with '50', reopening the records lists it, with its
        // order number under orderId and the amount in chargeCost.
        server.orderPaid(unpaid.get(0).getOrderNumber(), "50");
        ChargeRecordsActivity again = openRecords(sms);
        ListView rows = (ListView) again.findViewById(R.id.lv_showWarnInfo_message);
        waitFor("the paid order", () -> rows.getAdapter().getCount() == 1);
        @SuppressWarnings("unchecked")
        Map<String, String> row = (Map<String, String>) rows.getAdapter().getItem(0);
        assertEquals(unpaid.get(0).getOrderNumber(), row.get("orderId"));
        // The amount '50' follows a one-character prefix in the cost cell.
        assertEquals("\uffe550", row.get("chargeCost"));
    }

    private static boolean online(WatchServer server, String machineNo) {
        // Asks getrealOnline about a one-element list and returns the flag of its only entry; the
        // cast assumes the result is a List of Online.
        SResponse r = SBHttpClient.getrealOnline(Collections.singletonList(server.addWatch(machineNo)));
        return ((List<Online>) r.getResult()).get(0).isOnline();
    }

    @Test
    public void wakeUpGoesThroughTheServerOrElseTheWatchIsTextedItself() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = accountWithSim("13980000004", "868000000000004", "13987650004");
        More_SMS_Activity sms = openSms("13980000004");
        TextView sim = (TextView) sms.findViewById(R.id.btn_doSetSimNo_moreSMS);
        waitFor("the SIM number", () -> sim.getText().toString().equals("13987650004"));
        // A watch that never reported a position is offline.
        assertFalse(online(server, "868000000000004"));

        sms.findViewById(R.id.btn_doAwaken_moreSMS).performClick();
        // With the SIM number known, the wake-up goes through the server, which marks the watch
        // online.
        waitFor("the wake-up sent", () -> sms.getString(R.string.tip_sendSuc).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(online(server, "868000000000004"));

        // the server can no longer reach the watch's SIM: the phone texts the wake-up command itself
        SBHttpClient.editWristbandByGuardian(server.addWatch("868000000000004"), null, "Tom");
        sms.findViewById(R.id.btn_doAwaken_moreSMS).performClick();
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        waitFor("the wake-up text", () -> smsManager.getLastSentTextMessageParams() != null);
        assertEquals("13987650004", smsManager.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("*#WAKEUP#*,", smsManager.getLastSentTextMessageParams().getText());
    }

    private static void confirmPowerOff(More_SMS_Activity sms) {
        sms.findViewById(R.id.btn_doPowerOff_moreSMS).performClick();
        // The confirm dialog is checked without waiting, so it must be showing as soon as the
        // click returns.
        assertTrue(dialogText().contains(sms.getString(R.string.sms_powerOff)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_doEnsure_diglog).performClick();
    }

    @Test
    public void powerOffTurnsAnOnlineWatchOffAndIsRefusedForAnOfflineOne() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = accountWithSim("13980000005", "868000000000005", "13987650005");
        server.reportPosition("868000000000005", 22.54, 114.05, 1, 8);
        More_SMS_Activity sms = openSms("13980000005");

        // The first power-off reaches the online watch and takes it offline; the second, to the
        // now offline watch, is refused with error_30.
        confirmPowerOff(sms);
        waitFor("the command sent", () -> sms.getString(R.string.tip_sendCommandSuc).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(online(server, "868000000000005"));

        confirmPowerOff(sms);
        waitFor("the refusal", () -> sms.getString(R.string.error_30).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutASimNumberTheWatchIsNotWoken() throws Exception {
        AppTestSupport.freshStart();
        accountWithSim("13980000006", "868000000000006", null);
        More_SMS_Activity sms = openSms("13980000006");
        // Waits for the loading dialog to close so the missing SIM number is known before the
        // click.
        waitFor("the watch loaded", () -> !ShadowDialog.getLatestDialog().isShowing());

        // Remembers the last sent SMS, possibly null, so assertSame proves the click sent no new
        // text.
        Object lastSms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        sms.findViewById(R.id.btn_doAwaken_moreSMS).performClick();
        assertEquals(sms.getString(R.string.tip_setSimNoFirst), ShadowToast.getTextOfLatestToast());
        assertTrue(sms.findViewById(R.id.tv_noSmiTip_moreSMS).isShown());
        assertSame(lastSms, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void theShopLinkOpensTheShopPage() throws Exception {
        AppTestSupport.freshStart();
        accountWithSim("13980000007", "868000000000007", "13987650007");
        More_SMS_Activity sms = openSms("13980000007");

        sms.findViewById(R.id.btn_toPay_moreSMS).performClick();
        // The shop opens as an ACTION_VIEW intent, and only the path /item.htm is checked.
        Intent shop = shadowOf(sms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("/item.htm", shop.getData().getPath());
    }

    @Test
    public void aBalanceUnder15IsRemindedOnTheMapAndLeadsToRecharge() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = accountWithSim("13980000008", "868000000000008", "13987650008");
        // A balance of 9.5 is below the 15 that the reminder text is formatted with.
        server.setBalance("868000000000008", 9.5f);
        MapActivity map = AppTestSupport.loginToMap("13980000008", "pw1234");
        // Formatted here with '1' and 15f; the test passes only if a map dialog contains exactly
        // this formatted text.
        String notice = map.getString(R.string.recharge_notice_message, "1", 15f);
        // A one-element array lets the lambda record the dialog; if several match, the last shown
        // wins.
        Dialog[] reminder = new Dialog[1];
        waitFor("the low-balance reminder", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(notice)) {
                    reminder[0] = d;
                }
            }
            return reminder[0] != null;
        });
        // Confirming the reminder opens PayActivity for this watch, checked by its number.
        reminder[0].findViewById(R.id.btn_confirm_customDialog).performClick();
        PayActivity pay = next(map, PayActivity.class);
        TextView machineNo = (TextView) pay.findViewById(R.id.tv_machineNo_pay);
        waitFor("the watch to recharge", () -> machineNo.getText().toString().contains("868000000000008"));
    }

    /** The shown dialog whose texts contain the given one. */
    private static Dialog dialogWith(String text) {
        // Waits until some shown, still-open dialog contains the text, then returns the last such
        // dialog in getShownDialogs order.
        Dialog[] found = new Dialog[1];
        waitFor(text, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aQueryToAnOfflineWatchOffersAWakeUpAndIsSentAgainOnceItIsOnline() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = accountWithSim("13980000009", "868000000000009", "13987650009");
        More_SMS_Activity sms = openSms("13980000009");
        TextView sim = (TextView) sms.findViewById(R.id.btn_doSetSimNo_moreSMS);
        waitFor("the SIM number", () -> sim.getText().toString().equals("13987650009"));
        sms.findViewById(R.id.btn_toShowSimFee_moreSMS).performClick();
        PhoneChargeActivity charge = next(sms, PhoneChargeActivity.class);
        String offline = charge.getString(R.string.dialog_notonline_phoneCharge_chat);
        // Without reportPosition the watch is offline, so the chat screen first offers a wake-up;
        // cancelling it brings up the manual-query offer.
        dialogWith(offline).findViewById(R.id.btn_doCancle_dialog).performClick();
        dialogWith(charge.getString(R.string.dialog_autoQueryFail_phoneCharge_chat))
                .findViewById(R.id.btn_cancle_longTimeDialog).performClick();

        ((EditText) charge.findViewById(R.id.tv_receiver)).setText("10086");
        ((EditText) charge.findViewById(R.id.tv_inputMessage)).setText("CXYE");
        charge.findViewById(R.id.btn_message_send).performClick();
        // A query to the offline watch is listed with status 2 and toasts error_30, and the
        // wake-up offer shows again.
        waitFor("the refusal", () -> listHas(charge, "CXYE", 2));
        assertEquals(charge.getString(R.string.error_30), ShadowToast.getTextOfLatestToast());
        // Confirming the wake-up brings the watch online, after which the same query is sent again
        // and listed with status 1.
        dialogWith(offline).findViewById(R.id.btn_doEnsure_diglog).performClick();
        waitFor("the query sent once the watch is awake", () -> listHas(charge, "CXYE", 1));
        assertTrue(online(server, "868000000000009"));
    }
}
