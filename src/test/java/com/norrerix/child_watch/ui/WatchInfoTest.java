/*
 * Drives the app's watch-info screens end to end against the shared test server: renaming the
 * child and the guardian's relation, switching watches from the map's drawer, uploading a cropped
 * avatar and setting short numbers. Each test starts with a fresh app state and sets up its own
 * account and watches under distinct phone and machine numbers, so the tests don't share server
 * data. The helpers walk from the launcher through login, the map and the "More" page to the
 * settings screen, waiting at each asynchronous step. After the UI work, results are checked both
 * on screen and by reading the binding back from the server through SBHttpClient.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.server;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Bound;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Switch watches in the map's drawer, rename the child and my relation, the watch's avatar, short numbers. */
@RunWith(AppTestRunner.class)
public class WatchInfoTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Calling server() before any test makes the shared test server exist before the first
        // login; the returned value is not needed here.
        AppTestSupport.server();
    }

    /** The drawer's row of the watch with that name. */
    private static View drawerRow(MapActivity map, String name) {
        // The drawer's list lives in the map activity itself, so it can be searched without
        // opening another screen.
        ListView list = (ListView) map.findViewById(R.id.lv_watches_leftMenu);
        // Robolectric doesn't lay out list rows by itself; populateItems creates the child views
        // so getChildCount and getChildAt below see the rows.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the row's name text exactly, so a name that only contains the wanted one is
            // not taken.
            if (((TextView) row.findViewById(R.id.tv_watchName_watch)).getText().toString().equals(name)) {
                return row;
            }
        }
        // Failing with the missing name makes a test that looks for a row not yet loaded stop with
        // a readable message instead of a null.
        throw new AssertionError("no drawer row " + name);
    }

    /** A new account with a watch: from the launcher, logged in, through the map's "More" page to the watch's settings, loaded. */
    private static More_setWatchInfo_Activity openWatchInfo(String phone, String machineNo) throws Exception {
        // The account and its bound watch are created on the server through GuardiansTest; the
        // HttpClient it returns is not needed on this path.
        GuardiansTest.withWatch(phone, machineNo);
        return watchInfo(phone);
    }

    /** From the launcher, logged in with the account, through the map's "More" page to the watch's settings, loaded. */
    private static More_setWatchInfo_Activity watchInfo(String phone) {
        MapActivity map = AppTestSupport.loginToMap(phone, "pw1234");
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_toSetWatch_more).performClick();
        More_setWatchInfo_Activity info = next(more, More_setWatchInfo_Activity.class);
        // The settings load from the server asynchronously; until the child's name text is
        // non-empty, the screen's rows still hold their empty defaults and later asserts would
        // read those.
        waitFor("the watch's names", () -> ((TextView) info.findViewById(R.id.tv_watchRemark_watchInfo)).getText().length() > 0);
        return info;
    }

    /** Opens a row's input dialog, types the text and confirms. */
    private static void typeInDialog(More_setWatchInfo_Activity info, int row, String text) {
        info.findViewById(row).performClick();
        // The click opens the row's input dialog at once, so the latest dialog is the one just
        // shown.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_input_customDialog)).setText(text);
        d.findViewById(R.id.btn_confirm_customDialog).performClick();
    }

    @Test
    public void childsNameAndMyRelationAreRenamedAfterTheChecksOfTheInput() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity info = openWatchInfo("13920000221", "862000000000221");
        TextView child = (TextView) info.findViewById(R.id.tv_watchRemark_watchInfo);
        TextView relation = (TextView) info.findViewById(R.id.tv_watchRelation_watchInfo);
        assertEquals("Dad", relation.getText().toString());
        // Each pair is an input and the toast it must cause: empty text, the current name
        // unchanged, and a name too long for the remark field, whose message has the field's label
        // filled in.
        String[][] refused = {{"", info.getString(R.string.tip_inputNotNull)},
                {"Tom", info.getString(R.string.tip_noChange)},
                {"Thomas Alexander", String.format(info.getString(R.string.tip_tooMany), info.getString(R.string.remark))}};
        for (String[] r : refused) {
            typeInDialog(info, R.id.rl_setRemark_watchInfo, r[0]);
            // The toast is checked without waiting, so these refusals happen before any request is
            // sent and the name stays "Tom" for the next round.
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
        }
        typeInDialog(info, R.id.rl_setRemark_watchInfo, "Tommy");
        // An accepted name goes to the server first; the label changes only after the reply, hence
        // the wait.
        waitFor("the new name", () -> child.getText().toString().equals("Tommy"));
        typeInDialog(info, R.id.rl_setRelation_watchInfo, "Papa");
        waitFor("the new relation", () -> relation.getText().toString().equals("Papa"));

        // Reads the bindings of the current watch straight from the server; with a single guardian
        // the first entry is this account's.
        Bound mine = (Bound) ((List<?>) SBHttpClient.getByWristbandId(AppTestSupport.app().getWristbandId()).getResult()).get(0);
        assertEquals("Tommy", mine.getWristbandRemark());
        assertEquals("Papa", mine.getGuardianRemark());
    }

    @Test
    public void drawerSwitchesToAnotherWatchAndOpensAWatchsSettings() throws Exception {
        AppTestSupport.freshStart();
        // The HttpClient is logged in as the account and is used below to call the server
        // directly, outside the app.
        HttpClient mine = GuardiansTest.withWatch("13920000211", "862000000000211");
        server().addWatch("862000000000212");
        // Binds a second watch to the same account with its own child name and relation, so the
        // drawer holds two rows.
        GuardiansTest.call(mine, "bound/addMain.do", "machineNO", "862000000000212",
                "wristbandRemark", "Ann", "guardianRemark", "Mum");
        MapActivity map = AppTestSupport.loginToMap("13920000211", "pw1234");
        TextView name = (TextView) map.findViewById(R.id.tv_wristbandName_map);
        waitFor("the current watch's name", () -> name.getText().length() > 0);
        // Which watch the map shows first is not fixed by this setup, so the test takes whichever
        // one is not shown.
        String other = name.getText().toString().equals("Tom") ? "Ann" : "Tom";
        // addWatch is called with a machine number that already exists to get that watch's id,
        // which the switch must leave in the app.
        int otherId = server().addWatch(other.equals("Tom") ? "862000000000211" : "862000000000212");

        map.findViewById(R.id.ivTitleBtnLeft).performClick();
        // The switch area inside the row changes the current watch; the rest of the row does
        // something else, as the next part shows.
        drawerRow(map, other).findViewById(R.id.ll_doChange_watch).performClick();
        waitFor("the other watch on the map", () -> name.getText().toString().equals(other));
        // The app's current wristband id follows the switch, not just the title on the map.
        assertEquals(otherId, AppTestSupport.app().getWristbandId());

        // A tap on the rest of a row opens that watch's settings.
        map.findViewById(R.id.ivTitleBtnLeft).performClick();
        ListView list = (ListView) map.findViewById(R.id.lv_watches_leftMenu);
        // The row is looked up again because the drawer was reopened and its rows rebuilt.
        View row = drawerRow(map, "Tom");
        // A click on the row itself, passed with its index among the list's children, opens that
        // watch's settings instead of switching.
        list.performItemClick(row, list.indexOfChild(row), 0);
        More_setWatchInfo_Activity info = next(map, More_setWatchInfo_Activity.class);
        waitFor("the settings of Tom", () -> ((TextView) info.findViewById(R.id.tv_watchRemark_watchInfo)).getText().toString().equals("Tom"));
        // Opening Tom's settings also makes Tom the current watch, whose id is looked up the same
        // way as above.
        assertEquals(server().addWatch("862000000000211"), AppTestSupport.app().getWristbandId());
    }

    @Test
    public void watchAvatarIsPickedCroppedUploadedAndDownloadedAgain() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity info = openWatchInfo("13920000231", "862000000000231");
        info.findViewById(R.id.iv_showChildIcon_watchInfo).performClick();
        // The avatar click starts a chooser; the test answers it itself, as no real picker exists
        // under Robolectric.
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
        // An empty file is enough: the app only passes the picked path on to the crop step.
        picked.createNewFile();
        // Returning the file's uri as the chooser's result makes the app start the crop intent on
        // that same path, checked below.
        shadowOf(info).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked.getPath(), crop.getData().getPath());
        // The crop result carries a 150 by 150 red bitmap in the "data" extra, standing in for
        // what a crop activity would return.
        Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        String done = info.getString(R.string.tip_getIconSuc);
        // The success toast comes only after the avatar has been uploaded and downloaded again, so
        // it marks the end of the round trip.
        waitFor("the avatar back from the server", () -> done.equals(ShadowToast.getTextOfLatestToast()));
        // The app keeps the image it sent as temp.jpg in the icon folder.
        File sent = new File(SBProtocol.TBIT_FILE_ICON, "temp.jpg");
        // The downloaded avatar is saved under "w", the wristband id and "_0.jpg"; equal bytes
        // with the sent file show the server returned the same image.
        File back = new File(SBProtocol.TBIT_FILE_ICON, "w" + AppTestSupport.app().getWristbandId() + "_0.jpg");
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(back.toPath()));
        assertEquals(View.VISIBLE, info.findViewById(R.id.iv_showChildIcon_watchInfo).getVisibility());
    }

    @Test
    public void shortNumbersOfAGuardianAndTheWatchAreSetAfterTheChecksOfTheInput() throws Exception {
        AppTestSupport.freshStart();
        HttpClient main = GuardiansTest.withWatch("13920000241", "862000000000241");
        // The second account is registered with no watch of its own, then added as a guardian
        // named "Mum" to the main account's watch.
        AppTestSupport.registerWithWatch("13920000242", "pw1234", null);
        GuardiansTest.addGuardian(main, "862000000000241", "13920000242", "Mum");
        More_setWatchInfo_Activity info = watchInfo("13920000241");
        info.findViewById(R.id.ll_setWatchShortPhone_watchInfo).performClick();
        ShortnumMgrActivity shortnum = next(info, ShortnumMgrActivity.class);
        ListView list = (ListView) shortnum.findViewById(R.id.lv_showWarnInfo_message);
        // The list loads from the server; two rows means both the main account's binding and Mum's
        // have arrived.
        waitFor("my row and Mum's", () -> list.getAdapter().getCount() == 2);
        // The first row is the main account's, whose relation is "Dad".
        assertEquals("Dad", ((Bound) list.getAdapter().getItem(0)).getGuardianRemark());
        // The rows must exist as child views before getChildAt can return one to click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText mine = (EditText) d.findViewById(R.id.watch_info_guardian_shortphone);
        EditText watch = (EditText) d.findViewById(R.id.watch_info_wristband_shortphone);
        // Each pair is rejected with the same toast: a guardian number that is too short, then a
        // watch number that is too long.
        String[][] refused = {{"12", "521"}, {"520", "123456789012"}};
        for (String[] r : refused) {
            mine.setText(r[0]);
            watch.setText(r[1]);
            d.findViewById(R.id.btn_confirm_customDialog).performClick();
            // One toast text covers both fields, so this checks the refusal but not which field
            // caused it.
            assertEquals(shortnum.getString(R.string.short_phone_input_atleast), ShadowToast.getTextOfLatestToast());
        }
        mine.setText("520");
        watch.setText("521");
        d.findViewById(R.id.btn_confirm_customDialog).performClick();
        String guardianShort = shortnum.getString(R.string.shortnum_guardianShortPhone, "520");
        // The list is repopulated on every poll because the adapter's data changes after the
        // server replies and old child views would keep the old text.
        waitFor("the row with the new numbers", () -> {
            shadowOf(list).populateItems();
            return AppTestSupport.shown(shortnum).contains(guardianShort);
        });
        assertTrue(AppTestSupport.shown(shortnum).contains(shortnum.getString(R.string.shortnum_watchShortPhone, "521")));

        // The same numbers again: nothing to change.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The dialog opens filled with the saved numbers, so confirming it untouched must give the
        // no-change toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_customDialog).performClick();
        assertEquals(shortnum.getString(R.string.tip_noChange), ShadowToast.getTextOfLatestToast());
        // The server must hold the numbers typed above for the main account's binding.
        Bound b = (Bound) ((List<?>) SBHttpClient.getByWristbandId(AppTestSupport.app().getWristbandId()).getResult()).get(0);
        assertEquals("520", b.getShortPhone());
        assertEquals("521", b.getWatchShortPhone());

        // Mum's numbers: the map still calls the watch by mine.
        list.performItemClick(list.getChildAt(1), 1, 1);
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.watch_info_guardian_shortphone)).setText("530");
        ((EditText) d.findViewById(R.id.watch_info_wristband_shortphone)).setText("531");
        d.findViewById(R.id.btn_confirm_customDialog).performClick();
        String mumShort = shortnum.getString(R.string.shortnum_guardianShortPhone, "530");
        waitFor("Mum's row with her numbers", () -> {
            shadowOf(list).populateItems();
            return AppTestSupport.shown(shortnum).contains(mumShort);
        });
        // Setting Mum's numbers to 530 and 531 leaves the map's stored binding with the main
        // account's watch number 521.
        assertEquals("521", ((Bound) AppTestSupport.app().getOnWatch("WatchMap_Bound")).getWatchShortPhone());
    }
}
